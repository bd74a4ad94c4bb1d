/*
 * Wraps a polling interval in milliseconds, which may be null. toString also shows whole seconds,
 * so 4500 ms reads as 4 sec by integer division.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import com.jalleria.alarm_me.util.Brackets;

class Frequency {
    private final Long millis;

    Frequency(Long millis) {
        this.millis = millis;
    }

    Long getMillis() {
        return millis;
    }

    @Override
    public String toString() {
        return "timeFQ: " + millis + " ms" + (millis != null ? " " + Brackets.wrapSquareBrackets("or " + millis / 1000 + " sec(s)") : "");
    }
}
