/*
 * Enum of selectable alarm message presets, each tied to a string resource; getLabel resolves that
 * resource into display text for the given context, CUSTOM included.
 */
package com.jalleria.alarm_me.model.alarm_message;

import android.content.Context;
import android.support.annotation.Nullable;

import com.jalleria.alarm_me.R;

import java.io.Serializable;

public enum MessagePreset implements Serializable {
    CUSTOM(R.string.custom_message), MSG_1(R.string.im_close_example), MSG_2(R.string.coming_in_hot_example), MSG_3(R.string.i_will_be_there_soon_example);

    private final Integer messageRes;

    MessagePreset(@Nullable Integer messageRes) {
        this.messageRes = messageRes;
    }

    public String getLabel(Context context) {
        return context.getString(messageRes);
    }
}
