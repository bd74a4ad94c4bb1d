/*
 * Converts between Calendar day-of-week constants and AlarmSettings.Weekday values, and writes a
 * TimeOfDay's 12-hour clock time into a Calendar. The methods are static, keep no state and do not
 * depend on each other.
 */
package com.jalleria.alarm_me.calendar;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.model.TimeOfDay;

import java.util.Calendar;

public class CalendarUtils {

    /**
     * Reads DAY_OF_WEEK from the calendar and maps it one-to-one; any value other than the seven
     * Calendar day constants throws UnsupportedOperationException.
     */
    public static AlarmSettings.Weekday toAlarmDay(Calendar c) {

	int day = c.get(Calendar.DAY_OF_WEEK);

	switch (day) {
	    case Calendar.SUNDAY:
		return AlarmSettings.Weekday.SUN;
	    case Calendar.MONDAY:
		return AlarmSettings.Weekday.MON;
	    case Calendar.TUESDAY:
		return AlarmSettings.Weekday.TUES;
	    case Calendar.WEDNESDAY:
		return AlarmSettings.Weekday.WED;
	    case Calendar.THURSDAY:
		return AlarmSettings.Weekday.THURS;
	    case Calendar.FRIDAY:
		return AlarmSettings.Weekday.FRI;
	    case Calendar.SATURDAY:
		return AlarmSettings.Weekday.SAT;
	    default:
		throw new UnsupportedOperationException("Do not know how to handle day of week from api: " + day);
	}

    }

    /**
     * Returns a boxed Integer so that the default branch can return null for a Weekday constant
     * not listed here.
     */
    public static Integer toCalendarDay(AlarmSettings.Weekday weekday) {

	switch (weekday) {
	    case MON:
		return Calendar.MONDAY;
	    case TUES:
		return Calendar.TUESDAY;
	    case WED:
		return Calendar.WEDNESDAY;
	    case THURS:
		return Calendar.THURSDAY;
	    case FRI:
		return Calendar.FRIDAY;
	    case SAT:
		return Calendar.SATURDAY;
	    case SUN:
		return Calendar.SUNDAY;
	    default:
		return null;
	}

    }

    public static void applyAlarmTime(Calendar c, TimeOfDay timeOfDay) {

	// Calendar.HOUR runs 0 to 11, so hour 12 is written as 0: 12:30 PM becomes HOUR 0 with PM,
	// which is 12:30, and 12:15 AM becomes HOUR 0 with AM, which is 00:15.
	c.set(Calendar.HOUR, (timeOfDay.getHour() == 12 ? 0 : timeOfDay.getHour()));
	c.set(Calendar.MINUTE, timeOfDay.getMinute());
	c.set(Calendar.AM_PM, (timeOfDay.getMeridiem().equals(TimeOfDay.Meridiem.AM) ? Calendar.AM : Calendar.PM));

	// Seconds and milliseconds are cleared so the time lands exactly on the minute; the date
	// fields are left as the caller set them.
	c.set(Calendar.SECOND, 0);
	c.set(Calendar.MILLISECOND, 0);

    }

}
