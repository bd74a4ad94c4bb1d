/*
 * Exercises the plain model rules under Robolectric: TimeOfDay formatting, ordering and building,
 * Duration2 unit choice and conversion to milliseconds, and the text RepeatDescription gives to
 * sets of weekdays. One helper builds a TimeOfDay from its three parts. The other turns a weekday
 * set into its description through the application context, which the builder is given to produce
 * the text.
 */
package com.jalleria.alarm_me.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;
import com.jalleria.alarm_me.model.TimeOfDay.Meridiem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static TimeOfDay time(int hour, int minute, Meridiem meridiem) {
        return new TimeOfDay.TimeOfDayBuilder().setHour(hour).setMinute(minute).setMeridiem(meridiem).build();
    }

    private static String describe(Set<Weekday> days) {
        Context context = RuntimeEnvironment.getApplication();
        return new RepeatDescription.RepeatDescriptionBuilder().setDays(days).buildDescription(context).getDescription();
    }

    @Test
    public void timeDurationAndRepeatRules() {
        assertEquals("7:05 am", time(7, 5, Meridiem.AM).toString());
        // 12:30 am sorts before 1:00 am, so twelve in the AM half counts as the start of the day,
        // not as the hour after eleven.
        assertEquals(-1, time(12, 30, Meridiem.AM).compareWith(time(1, 0, Meridiem.AM)));
        // 1:00 pm comes after 11:59 am, so the meridiem decides before the hour does.
        assertEquals(1, time(1, 0, Meridiem.PM).compareWith(time(11, 59, Meridiem.AM)));

        Date from = new Date(0);
        // Ninety minutes prints as 1 hr, so a partial hour is dropped rather than rounded up.
        assertEquals("1 hr", Duration2.between(from, new Date(90 * 60000L)).toString());
        // 59 seconds is below a minute, so it stays in seconds.
        assertEquals("59 secs", Duration2.between(from, new Date(59000L)).toString());
        // One hour converts to 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(Long.valueOf(3600000L), Duration2.toMillis(new Duration2(1L, Duration2.TimeUnit.HR)));

        assertEquals("Weekdays", describe(AlarmSettings.WEEKDAYS));
        assertEquals("Weekends", describe(AlarmSettings.WEEKEND));
        assertEquals("Every day", describe(EnumSet.allOf(Weekday.class)));
        // An empty set has no description at all: the result is null, not an empty string.
        assertNull(describe(Collections.<Weekday>emptySet()));
    }

    @Test
    public void timeBuilderRejectsOutOfRangeAndIncompleteValues() {
        // Hour and minute alone are not enough; without a meridiem, build returns null.
        TimeOfDay.TimeOfDayBuilder builder = new TimeOfDay.TimeOfDayBuilder().setHour(5).setMinute(10);
        assertNull(builder.build());
        // an hour out of range is refused and the earlier one stays
        assertEquals("5:10 pm", builder.setHour(13).setMeridiem(Meridiem.PM).build().toString());

        Calendar midnight = Calendar.getInstance();
        midnight.set(2020, Calendar.JANUARY, 1, 0, 7);
        // Calendar hour 0 is shown as 12 am, so the 24-hour value is mapped onto the 12-hour
        // clock.
        assertEquals("12:07 am", new TimeOfDay.TimeOfDayBuilder().fromCalendar(midnight).toString());
    }

    @Test
    public void durationEdgeCases() {
        Date from = new Date(100000L);
        // not after: every unit fails and the result is -1 second
        assertEquals(Long.valueOf(-1L), Duration2.between(from, from).getAmount());
        assertEquals(Duration2.TimeUnit.SEC, Duration2.between(from, from).getUnit());
        // A 36-hour gap prints as 1 day, the whole days in it.
        assertEquals("1 day", Duration2.between(from, new Date(100000L + 36 * 3600000L)).toString());
        // a month is an average month of 4.34524 weeks, about 30.4 days
        assertEquals(Long.valueOf(2628001152L), Duration2.toMillis(new Duration2(1L, Duration2.TimeUnit.MONTH)));
        // The MILLI unit prints with the short label ms.
        assertEquals("5 ms", new Duration2(5L, Duration2.TimeUnit.MILLI).toString());
    }

    @Test
    public void repeatDescriptionListsOtherDays() {
        String text = describe(new HashSet<>(Arrays.asList(Weekday.MON, Weekday.SAT)));
        // The order of the listed days is not fixed, so both sides are compared as sets after
        // splitting on the comma separator.
        assertEquals(new HashSet<>(Arrays.asList("Monday", "Saturday")), new HashSet<>(Arrays.asList(text.split(", "))));
    }
}
