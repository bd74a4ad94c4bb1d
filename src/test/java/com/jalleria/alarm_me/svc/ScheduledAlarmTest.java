/*
 * End-to-end tests of scheduled alarms. Each test saves a schedule through AlarmSaveController,
 * fires the resulting AlarmManager entry through Robolectric's shadow and runs ScheduledAlarmSvc
 * by hand. It then checks the overlay, sound, vibration, notifications, toasts and re-arming.
 * saveScheduled, weekly, fire and run form the pipeline most tests call in that order. The
 * statically imported TestSupport helpers supply the app, the stores and the device state, and
 * setUp prepares the device and billing before each test.
 */
package com.jalleria.alarm_me.svc;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.ManualActivateAlarmAndPermissionHandlerActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.alarm.control.AlarmSaveController;
import com.jalleria.alarm_me.database.AlarmsDatabaseTest;
import com.jalleria.alarm_me.model.Frequency;
import com.jalleria.alarm_me.model.TimeOfDay;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.permission.required.RequiredPermission;
import com.jalleria.alarm_me.utils.IabHelper;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScheduledAlarmTest {
    /**
     * JUnit builds a new instance for each test method, so this list starts empty per test but
     * collects the callbacks of every save within one test.
     */
    private final List<String> saveEvents = new ArrayList<>();

    @Before
    public void setUp() {
        deviceReady();
        bindBilling();
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Saves the alarm through the app's save controller, as the edit screen does. */
    int saveScheduled(Alarm.AlarmBuilder builder) {
        // hasPermission always answers true, so saves never stop to ask for permissions here.
        // onError turns any save failure into an AssertionError that fails the test.
        AlarmSaveController controller = new AlarmSaveController(app(), activator(app()), alarms(), active(), new AlarmSaveController.AlarmSaveListener() {
            @Override public boolean hasPermission() { return true; }
            @Override public void onRequirementsNeeded(Set<RequiredPermission> permissions, Alarm.AlarmBuilder builder, AlarmSaveController.SaveMode saveMode) { saveEvents.add("needs " + permissions); }
            @Override public void onConflictsFound(Map<ValidationField, Collection<ValidationError>> conflicts) { saveEvents.add("conflicts " + conflicts); }
            @Override public void onSetConflicts(Set<Object> conflictSets) { saveEvents.add("set conflicts"); }
            @Override public void onScheduleChanged() { saveEvents.add("scheduled"); }
            @Override public void onScheduleRemoved() { saveEvents.add("unscheduled"); }
            @Override public void onAlarmSaved(Alarm alarm) { }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
            @Override public void onConflictMessage(String message, Alarm.AlarmBuilder builder, AlarmSaveController.SaveMode saveMode) { saveEvents.add(message); }
        });
        // The int that save returns is used as the alarm id; the first test matches it against the
        // SSAR_AID extra of the armed intent.
        return controller.save(builder, null);
    }

    /** A weekly schedule for tomorrow's weekday at the hour (AM), half past. */
    static Alarm.AlarmBuilder weekly(String title, int hour) {
        // Example: with hour 7 the schedule repeats on tomorrow's weekday at 7:30 AM, so the first
        // test can assert that its trigger lies after now.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        TimeOfDay time = new TimeOfDay.TimeOfDayBuilder().setHour(hour).setMinute(30).setMeridiem(TimeOfDay.Meridiem.AM).build();
        Frequency frequency = new Frequency.FrequencyBuilder().setCalendar(tomorrow).setTimePeriod(time).build();
        AlarmSettings.Builder schedule = AlarmSettings.newBuilder().setEnabled(true).setUseType(AlarmSettings.RepeatType.REPEAT)
                .setFrequencies(Collections.singletonList(frequency))
                .setOutputs(Arrays.asList(AlertType.SPEAKER, AlertType.VIBRATE)).setLabel("every week");
        // The schedule sounds the built-in bells ringtone at volume 3 through speaker and
        // vibration, while the alarm itself alerts only by vibration.
        schedule.getSound().setRingtone(BuiltInRingtone.BELLS.toRingtoneSource()).getVolumeBuilder().setVolume(3);
        return alarm(title, LAT, LNG, AlertType.VIBRATE).setSchedule(schedule.build());
    }

    /** Fires the armed alarm as AlarmManager would; returns the start the receiver made of it. */
    static Intent fire(ShadowAlarmManager.ScheduledAlarm armed) {
        // fireAlarm sends the armed PendingIntent, and the first test then finds the shadow's list
        // of scheduled alarms empty.
        alarmManager().fireAlarm(armed);
        idle();
        Intent start;
        // Started services are taken in order, and entries without the SSAR_AID extra are skipped
        // until the start made for the scheduled alarm is reached.
        do {
            start = shadowOf(app()).getNextStartedService();
        } while (!start.hasExtra("SSAR_AID"));
        return start;
    }

    /** Runs the service as the system does: onCreate and onStartCommand in one go, then the looper. */
    static ScheduledAlarmSvc run(Intent start) {
        // buildService(...).get() creates the service without lifecycle calls. onCreate and
        // onStartCommand (flags 0, start id 1) are therefore called here, and then the looper is
        // idled for posted work.
        ScheduledAlarmSvc svc = Robolectric.buildService(ScheduledAlarmSvc.class, start).get();
        svc.onCreate();
        svc.onStartCommand(start, 0, 1);
        idle();
        return svc;
    }

    @Test
    public void savedScheduleFiresTheDialogThenTheMissedNotificationAndIsArmedAgain() {
        int id = saveScheduled(weekly("Gym", 7));
        assertEquals("[scheduled]", saveEvents.toString());
        ShadowAlarmManager.ScheduledAlarm armed = alarmManager().peekNextScheduledAlarm();
        assertTrue(armed.triggerAtTime > System.currentTimeMillis());
        assertEquals(id, shadowOf(armed.operation).getSavedIntent().getIntExtra("SSAR_AID", 0));

        Intent start = fire(armed);
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        ScheduledAlarmSvc svc = run(start);
        // Handling the fire arms the schedule again, at the same trigger time as the entry that
        // just fired.
        assertEquals(armed.triggerAtTime, alarmManager().peekNextScheduledAlarm().triggerAtTime);
        assertEquals("Scheduled reminder for \"Gym\"", overlayTitle());
        assertEquals("Activate manually", ((TextView) overlays().get(0).findViewById(R.id.rightText)).getText().toString());
        assertTrue(vibrator().isVibrating());
        // The service requests audio focus on STREAM_ALARM.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().streamType);
        // the default media fade raises the ringtone over 3 s
        assertEquals(0f, ringtoneVolume(), 0.05f);
        idleFor(Duration.ofSeconds(3));
        assertEquals(1f, ringtoneVolume(), 0);

        // Four more simulated minutes pass with no response: the overlay closes, vibration stops,
        // notification 2319 reports the missed alarm and the service stops itself.
        idleFor(Duration.ofSeconds(240));
        assertTrue(overlays().isEmpty());
        assertFalse(vibrator().isVibrating());
        assertEquals("Alarm: Gym", notification(2319).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void anAlarmAlreadyActiveOnlyGetsAToast() {
        // The alarm service is bound first, and deliverStarts later hands it the starts queued by
        // activate, so the alarm is running before the schedule fires.
        AlarmHereService service = bindAlarmService();
        int id = saveScheduled(weekly("Gym", 7));
        assertTrue(activate(id));
        deliverStarts(service);
        ScheduledAlarmSvc svc = run(fire(alarmManager().peekNextScheduledAlarm()));
        assertEquals("The scheduled alarm \"Gym\" is already being used.", ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // Even though the fire is refused with a toast, the schedule stays armed with one entry.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void aSubscriberWithAutoActivationGetsTheAlarmStarted() {
        // The purchase is recorded and billing is bound again, so the save and the fire see the
        // subscription.
        IabHelper.recordPurchase(app(), "prm12");
        bindBilling();
        AlarmHereService service = bindAlarmService();
        Alarm.AlarmBuilder auto = weekly("Gym", 7);
        // The only change from weekly is setVibrate(true) on a copy of the schedule. With it and
        // the purchase, the fire starts the alarm instead of showing the overlay.
        auto.setSchedule(AlarmSettings.newBuilder().copyFrom(auto.getSchedule()).setVibrate(true).build());
        int id = saveScheduled(auto);
        run(fire(alarmManager().peekNextScheduledAlarm()));
        assertEquals(1, deliverStarts(service));
        assertTrue(active().isActive(id));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void aMissingPermissionOffersToGrantItInTheManualScreen() {
        int id = saveScheduled(weekly("Gym", 7));
        // Location is denied after the save, so the save succeeds and only the fire meets the
        // missing permission.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScheduledAlarmSvc svc = run(fire(alarmManager().peekNextScheduledAlarm()));
        View dialog = overlays().get(0);
        assertEquals("Permissions", ((TextView) dialog.findViewById(R.id.rightText)).getText().toString());
        assertEquals("Location permission", ((TextView) dialog.findViewById(R.id.alarmingDetails)).getText().toString());
        // Swiping accepts the offer: the manual screen opens with the alarm id under PSIXAID, and
        // both vibration and the service stop.
        swipe(true);
        Intent manual = shadowOf(app()).getNextStartedActivity();
        assertEquals(ManualActivateAlarmAndPermissionHandlerActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(id, manual.getIntExtra("PSIXAID", 0));
        assertFalse(vibrator().isVibrating());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void withoutDrawingOverAppsTheScheduledAlarmIsNotifiedAndTheServiceStops() {
        int id = saveScheduled(weekly("Gym", 7));
        // With drawing over apps refused, no overlay is shown and the failure is reported in a
        // notification whose id is the alarm id.
        ShadowSettings.setCanDrawOverlays(false);
        ScheduledAlarmSvc svc = run(fire(alarmManager().peekNextScheduledAlarm()));
        assertTrue(overlays().isEmpty());
        assertEquals(app().getString(R.string.failed_to_show_scheduled_alarm_dialog), notification(id).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void rebootAndUpgradeArmEveryEnabledScheduleAgain() {
        // Three saves: Gym and the work alarm are enabled, and Pool is saved with its schedule
        // disabled, so only two entries are armed.
        int gym = saveScheduled(weekly("Gym", 9));
        saveScheduled(AlarmsDatabaseTest.workAlarm());
        Alarm.AlarmBuilder off = weekly("Pool", 11);
        saveScheduled(off.setSchedule(AlarmSettings.newBuilder().copyFrom(off.getSchedule()).setEnabled(false).build()));
        assertEquals(2, alarmManager().getScheduledAlarms().size());
        // Both broadcasts are run in turn against the same saved alarms.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // getNextScheduledAlarm removes the entry it returns, so this empty loop drains the
            // shadow.
            while (alarmManager().getNextScheduledAlarm() != null) {
                // the device forgets every alarm
            }
            // Gym is marked active before each broadcast, to check whether that broadcast clears
            // the active state.
            active().addActiveAlarm(gym);
            // Each broadcast must re-arm both enabled schedules and leave the disabled Pool
            // schedule unarmed.
            app().sendBroadcast(new Intent(action));
            idle();
            assertEquals(action, 2, alarmManager().getScheduledAlarms().size());
            // after a reboot no alarm can still be running
            assertEquals(action, Intent.ACTION_MY_PACKAGE_REPLACED.equals(action), active().isActive(gym));
        }
    }
}
