/*
 * Robolectric tests of the alarm service end to end. Alarms are saved, activated and their start
 * commands delivered, then GPS fixes are fed in. The tests check the foreground notification, the
 * arrival overlay, vibration, alarm-stream audio and the calls recorded by a screen listener
 * registered through the service's binder. They also cover stopping alarms from notifications,
 * Navigator and stop-and-delete; how alert types and the media fade shape the ringing; and
 * refusals for a duplicate activation, a missing location permission and no permission to draw
 * over other apps.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;

import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ActiveAlarmNotifier;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.message.Navigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private AlarmHereService service;
    /**
     * Records each listener callback as a string such as "gps GOOD", in call order.
     */
    private final Recorder screen = new Recorder();

    @Before
    public void setUp() throws Exception {
        deviceReady();
        service = bindAlarmService();
        // The listener is registered through the AIDL stub, the same way a bound screen registers.
        AhsInterface.Stub.asInterface(service.onBind(null)).registerListener(screen);
        idle();
    }

    @Test
    public void activatedAlarmFollowsFixesAndRingsInsideItsRadius() {
        int id = save(alarm("Home", LAT, LNG, AlertType.VIBRATE, AlertType.SPEAKER)).getAlarmId();
        assertTrue(activate(id));
        // One activation gives one start command to deliver.
        assertEquals(1, deliverStarts(service));
        assertTrue(active().isActive(id));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Home", notification(id).extras.getString(Notification.EXTRA_TITLE));
        // the channel it is posted to was made when the app started
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification(id).getChannelId()));

        // A fix 0.05 degrees north is outside the radius: the notification shows the distance and
        // nothing rings.
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        assertEquals("5.4km", notification(id).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(overlays().isEmpty());

        // At the alarm's own point it rings: an overlay, vibration and alarm-stream audio at
        // volume 5, while the alarm leaves the active set and its notification is removed.
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        assertEquals("You have arrived: Home", overlayTitle());
        assertTrue(vibrator().isVibrating());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(active().isActive(id));
        assertNull(notification(id));
        // containsAll confirms that these calls happened without fixing their order; only the last
        // call is checked for its position.
        assertTrue(screen.calls.containsAll(Arrays.asList("added " + id + " of 1", "gps GOOD", "location true", "changed [" + id + "]")));
        assertEquals("stopped " + id + " left 0", screen.calls.get(screen.calls.size() - 1));

        // The service keeps running until the arrival overlay is dismissed; swiping it stops the
        // vibration and then the service.
        swipe(true);
        assertTrue(overlays().isEmpty());
        assertFalse(vibrator().isVibrating());
        assertTrue(stopped(service));
        assertEquals("none left", screen.calls.get(screen.calls.size() - 1));
    }

    @Test
    public void stopsFromNotificationNavigatorDeleteAndStopAll() {
        int a = save(alarm("A", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        int b = save(alarm("B", LAT + 1, LNG, AlertType.VIBRATE)).getAlarmId();
        startBoth(a, b);
        // The stop button on A's notification stops only A; B keeps the service alive.
        click(notification(a), R.id.stopAlarm);
        assertFalse(active().isActive(a));
        assertNull(notification(a));
        assertTrue(active().isActive(b));
        assertFalse(stopped(service));
        // Stopping the last active alarm through Navigator stops the service.
        Navigator.sendStopAlarm(app(), b);
        idle();
        assertFalse(active().isActive(b));
        assertTrue(stopped(service));

        startBoth(a, b);
        // Stop-and-delete removes A from the database and announces it with a broadcast carrying
        // A's id.
        app().sendBroadcast(ActiveAlarmNotifier.createStopAndDeleteIntent(a));
        idle();
        assertNull(alarms().getAlarm(a));
        // The last broadcast sent is that deletion notice.
        Intent deleted = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("LASVDAAB", deleted.getAction());
        assertEquals(a, deleted.getIntExtra("LASVAID", 0));
        assertTrue(active().isActive(b));
        // The stop-all button stops every alarm but deletes none, so B is still stored.
        click(notification(2314), R.id.stopAllAlarmsButton);
        assertFalse(active().hasActiveAlarms());
        assertNull(notification(b));
        assertTrue(stopped(service));
        assertEquals(b, alarms().getAlarm(b).getAlarmId());
    }

    private void startBoth(int a, int b) {
        assertTrue(activate(a));
        assertTrue(activate(b));
        // Both activations must reach the service and leave it running.
        assertEquals(2, deliverStarts(service));
        assertFalse(stopped(service));
    }

    private static void click(Notification notification, int button) {
        // Inflates the expanded RemoteViews into real views so that a button inside them can be
        // clicked.
        notification.bigContentView.apply(app(), null).findViewById(button).performClick();
        idle();
    }

    @Test
    public void alertTypesDecideWhatRingsAndAlertsTakeTurns() {
        // Both alarms share one point, so a single fix triggers both; Bus stop only vibrates and
        // Station only uses the speaker.
        int v = save(alarm("Bus stop", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        int l = save(alarm("Station", LAT, LNG, AlertType.SPEAKER)).getAlarmId();
        assertTrue(activate(v));
        assertTrue(activate(l));
        deliverStarts(service);
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        assertFalse(active().hasActiveAlarms());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Only one overlay shows at a time: Bus stop's comes first, with vibration and no audio
        // focus request.
        assertEquals("You have arrived: Bus stop", overlayTitle());
        assertTrue(vibrator().isVibrating());
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        swipe(true);
        // Swiping brings up Station's overlay, which stops vibrating and takes audio focus on the
        // alarm stream; the service runs until this last overlay is gone.
        assertEquals("You have arrived: Station", overlayTitle());
        assertFalse(vibrator().isVibrating());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertFalse(stopped(service));
        swipe(true);
        assertTrue(overlays().isEmpty());
        assertTrue(stopped(service));
    }

    /** The media fade as the settings dialog saves it: the ringtone's fade-in and the other media's fade, in seconds. */
    static void mediaFade(boolean on, int ringtoneSeconds) {
        // The external fade stays at 12 seconds; only the ringtone fade varies in these tests.
        new UserPreferenceTable(db()).saveMediaFade(new com.jalleria.alarm_me.model.MediaFade.MediaFadeBuilder()
                .setEnabled(on).setRingtoneFadeSeconds(ringtoneSeconds).setExternalFadeSeconds(12).build());
    }

    @Test
    public void theMediaFadeRaisesTheRingtoneOverItsSecondsAndWithoutItRingsAtOnce() {
        mediaFade(true, 5);
        int id = save(alarm("Station", LAT, LNG, AlertType.SPEAKER)).getAlarmId();
        assertTrue(activate(id));
        deliverStarts(service);
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        // With a 5 s fade the ringtone starts silent, is near half volume at 2.5 s and reaches
        // full volume by 5.5 s.
        assertEquals(0f, ringtoneVolume(), 0.05f);
        idleFor(Duration.ofMillis(2500));
        assertEquals(0.5f, ringtoneVolume(), 0.1f);
        idleFor(Duration.ofSeconds(3));
        assertEquals(1f, ringtoneVolume(), 0);
        swipe(true);

        // With the fade off, the same alarm rings at full volume at once.
        mediaFade(false, 5);
        assertTrue(activate(id));
        deliverStarts(service);
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        assertEquals(1f, ringtoneVolume(), 0);
    }

    @Test
    public void withOtherMusicPlayingAndTheAlarmStreamAtZeroTheFadedAlarmRingsAtOnce() {
        mediaFade(true, 5);
        int id = save(alarm("Station", LAT, LNG, AlertType.SPEAKER)).getAlarmId();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // With music playing and the alarm stream muted, arrival still sets the alarm stream to 5.
        shadowOf(audio).setIsMusicActive(true);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        assertTrue(activate(id));
        deliverStarts(service);
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void withoutDrawingOverAppsTheArrivalIsNotified() {
        int id = save(alarm("Home", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        assertTrue(activate(id));
        deliverStarts(service);
        // Overlay permission is withdrawn after activation, so the refusal happens at arrival.
        ShadowSettings.setCanDrawOverlays(false);
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        assertTrue(overlays().isEmpty());
        // The failure is posted as its own notification, and the alarm ends just as one that rang.
        assertEquals("Failed to show the destination alert", notification(2316).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(active().isActive(id));
        assertTrue(stopped(service));
    }

    @Test
    public void anActiveAlarmOrOneMissingPermissionsIsNotStarted() {
        int id = save(alarm("Home", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        assertTrue(activate(id));
        // Activating twice gives two start commands, but the second only raises the toast, and the
        // listener never sees a second alarm added.
        assertTrue(activate(id));
        assertEquals(2, deliverStarts(service));
        assertEquals("This alarm is already active.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.calls.contains("added " + id + " of 1"));
        assertFalse(screen.calls.toString().contains(" of 2"));

        int other = save(alarm("Work", LAT + 1, LNG, AlertType.VIBRATE)).getAlarmId();
        assertTrue(activate(other));
        // The permission is denied after activation but before delivery, so the check happens when
        // the start command is handled; the first alarm stays active.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deliverStarts(service);
        assertEquals("Missing critical permissions for \"Work\".", ShadowToast.getTextOfLatestToast());
        assertFalse(active().isActive(other));
        assertTrue(active().isActive(id));
    }
}
