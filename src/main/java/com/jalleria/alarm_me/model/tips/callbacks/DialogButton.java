/*
 * Contract for a dialog button: its click handler and its label text.
 */
package com.jalleria.alarm_me.model.tips.callbacks;

public interface DialogButton {
    void onClick();

    String getLabel();
}
