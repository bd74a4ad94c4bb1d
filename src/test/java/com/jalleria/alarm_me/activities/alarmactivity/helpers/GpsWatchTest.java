/*
 * Robolectric tests of the service's GPS watch. After a fix, timed checks lower the signal status
 * from GOOD to OK, BAD and NO_SIGNAL; BAD also requests network updates, and NO_SIGNAL raises the
 * "Poor GPS connection" overlay when the user's setting allows it. Helpers save that setting, read
 * the status kept on the application, deliver activity recognition results and advance time by
 * whole checks. The tests cover dismissal, stop-all, pausing while the user is still, the
 * four-minute limit for a first fix, and a bound screen holding the alert back.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService.GpsSignalState.GpsSignalStatus;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.still_activity_monitor_service.ActivityRecognitionIntentService;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.util.AppConstants;
import com.jalleria.alarm_me.util.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GpsWatchTest {
    private static final String POOR = "Poor GPS connection";
    private AlarmHereService service;
    private int id;

    /** The user's "notify when GPS is lost" setting, saved as the settings screen does. */
    static void gpsLostAlert(boolean on) {
        // Only the fourth argument changes between tests; the others stay fixed.
        new UserPreferenceTable(db()).saveSettings(
                new UserSettings(true, false, MapStyle.DEFAULT, on, false, AppConstants.DEFAULT_ALERT_TIMEOUTS));
    }

    static GpsSignalStatus status() {
        // Read from the GPS state shared through the application object.
        return ((AlarmMeApplication) app()).getGpsSignalState().getStatus();
    }

    /** An activity recognition result, delivered as Play services delivers it. */
    static void recognised(int type) {
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, 90)), 0, 0));
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, result).handleIntent();
        idle();
    }

    /** The watch checks every 10 s here (no GPS optimisation): one check gives OK, two BAD, three NO_SIGNAL. */
    static void checks(int count) {
        // For example, checks(3) advances 30 s of looper time.
        idleFor(Duration.ofSeconds(10L * count));
    }

    private void start(boolean alertOn) {
        deviceReady();
        gpsLostAlert(alertOn);
        service = bindAlarmService();
        id = save(alarm("Home", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
        activate(id);
        deliverStarts(service);
    }

    @Test
    public void noFixGivesTheWarningThenTheGpsLostAlert() {
        start(true);
        // A fix 0.05 degrees north sets GOOD without ringing, and the checks count from here.
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        assertEquals(GpsSignalStatus.GOOD, status());
        // No network updates are requested while GPS is good.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        checks(1);
        assertEquals(GpsSignalStatus.OK, status());
        checks(1);
        assertEquals(GpsSignalStatus.BAD, status());
        // Reaching BAD adds exactly one network listener, and no overlay appears yet.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(overlays().isEmpty());
        checks(1);
        assertEquals(GpsSignalStatus.NO_SIGNAL, status());
        assertEquals(POOR, overlayTitle());
        assertTrue(vibrator().isVibrating());

        // Swiping with true ends the alarm and the service along with the warning.
        swipe(true);
        assertFalse(active().isActive(id));
        assertFalse(vibrator().isVibrating());
        assertTrue(stopped(service));
    }

    @Test
    public void stopAllFromTheNotificationClosesTheGpsLostAlert() {
        start(true);
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        checks(3);
        assertEquals(POOR, overlayTitle());
        // Inflates the expanded view of notification 2314 so that its stop-all button can be
        // clicked.
        notification(2314).bigContentView.apply(app(), null).findViewById(R.id.stopAllAlarmsButton).performClick();
        idle();
        assertTrue(overlays().isEmpty());
        assertFalse(vibrator().isVibrating());
        assertTrue(stopped(service));
    }

    @Test
    public void aStillUserPausesTheChecksUntilMovingAgain() {
        start(true);
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        recognised(DetectedActivity.STILL);
        // Sixty seconds of checks while still leave the status at GOOD.
        checks(6);
        assertEquals(GpsSignalStatus.GOOD, status());
        recognised(DetectedActivity.WALKING);
        // Once walking, three checks reach the warning again.
        checks(3);
        assertEquals(POOR, overlayTitle());
    }

    @Test
    public void noFirstFixWithinFourMinutesAlerts() {
        start(true);
        // No fix for four minutes raises the warning by itself.
        idleFor(Duration.ofMinutes(4));
        assertEquals(POOR, overlayTitle());
        // Even a network fix closes it, though the status then reads OK rather than GOOD.
        fix(LocationManager.NETWORK_PROVIDER, LAT + 0.05, LNG);
        assertTrue(overlays().isEmpty());
        assertEquals(GpsSignalStatus.OK, status());
    }

    @Test
    public void theAlertFollowsTheSettingAndWaitsWhileAScreenIsBound() throws Exception {
        // With the setting off, NO_SIGNAL is reached without an overlay.
        start(false);
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        checks(3);
        assertEquals(GpsSignalStatus.NO_SIGNAL, status());
        assertTrue(overlays().isEmpty());

        gpsLostAlert(true);
        // The setting is turned on while the service runs, followed by the BIUSC broadcast.
        app().sendBroadcast(new Intent("BIUSC"));
        Recorder screen = new Recorder();
        AhsInterface ahs = AhsInterface.Stub.asInterface(service.onBind(null));
        ahs.registerListener(screen);
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        checks(3);
        // A bound screen gets the NO_SIGNAL report, and the overlay is held back.
        assertEquals("gps NO_SIGNAL", screen.calls.get(screen.calls.size() - 1));
        assertTrue(overlays().isEmpty());
        ahs.unregisterListener(screen);
        idle();
        // Unregistering the listener lets the held warning show.
        assertEquals(POOR, overlayTitle());
        // Dismissed with false, the warning does not come back on the next loss of signal, and the
        // alarm keeps running.
        swipe(false);
        fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LNG);
        checks(3);
        assertTrue(overlays().isEmpty());
        assertTrue(active().isActive(id));
    }
}
