package com.jalleria.alarm_me.model;

import com.jalleria.alarm_me.calendar.CalendarUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A one-off schedule: a date and the time of day on it.
 */
public class ScheduleDate extends ScheduledValue<Date> {

    private ScheduleDate(Date date, TimeOfDay timePeriod) {
        super(date, timePeriod);
    }

    /**
     * The moment the schedule goes off: the date's day at the time of day, to the minute.
     */
    public Date toCalendarTime() {
        // Uses the device's default time zone, so the same date and time can mean different
        // moments on different devices.
        Calendar calendar = Calendar.getInstance();
        // A null date throws a NullPointerException here.
        calendar.setTime(getValue());
        CalendarUtils.applyAlarmTime(calendar, getTimePeriod());
        return calendar.getTime();
    }

    /**
     * Equal when both go off at the same minute.
     */
    @Override
    public boolean equals(Object object) {
        // Compares computed moments, not the stored Date and time of day apart.
        return object instanceof ScheduleDate && toCalendarTime().equals(((ScheduleDate) object).toCalendarTime());
    }

    @Override
    public String toString() {
        // Date.toString prints in the device's time zone.
        return toCalendarTime().toString();
    }

    public static class ScheduleDateBuilder {
        private Date date;
        private TimeOfDay timePeriod;

        public ScheduleDateBuilder setDate(Date date) {
            this.date = date;
            return this;
        }

        public ScheduleDateBuilder setTimePeriod(TimeOfDay timePeriod) {
            this.timePeriod = timePeriod;
            return this;
        }

        public ScheduleDate build() {
            return new ScheduleDate(date, timePeriod);
        }

        /**
         * Today at the current time.
         */
        public ScheduleDate buildNow() {
            // The date and the time are each read from the clock separately.
            return setDate(new Date()).setTimePeriod(new TimeOfDay.TimeOfDayBuilder().fromCurrentTime()).build();
        }
    }
}
