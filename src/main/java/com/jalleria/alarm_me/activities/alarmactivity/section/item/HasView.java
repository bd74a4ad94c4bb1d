package com.jalleria.alarm_me.activities.alarmactivity.section.item;

import android.view.View;

/**
 * Shows a value of type T in one view.
 */
public interface HasView<T> {
    /**
     * This is the one view that displays the value, for the caller to place in its layout.
     */
    View getView();
}
