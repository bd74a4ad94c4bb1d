package com.jalleria.alarm_me.model;

import java.io.Serializable;

/**
 * A value an alarm is scheduled by (a weekday, a date, a set of weekdays) with the time of day it
 * goes off; the time may still be null while the user is choosing it.
 */
public abstract class ScheduledValue<T> implements Serializable {
    private final T value;
    /**
     * Null until the user picks a time; check before use.
     */
    private final TimeOfDay timePeriod;

    protected ScheduledValue(T value, TimeOfDay timePeriod) {
        this.value = value;
        this.timePeriod = timePeriod;
    }

    public T getValue() {
        return value;
    }

    public TimeOfDay getTimePeriod() {
        return timePeriod;
    }
}
