/*
 * Lists the validation failures the validators report. Some are tied to an Android string resource
 * that getMessage resolves for display.
 */
package com.jalleria.alarm_me.validation;

import android.content.Context;

import com.jalleria.alarm_me.R;

import java.io.Serializable;

public enum ValidationError implements Serializable {
    NO_ALARM_NAME(R.string.name_empty),
    ALARM_NAME_ALREADY_EXISTS(R.string.name_exists_already),
    NO_DISTANCE_UNITS,
    NO_DISTANCE_VALUE,
    RADIUS_TOO_BIG(R.string.radius_too_large),
    RADIUS_TOO_SMALL(R.string.cannot_have_a_distance_of_zero),
    NO_LOCATION,
    NO_NOTIFICATION,
    BAD_NOTIFICATION_SETTINGS,
    NO_MEDIA_SELECTED,
    INVALID_RINGTONE_FILE,
    INVALID_STREAM_MODE,
    VOLUME_IS_ZERO,
    NO_MEDIA_CONFIGURATION,
    NO_CONTACTS,
    NO_MESSAGE_TYPE,
    NO_MESSAGE,
    SCHEDULE_TYPE_NOT_SPECIFIED,
    NO_FQ_SELECTED,
    // dates
    NO_DATE_SELECTED,
    DATE_SELECTED_BEFORE_TODAY,
    // times
    MON_NO_TIME_SELECTED,
    TUES_NO_TIME_SELECTED,
    WED_NO_TIME_SELECTED,
    THURS_NO_TIME_SELECTED,
    FRI_NO_TIME_SELECTED,
    SAT_NO_TIME_SELECTED,
    SUN_NO_TIME_SELECTED,
    // catchall
    EMPTY_OR_NULL(R.string.field_is_empty),
    GENERAL_ERROR(R.string.general_error)
    ;

    /**
     * Left null by the no-argument constructor for entries that have no display text.
     */
    private final Integer messageId;

    ValidationError() {
        this(null);
    }

    ValidationError(final Integer messageId) {
        this.messageId = messageId;
    }

    /**
     * A null context always throws, even for entries with no message. Entries without a resource,
     * such as NO_LOCATION, return null instead of text.
     */
    public String getMessage(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Need context to get message");
        }
        if (messageId == null) {
            return null;
        }
        return context.getString(messageId);
    }
}
