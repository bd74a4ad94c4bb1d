package com.jalleria.alarm_me.util.interfaces;

import android.content.Context;

/**
 * A value with a text to show for it.
 */
public interface LabelProvider {
    /**
     * Takes a context so that implementations can read their text from string resources.
     */
    String getLabel(Context context);
}
