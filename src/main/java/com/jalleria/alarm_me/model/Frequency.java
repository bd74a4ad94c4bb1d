package com.jalleria.alarm_me.model;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;
import com.jalleria.alarm_me.calendar.CalendarUtils;

import java.util.Calendar;

/**
 * A weekly repeat: a weekday and the time of day on it.
 */
public class Frequency extends ScheduledValue<Weekday> implements Comparable<Frequency> {

    /**
     * Built only through FrequencyBuilder; the day and the time may each be null.
     */
    private Frequency(Weekday day, TimeOfDay timePeriod) {
        super(day, timePeriod);
    }

    /**
     * Same weekday and same time; two frequencies without a time are equal by weekday alone.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Frequency)) {
            return false;
        }
        Frequency other = (Frequency) object;
        if (getValue() != other.getValue()) {
            return false;
        }
        return getTimePeriod() == null ? other.getTimePeriod() == null : getTimePeriod().equals(other.getTimePeriod());
    }

    /**
     * Week order (MON first), then time of day.
     */
    @Override
    public int compareTo(Frequency other) {
        // A frequency without a day throws a NullPointerException here.
        int byDay = getValue().compareTo(other.getValue());
        if (byDay != 0) {
            return byDay;
        }
        // A frequency without a time comes before one with a time.
        if (getTimePeriod() == null || other.getTimePeriod() == null) {
            // A missing time counts as 0 and a set one as 1: none vs set gives -1, set vs none
            // gives 1, and both none gives 0.
            return (getTimePeriod() == null ? 0 : 1) - (other.getTimePeriod() == null ? 0 : 1);
        }
        return getTimePeriod().compareWith(other.getTimePeriod());
    }

    @Override
    public String toString() {
        // A missing time prints as "null".
        return getValue() + " " + getTimePeriod();
    }

    public static class FrequencyBuilder {
        private Weekday day;
        private TimeOfDay timePeriod;

        public FrequencyBuilder setDay(Weekday day) {
            this.day = day;
            return this;
        }

        public FrequencyBuilder setTimePeriod(TimeOfDay timePeriod) {
            this.timePeriod = timePeriod;
            return this;
        }

        /**
         * Takes the weekday of the calendar's date; the time is left as it is.
         */
        public FrequencyBuilder setCalendar(Calendar calendar) {
            // Only the weekday is taken from the calendar. A time set before or after this call
            // stays as set.
            return setDay(CalendarUtils.toAlarmDay(calendar));
        }

        public Frequency build() {
            return new Frequency(day, timePeriod);
        }
    }
}
