package com.jalleria.alarm_me.model;

import java.io.Serializable;

/**
 * A contact picked to receive the alarm's text message.
 */
public class SelectedContact implements Serializable {
    private final String name;
    private final String number;

    /**
     * Name first, then number. ContactEntry passes its arguments in this order.
     */
    public SelectedContact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
