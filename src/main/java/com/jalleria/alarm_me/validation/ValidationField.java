/*
 * Names the alarm and schedule fields that key the validation error maps.
 */
package com.jalleria.alarm_me.validation;

public enum ValidationField {
    DISTANCE,
    SUBSCRIPTION,
    RINGTONE_USE_VALIDATOR,
    MAIN_ALARM_MEDIA_ITEM,
    MAIN_ALARM_MEDIA_ITEM_RINGTONE,
    SCHEDULED_ALARM_MEDIA_ITEM,
    SCHEDULED_ALARM_MEDIA_ITEM_RINGTONE,
    LOCATION_VALIDATION,
    MAIN_ALARM_MEDIA_CONFIGURATION,
    SCHEDULED_ALARM_MEDIA_CONFIGURATION,
    ALARM_NAME_VALIDATION,
    NOTIFICATION_TYPE_VALIDATION,
    SCHEDULED_NOTIFICATION_TYPE_VALIDATION,
    SCHEDULE_VALIDATION
    ;
}
