/*
 * Checks AlarmValidator against alarms built from AlarmsDatabaseTest.workAlarm, each altered in
 * one input so that one error is expected. validate returns errors grouped by ValidationField.
 * errors flattens them into one set for whole-alarm comparisons, while some tests read single
 * fields to show where an error is filed. The validator reads a database helper made in setUp, and
 * storing alarms through AlarmsTable is what triggers the name-clash checks. Schedule checks go
 * through scheduleErrors, which keeps the work alarm and swaps in a schedule.
 */
package com.jalleria.alarm_me.validation;

import static com.jalleria.alarm_me.database.AlarmsDatabaseTest.time;
import static com.jalleria.alarm_me.database.AlarmsDatabaseTest.workAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.RepeatType;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.enums.DistanceUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmValidatorTest {
    private AlarmsDbHelper helper;
    private AlarmValidator validator;

    @Before
    public void setUp() {
        helper = new AlarmsDbHelper(RuntimeEnvironment.getApplication());
        validator = new AlarmValidator(helper);
    }

    /**
     * Flattening drops the field each error came from, and the set collapses an error reported
     * under several fields into one entry.
     */
    private Set<ValidationError> errors(Alarm.AlarmBuilder alarm) {
        Set<ValidationError> all = new HashSet<>();
        for (Collection<ValidationError> errors : validator.validate(alarm).values()) {
            all.addAll(errors);
        }
        return all;
    }

    private Set<ValidationError> scheduleErrors(AlarmSettings.Builder schedule) {
        // Only the schedule differs from the work alarm, so any error comes from the schedule
        // checks.
        return errors(workAlarm().setSchedule(schedule.build()));
    }

    /**
     * Base schedule for the schedule tests: enabled, with vibration as its only output and no
     * dates or frequencies, so each test adds only what it checks.
     */
    private static AlarmSettings.Builder schedule(RepeatType type) {
        return AlarmSettings.newBuilder().setEnabled(true).setUseType(type)
                .setOutputs(Collections.singletonList(AlertType.VIBRATE));
    }

    /**
     * EnumSet.copyOf needs at least one element, so this is called with one or more errors. The
     * result equals any Set holding the same values, such as the HashSet returned by errors.
     */
    private static Set<ValidationError> only(ValidationError... errors) {
        return EnumSet.copyOf(Arrays.asList(errors));
    }

    @Test
    public void goodAlarmPassesAndEachBadInputGivesItsOwnError() {
        // The unmodified work alarm gives an empty map.
        assertTrue(validator.validate(workAlarm()).isEmpty());
        // Once the work alarm is stored, every later case sets a new title (a to f) so the name
        // check does not add ALARM_NAME_ALREADY_EXISTS to the error being tested.
        new AlarmsTable(helper).insertAlarm(workAlarm().build());

        assertEquals(only(ValidationError.NO_ALARM_NAME), errors(workAlarm().setTitle("")));
        assertEquals(only(ValidationError.ALARM_NAME_ALREADY_EXISTS), errors(workAlarm().setTitle("WORK")));
        // Radius bounds: 0 km is too small and 6500 km too big.
        assertEquals(only(ValidationError.RADIUS_TOO_SMALL), errors(workAlarm().setTitle("a").setRadius(0, DistanceUnit.KM)));
        assertEquals(only(ValidationError.RADIUS_TOO_BIG), errors(workAlarm().setTitle("b").setRadius(6500, DistanceUnit.KM)));
        Alarm.AlarmBuilder nowhere = workAlarm().setTitle("c");
        nowhere.getLocationBuilder().setCoordinate(null);
        assertEquals(only(ValidationError.NO_LOCATION), errors(nowhere));
        assertEquals(only(ValidationError.BAD_NOTIFICATION_SETTINGS),
                errors(workAlarm().setTitle("d").setAlertTypes(Arrays.asList(AlertType.SPEAKER, AlertType.HEADPHONE))));

        // 86400000 ms is 24 hours, so the date falls a day before now.
        ScheduleDate yesterday = new ScheduleDate.ScheduleDateBuilder().setDate(new Date(System.currentTimeMillis() - 86400000L))
                .setTimePeriod(time(7, TimeOfDay.Meridiem.AM)).build();
        assertEquals(only(ValidationError.DATE_SELECTED_BEFORE_TODAY),
                errors(workAlarm().setTitle("e").setSchedule(schedule(RepeatType.BY_DAY)
                        .setDaysSelected(Collections.singletonList(yesterday)).build())));
        // A repeating schedule with no frequencies.
        assertEquals(only(ValidationError.NO_FQ_SELECTED), errors(workAlarm().setTitle("f").setSchedule(schedule(RepeatType.REPEAT).build())));
    }

    @Test
    public void anEditedAlarmMayKeepItsOwnNameButNotTakeAnother() {
        AlarmsTable alarms = new AlarmsTable(helper);
        Alarm work = alarms.getAlarm(alarms.insertAlarm(workAlarm().build()));
        alarms.insertAlarm(workAlarm().setTitle("Gym").build());

        // The edit builder is built from the stored alarm, so the title work is accepted for that
        // alarm itself, while Gym, the other stored alarm's name, clashes.
        assertTrue(validator.validate(Alarm.editBuilder(work).setTitle("work")).isEmpty());
        assertEquals(only(ValidationError.ALARM_NAME_ALREADY_EXISTS), errors(Alarm.editBuilder(work).setTitle("Gym")));
    }

    @Test
    public void distanceAndAudioChecksReportWhatIsMissing() {
        Alarm.AlarmBuilder noUnit = workAlarm();
        noUnit.getRadiusBuilder().setUnit(null);
        assertEquals(only(ValidationError.NO_DISTANCE_UNITS), errors(noUnit));

        Alarm.AlarmBuilder silent = workAlarm();
        silent.getAlertBuilder().setRingtonePath("").getVolumeBuilder().setVolume(0);
        // The empty ringtone path and the zero volume are filed under two different fields, so the
        // map is read field by field.
        Map<ValidationField, Collection<ValidationError>> result = validator.validate(silent);
        assertEquals(Collections.singleton(ValidationError.INVALID_RINGTONE_FILE),
                result.get(ValidationField.MAIN_ALARM_MEDIA_ITEM_RINGTONE));
        assertEquals(Collections.singleton(ValidationError.VOLUME_IS_ZERO),
                result.get(ValidationField.MAIN_ALARM_MEDIA_CONFIGURATION));
        // A null list of alert types counts as no notification at all.
        assertEquals(only(ValidationError.NO_NOTIFICATION), errors(workAlarm().setAlertTypes(null)));
    }

    @Test
    public void scheduleChecksRunOnlyWhenEnabled() {
        // A disabled schedule skips every schedule check, even with no repeat type set.
        assertTrue(errors(workAlarm().setSchedule(AlarmSettings.newBuilder().setEnabled(false).build())).isEmpty());
        assertEquals(only(ValidationError.SCHEDULE_TYPE_NOT_SPECIFIED), scheduleErrors(schedule(null)));
        assertEquals(only(ValidationError.NO_DATE_SELECTED), scheduleErrors(schedule(RepeatType.BY_DAY)));

        Frequency wednesdayWithoutTime = new Frequency.FrequencyBuilder().setDay(Weekday.WED).build();
        Frequency monday = new Frequency.FrequencyBuilder().setDay(Weekday.MON).setTimePeriod(time(9, TimeOfDay.Meridiem.AM)).build();
        // Frequencies are checked one by one: Monday has a time and Wednesday lacks one, and the
        // error names the weekday.
        assertEquals(only(ValidationError.WED_NO_TIME_SELECTED),
                scheduleErrors(schedule(RepeatType.REPEAT).setFrequencies(Arrays.asList(monday, wednesdayWithoutTime))));

        AlarmSettings.Builder loud = schedule(RepeatType.REPEAT).setFrequencies(Collections.singletonList(monday))
                .setOutputs(Collections.singletonList(AlertType.SPEAKER));
        loud.getSound().setRingtonePath("/music/a.mp3").getVolumeBuilder().setVolume(0);
        // Zero volume in the schedule's sound is filed under SCHEDULED_ALARM_MEDIA_CONFIGURATION,
        // apart from the main alarm's MAIN_ALARM_MEDIA_CONFIGURATION.
        Map<ValidationField, Collection<ValidationError>> result = validator.validate(workAlarm().setSchedule(loud.build()));
        assertEquals(Collections.singleton(ValidationError.VOLUME_IS_ZERO),
                result.get(ValidationField.SCHEDULED_ALARM_MEDIA_CONFIGURATION));
    }
}
