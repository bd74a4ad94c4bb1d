/*
 * Robolectric tests of the alarm database layer. AlarmsDbHelper creates a fresh database,
 * AlarmsTable stores alarms with their location, alert, schedule and description rows, and
 * UserPreferenceTable keeps settings, media fade and the default alarm id. Every test gets a new
 * helper in setUp. A new database already holds a template alarm, reached through
 * getDefaultAlarmId, that getAllAlarms leaves out, plus single default rows in several tables. The
 * tests cover full insert, load, edit and delete round trips, how updateAlarm treats a disabled or
 * removed schedule, which tables a delete empties, name matching and name suggestions, and
 * preference storage.
 */
package com.jalleria.alarm_me.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.media.AudioManager;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.RepeatType;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings.Weekday;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.MediaFade;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.ScheduleDate;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.slidebars.TimeRangeSelectorView;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmsDatabaseTest {
    /**
     * The built-in ringtone in its stored string form is used as both the alarm's and the
     * schedule's ringtone path, so the loaded URI string can be compared directly.
     */
    private static final String BELLS = BuiltInRingtone.BELLS.toFormattedString();

    private AlarmsDbHelper helper;
    private AlarmsTable alarms;
    private UserPreferenceTable prefs;

    @Before
    public void setUp() {
        helper = new AlarmsDbHelper(RuntimeEnvironment.getApplication());
        alarms = new AlarmsTable(helper);
        prefs = new UserPreferenceTable(helper);
    }

    /**
     * The minute is fixed at 30, so time(7, TimeOfDay.Meridiem.AM) is 7:30 AM and time(6,
     * TimeOfDay.Meridiem.PM) is 6:30 PM.
     */
    public static TimeOfDay time(int hour, TimeOfDay.Meridiem meridiem) {
        return new TimeOfDay.TimeOfDayBuilder().setHour(hour).setMinute(30).setMeridiem(meridiem).build();
    }

    /**
     * tomorrow adds 86,400,000 ms (24 hours) to the current clock at 7:30 AM; it reads the clock
     * again on each call.
     */
    public static ScheduleDate tomorrow() {
        return new ScheduleDate.ScheduleDateBuilder().setDate(new Date(System.currentTimeMillis() + 86400000L))
                .setTimePeriod(time(7, TimeOfDay.Meridiem.AM)).build();
    }

    /**
     * The builder is returned unbuilt, so a test can change fields such as the title first. The
     * alarm's values and its schedule's values differ (SPEAKER and VIBRATE against HEADPHONE,
     * volume 5 against 3), so mixing up the two stores would fail an assertion.
     */
    public static Alarm.AlarmBuilder workAlarm() {
        Alarm.AlarmBuilder builder = Alarm.newBuilder().setTitle("Work").setNote("bring keys")
                .setRadius(500, DistanceUnit.M)
                .setAlertTypes(Arrays.asList(AlertType.SPEAKER, AlertType.VIBRATE));
        builder.getLocationBuilder().setName("Office").setCoordinate(new Coordinate(49.28, -123.12));
        builder.getAlertBuilder().setRingtonePath(BELLS).getVolumeBuilder().setVolume(5);
        AlarmSettings.Builder schedule = AlarmSettings.newBuilder().setEnabled(true).setUseType(RepeatType.BY_DAY)
                .setDaysSelected(Collections.singletonList(tomorrow()))
                .setOutputs(Collections.singletonList(AlertType.HEADPHONE)).setLabel("work day");
        schedule.getSound().setRingtonePath(BELLS).getVolumeBuilder().setVolume(3);
        return builder.setSchedule(schedule.build());
    }

    /**
     * Counts every row of the named table through the readable database.
     */
    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
    }

    @Test
    public void newDatabaseHoldsTemplateAlarmAndDefaultRows() {
        Alarm template = alarms.getAlarm(prefs.getDefaultAlarmId());
        assertEquals("DEFAULT ALARM", template.getTitle());
        assertEquals("DEFAULT LATLNG", template.getLocation().getName());
        assertEquals(Collections.singletonList(AlertType.VIBRATE), template.getAlertTypes());
        assertEquals(1.0, template.getRadius().getValue(), 0);
        assertEquals(DistanceUnit.KM, template.getRadius().getUnit());
        // The template alarm exists, yet getAllAlarms is empty, so the template is kept out of the
        // alarm list.
        assertTrue(alarms.getAllAlarms().isEmpty());

        // a new alarm starts from the template
        Alarm fresh = Alarm.newBuilder().applyTemplate(alarms, prefs).build();
        // On a database holding only the template, applyTemplate names the new alarm "Alarm#2" and
        // copies the template's alert types.
        assertEquals("Alarm#2", fresh.getTitle());
        assertEquals(template.getAlertTypes(), fresh.getAlertTypes());

        assertEquals(new UserSettings(true, false, MapStyle.DEFAULT, false, false, AppConstants.DEFAULT_ALERT_TIMEOUTS),
                prefs.loadSettings());
        MediaFade fade = prefs.loadMediaFade();
        assertTrue(fade.isEnabled());
        assertEquals(3, fade.getRingtoneFadeSeconds());
        assertEquals(3, fade.getExternalFadeSeconds());
        // The default scheduled timeout read back from a fresh database is 240.
        assertEquals(240, prefs.getScheduledAlarmTimeout());
        assertTrue(UserTimeDao.isFirstDay(helper));
        assertFalse(UpdateStatusTable.isFirstFlagSet(helper));
        // A fresh database holds exactly one row in each of FeedbackTable and ptable.
        assertEquals(1, rows("FeedbackTable"));
        assertEquals(1, rows("ptable"));
    }

    @Test
    public void alarmIsSavedLoadedEditedAndDeleted() {
        // insertAlarm returns the id that later lookups, edits and the delete use.
        int id = alarms.insertAlarm(workAlarm().build());

        Alarm saved = alarms.getAlarm(id);
        assertEquals("Work", saved.getTitle());
        assertEquals("bring keys", saved.getNote());
        assertEquals("Office", saved.getLocation().getName());
        assertEquals(49.28, saved.getLocation().getCoordinate().getLatitude(), 1e-9);
        assertEquals(500, saved.getRadius().getValue(), 0);
        assertEquals(DistanceUnit.M, saved.getRadius().getUnit());
        assertEquals(Arrays.asList(AlertType.SPEAKER, AlertType.VIBRATE), saved.getAlertTypes());
        assertEquals(BELLS, saved.getAlert().getRingtone().getUriString());
        assertEquals(5, saved.getAlert().getVolume().getVolume());
        // With SPEAKER among the alert types, the stream reads back as STREAM_ALARM; after the
        // edit below leaves only HEADPHONE, it reads STREAM_MUSIC.
        assertEquals(AudioManager.STREAM_ALARM, saved.getAlert().getVolume().getStreamType());
        AlarmSettings schedule = saved.getSchedule();
        assertEquals(RepeatType.BY_DAY, schedule.getUseType());
        assertEquals(tomorrow(), schedule.getDaysSelected().get(0));
        assertEquals(Collections.singletonList(AlertType.HEADPHONE), schedule.getOutputs());
        assertEquals(3, schedule.getSound().getVolume().getVolume());
        assertEquals("work day", schedule.getLabel());

        // editBuilder starts from the saved alarm, so fields not set here keep their saved values,
        // and setNote(null) clears the note.
        Alarm.AlarmBuilder edit = Alarm.editBuilder(saved).setTitle("Gym").setNote(null)
                .setAlertTypes(Collections.singletonList(AlertType.HEADPHONE));
        edit.getLocationBuilder().setCoordinate(new Coordinate(48.0, -120.0));
        Frequency monday = new Frequency.FrequencyBuilder().setDay(Weekday.MON).setTimePeriod(time(6, TimeOfDay.Meridiem.PM)).build();
        Frequency friday = new Frequency.FrequencyBuilder().setDay(Weekday.FRI).setTimePeriod(time(6, TimeOfDay.Meridiem.PM)).build();
        // The frequencies are given Friday first, and the schedule switches from BY_DAY to REPEAT.
        edit.setSchedule(AlarmSettings.newBuilder().setEnabled(true).setUseType(RepeatType.REPEAT)
                .setFrequencies(Arrays.asList(friday, monday)).setOutputs(Collections.singletonList(AlertType.VIBRATE)).build());
        alarms.updateAlarm(edit.build(), saved);

        Alarm edited = alarms.getAlarm(id);
        assertEquals("Gym", edited.getTitle());
        assertNull(edited.getNote());
        assertEquals(48.0, edited.getLocation().getCoordinate().getLatitude(), 1e-9);
        assertEquals(Collections.singletonList(AlertType.HEADPHONE), edited.getAlertTypes());
        assertEquals(AudioManager.STREAM_MUSIC, edited.getAlert().getVolume().getStreamType());
        assertEquals(RepeatType.REPEAT, edited.getSchedule().getUseType());
        // The frequencies load as Monday then Friday, not in the order they were given, and the
        // old by-day rows are gone.
        assertEquals(Arrays.asList(monday, friday), edited.getSchedule().getFrequencies());
        assertEquals(0, rows("ByDaySchedule"));

        alarms.deleteAlarm(edited);
        assertNull(alarms.getAlarm(id));
        // One VanillaLoc row remains after the delete, since the template alarm still has a
        // location.
        assertEquals(1, rows("VanillaLoc"));
        // The four counts are summed, so one comparison proves that every related table is empty.
        assertEquals(0, rows("ByFrequency") + rows("AlarmSchedule") + rows("Media") + rows("Description"));
    }

    @Test
    public void clearAllAlarmsKeepsTheTemplate() {
        alarms.insertAlarm(workAlarm().build());
        // clearAllAlarms returns true and removes only user alarms; the template is still found by
        // its id.
        assertTrue(alarms.clearAllAlarms());
        assertTrue(alarms.getAllAlarms().isEmpty());
        assertEquals("DEFAULT ALARM", alarms.getAlarm(prefs.getDefaultAlarmId()).getTitle());
    }

    @Test
    public void updateTurnsADisabledScheduleOffAndRemovesAMissingOne() {
        int id = alarms.insertAlarm(workAlarm().build());
        Alarm saved = alarms.getAlarm(id);
        // copyFrom keeps the saved days and only the enabled flag changes, so the update has to
        // keep a disabled schedule rather than drop it.
        AlarmSettings off = AlarmSettings.newBuilder().copyFrom(saved.getSchedule()).setEnabled(false).build();
        alarms.updateAlarm(Alarm.editBuilder(saved).setSchedule(off).build(), saved);

        // The disabled schedule is still stored with its one day, but getEnabledSchedules no
        // longer lists it.
        AlarmSettings kept = alarms.getSchedules().getSchedule(id);
        assertFalse(kept.isEnabled());
        assertEquals(1, kept.getDaysSelected().size());
        assertTrue(alarms.getSchedules().getEnabledSchedules().keys().isEmpty());

        // A null schedule on update deletes the stored schedule for that alarm.
        alarms.updateAlarm(Alarm.editBuilder(saved).setSchedule(null).build(), saved);
        assertNull(alarms.getSchedules().getSchedule(id));
    }

    @Test
    public void namesAreMatchedIgnoringCaseAndSuggestedNamesSkipTakenOnes() {
        // The title is stored in lower case; a lookup in upper case still finds it, and the
        // suggested name moves past the taken number to "Alarm#4".
        alarms.insertAlarm(workAlarm().setTitle("alarm#3").build());
        assertTrue(AlarmsTable.existsByName("ALARM#3", helper));
        assertFalse(AlarmsTable.existsByName("Alarm#4", helper));
        assertEquals("Alarm#4", alarms.nextAlarmName());
    }

    @Test
    public void preferencesMediaFadeAndTimeoutsAreSavedAndLoaded() {
        // Every value here differs from the defaults, so equality after loading proves each field
        // was stored.
        UserSettings options = new UserSettings(false, true, MapStyle.RETRO, true, true,
                new TimeRangeSelectorView.AlertTimeoutsBuilder().setLocationTimeout(60).setScheduledTimeout(120).setGpsLostTimeout(30).build());
        prefs.saveSettings(options);
        UserSettings loaded = prefs.loadSettings();
        assertEquals(options, loaded);
        assertTrue(loaded.isGpsOptimize());
        // The scheduled timeout comes from the saved alert timeouts, 120 here.
        assertEquals(120, prefs.getScheduledAlarmTimeout());

        prefs.saveMediaFade(new MediaFade.MediaFadeBuilder().setEnabled(true).setRingtoneFadeSeconds(2).setExternalFadeSeconds(5).build());
        assertEquals(5, prefs.loadMediaFade().getExternalFadeSeconds());
        // turning the fade off keeps the stored durations
        prefs.saveMediaFade(new MediaFade.MediaFadeBuilder().setEnabled(false).setRingtoneFadeSeconds(9).setExternalFadeSeconds(9).build());
        // The disabled fade loads with the earlier 2 and 5 seconds, not the 9 that came with it.
        MediaFade fade = prefs.loadMediaFade();
        assertFalse(fade.isEnabled());
        assertEquals(2, fade.getRingtoneFadeSeconds());
        assertEquals(5, fade.getExternalFadeSeconds());

        // resetMapStyle turns the saved RETRO style back into DEFAULT.
        prefs.resetMapStyle();
        assertEquals(MapStyle.DEFAULT, prefs.loadSettings().getMapStyle());
    }
}
