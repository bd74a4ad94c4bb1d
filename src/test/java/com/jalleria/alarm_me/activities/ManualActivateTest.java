/*
 * Tests the screen that checks location permission, overlay access and location services before an
 * alarm is used. Each test opens it with the intent saved inside a PendingIntent from
 * PendingIntentFactory, the same intent a notification or the scheduled alarm dialog carries.
 * setUp readies the device, binds billing and the alarm service, and saves one vibrate alarm whose
 * id every test uses. The tests follow the screen's positive button through each missing
 * requirement, and check that a deleted alarm closes the screen at once.
 */
package com.jalleria.alarm_me.activities;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.alarm.control.AlarmDeleter;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.util.PendingIntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualActivateTest {
    private AlarmHereService service;
    /**
     * Id of the alarm saved in setUp. Every intent in the tests refers to it.
     */
    private int id;

    @Before
    public void setUp() {
        deviceReady();
        bindBilling();
        service = bindAlarmService();
        id = save(alarm("Home", LAT, LNG, AlertType.VIBRATE)).getAlarmId();
    }

    /** Opens the screen with the intent a notification or the scheduled alarm dialog carries. */
    private static ManualActivateAlarmAndPermissionHandlerActivity open(PendingIntent from) {
        // `getSavedIntent` returns the intent the PendingIntent wraps. `setup` runs the activity
        // through create, start and resume, and the main looper is then idled so posted work has
        // run before any checks.
        ManualActivateAlarmAndPermissionHandlerActivity screen = Robolectric.buildActivity(
                ManualActivateAlarmAndPermissionHandlerActivity.class, shadowOf(from).getSavedIntent()).setup().get();
        idle();
        return screen;
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    @Test
    public void aMissingPermissionIsListedAndAskedForThenTheAlarmIsUsed() {
        // Denying only fine location leaves exactly one required item, which is why the panel is
        // expected to hold one child.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ManualActivateAlarmAndPermissionHandlerActivity screen = open(PendingIntentFactory.alarmIntent(app(), id));
        assertEquals("Missing permissions", text(screen, R.id.mainHeader));
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.requiredListPanel)).getChildCount());
        assertEquals("Location permission", text(screen, R.id.permissionDescription));
        screen.findViewById(R.id.positiveButton).performClick();
        // The permission request is read back from the shadow and its first entry must be fine
        // location.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // The permission is granted in the shadow before the callback is invoked by hand with
        // request code 125. This keeps the app's permission state in line with the result passed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(125, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Your alarm is ready to be used", text(screen, R.id.mainHeader));
        assertEquals("Use alarm", text(screen, R.id.positiveButton));
        // Once the alarm is ready, "Use alarm" starts it. The test expects one start handed to the
        // service, the alarm active and the screen closing.
        screen.findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals(1, deliverStarts(service));
        assertTrue(active().isActive(id));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void overlayPermissionIsGrantedInTheSystemSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        ManualActivateAlarmAndPermissionHandlerActivity screen = open(PendingIntentFactory.alarmIntent(app(), id));
        assertEquals("Allow drawing over apps", text(screen, R.id.positiveButton));
        // With overlays denied, the button opens the system screen for managing overlay
        // permission.
        screen.findViewById(R.id.positiveButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void validateOnlyClosesWhenReadyAndGpsOnlyWaitsForLocation() {
        // The action intent only validates: when all is ready, the button closes the screen and
        // the service receives no start.
        ManualActivateAlarmAndPermissionHandlerActivity screen = open(PendingIntentFactory.alarmActionIntent(app(), id));
        assertEquals("Your alarm is ready to be used", text(screen, R.id.mainHeader));
        screen.findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, deliverStarts(service));

        // Both providers are turned off, and the manual-activate intent, which carries no alarm
        // id, is opened.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        screen = open(PendingIntentFactory.manualActivateIntent(app()));
        assertEquals("Location services are off", text(screen, R.id.mainHeader));
        screen.findViewById(R.id.positiveButton).performClick();
        idle();
        // The button issues an intent-sender request with code 103, and the screen stays open
        // while it waits.
        assertEquals(103, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertFalse(screen.isFinishing());
        // Turning on GPS alone and returning RESULT_OK for code 103 is enough for the screen to
        // close.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(screen).callOnActivityResult(103, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAlarmDeletedMeanwhileClosesTheScreen() {
        // The intent is captured before the alarm is deleted, as a pending notification would
        // still hold it.
        Intent intent = shadowOf(PendingIntentFactory.alarmIntent(app(), id)).getSavedIntent();
        new AlarmDeleter(alarms(), new AlarmScheduler(alarms())).deleteAlarm(alarms().getAlarm(id));
        ActivityController<ManualActivateAlarmAndPermissionHandlerActivity> controller =
                Robolectric.buildActivity(ManualActivateAlarmAndPermissionHandlerActivity.class, intent).create();
        assertTrue(controller.get().isFinishing());
        assertEquals("This alarm does not exist.", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
