/*
 * Robolectric tests drive the main map screen with fine-location permission, overlay drawing, both
 * location features and the network provider enabled, and with the alarm service and billing
 * bound. activate() stores an alarm and hands its start intent straight to the bound service.
 * start() builds the activity and takes hold of the GoogleMap through getMapAsync. The tests then
 * touch the map through the activity's window, click views and dialogs, and read back view state,
 * messages, the GPS icon and the next started intents. After each action the main looper is
 * advanced by one second of virtual time.
 */
package com.jalleria.alarm_me.activities.mapsactivity;

import static com.jalleria.alarm_me.TestSupport.alarms;
import static com.jalleria.alarm_me.TestSupport.app;
import static com.jalleria.alarm_me.TestSupport.bindAlarmService;
import static com.jalleria.alarm_me.TestSupport.bindBilling;
import static com.jalleria.alarm_me.TestSupport.db;
import static com.jalleria.alarm_me.TestSupport.locationManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.AlarmListActivity;
import com.jalleria.alarm_me.activities.MaximumActiveAlarmActivity;
import com.jalleria.alarm_me.activities.SettingsActivity;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.create_alarm_activity.CreateAlarmActivity;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main map as SplashScreen opens it, bound to one AlarmHereService and the billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapsActivityTest {
    /**
     * WORK lies far enough from HOME that it is off screen while the camera is around HOME, which
     * the pop-up menu test depends on.
     */
    private static final LatLng HOME = new LatLng(49.28, -123.12);
    private static final LatLng WORK = new LatLng(49.0, -122.0);
    private Application app;
    private LocationManager locations;
    private AlarmHereService service;
    private ActivityController<MainMapsActivity> controller;
    private MainMapsActivity activity;
    private GoogleMap map;
    /**
     * Increased before each onStartCommand call, so every start the service sees carries a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        locations = locationManager();
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        service = bindAlarmService();
        bindBilling();
    }

    /**
     * Builds from the stored template and preferences, then sets the title and uses it as the
     * location name. When alert types are given, it also sets the BELLS ringtone and volume 5. The
     * row id from insertAlarm goes into the "aI" extra of the start intent and is also returned.
     */
    private int activate(String title, LatLng at, AlertType... alerts) {
        AlarmsDbHelper db = db();
        Alarm.AlarmBuilder builder = Alarm.newBuilder().applyTemplate(new AlarmsTable(db), new UserPreferenceTable(db)).setTitle(title);
        if (alerts.length > 0) {
            builder.setAlertTypes(Arrays.asList(alerts));
            builder.getAlertBuilder().setRingtone(BuiltInRingtone.BELLS.toRingtoneSource()).getVolumeBuilder().setVolume(5);
        }
        builder.getLocationBuilder().setName(title).setCoordinate(new Coordinate(at));
        int id = new AlarmsTable(db).insertAlarm(builder.build());
        startService(new Intent(app, AlarmHereService.class).putExtra("aI", id));
        return id;
    }

    /** What AlarmActivator asked to start reaches the bound service. */
    private void startService(Intent intent) {
        // Calls onStartCommand directly instead of going through the context, then idles so the
        // service's posted work runs before the next check.
        service.onStartCommand(intent, 0, ++startId);
        idle();
    }

    /**
     * The loop condition does all the work: it takes started-service intents off the queue and
     * skips those without "aI". It returns the first one that has "aI", or null once the queue is
     * empty, and consumes what it skips.
     */
    private Intent activation() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.hasExtra("aI")) {
        }
        return intent;
    }

    /**
     * setup() takes the activity through create, start and resume. The first idle runs work posted
     * during that. The second lets the map callback store the map, which stays null until then and
     * which touch() and onScreen() need.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainMapsActivity.class, new Intent(app, MainMapsActivity.class)).setup();
        activity = controller.get();
        idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) { map = googleMap; }
        });
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger on the map, through the activity's window, held for pressMs; returns the point under it. */
    private LatLng touch(LatLng at, long pressMs) {
        // Going from LatLng to pixel and back gives the exact coordinate under the rounded pixel.
        // That is what the activity receives, so tests can compare stored coordinates against it
        // to within 1e-9.
        Point p = map.getProjection().toScreenLocation(at);
        LatLng under = map.getProjection().fromScreenLocation(p);
        int[] origin = new int[2];
        // The map view's window origin is added because dispatchTouchEvent takes window
        // coordinates, not map-view coordinates.
        activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, origin[0] + p.x, origin[1] + p.y, 0));
        // The looper advances by pressMs between down and up. A pressMs of 0 is a tap, and the
        // 1000 ms used later is treated as a long press. The up event's time is now + pressMs +
        // 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMs));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + pressMs + 10, MotionEvent.ACTION_UP, origin[0] + p.x, origin[1] + p.y, 0));
        idle();
        return under;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void clickDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private boolean onScreen(LatLng at) {
        Point p = map.getProjection().toScreenLocation(at);
        View surface = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The bounds are inclusive, so a point exactly on the map view's right or bottom edge
        // still counts as on screen.
        return p.x >= 0 && p.y >= 0 && p.x <= surface.getWidth() && p.y <= surface.getHeight();
    }

    private boolean shown(int id) {
        // getGlobalVisibleRect returns false when no part of the view is visible, which also
        // covers views that are GONE or hidden by a parent.
        return activity.findViewById(id).getGlobalVisibleRect(new Rect());
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call consumes one started activity. For an intent without a component, such as the
        // permission request, it returns the action instead of a class name, and it returns null
        // once none are left.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private String gpsIcon() {
        ImageView icon = activity.findViewById(R.id.gpsIcon);
        // Identifies the icon by the entry name of the resource its drawable was created from,
        // since the ImageView itself holds no name.
        return app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The texts of the message layer on top of the map. */
    private List<String> messages() {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.topPopUpMessageLayer), texts);
        return texts;
    }

    /**
     * Collects texts depth-first in child order. A TextView is not a ViewGroup, so its branch ends
     * there.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * A GPS fix with 5 m accuracy, stamped with the current wall time and elapsed realtime so it
     * counts as fresh when it arrives.
     */
    private Location fix(LatLng at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private List<Alarm> stored() {
        return alarms().getAllAlarms();
    }

    @Test
    public void activeAlarmsShowWithACircleASheetAndTheGpsStatus() {
        activate("Home", HOME);
        start();
        assertTrue(shown(R.id.activeAlarmResourceInformationBarView));
        assertEquals("1", text(R.id.activeAlarmsCount));

        // Inside the 1 km circle, beside the marker.
        touch(SphericalUtil.computeOffset(HOME, 600, 90), 0);
        assertEquals("Home", text(R.id.alarmName));
        assertFalse(shown(R.id.quickCreateAlarmSummary));

        // No signal before any fix. A fix 3 km south makes the icon good, and after 20 s of
        // virtual time with no new fix it turns bad.
        assertEquals("ic_gps_signal_no_signal", gpsIcon());
        shadowOf(locations).simulateLocation(fix(SphericalUtil.computeOffset(HOME, 3000, 180)));
        idle();
        assertEquals("ic_gps_signal_good", gpsIcon());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("ic_gps_signal_bad", gpsIcon());

        // Once the only alarm is stopped, the main button starts CreateAlarmActivity directly
        // instead of opening the pop-up menu shown in the next test.
        click(R.id.stopAlarmButton);
        assertFalse(shown(R.id.activeAlarmResourceInformationBarView));
        click(R.id.multiActionButton);
        assertEquals(CreateAlarmActivity.class.getName(), started());
        click(R.id.alarmListButton);
        assertEquals(AlarmListActivity.class.getName(), started());
    }

    @Test
    public void withAlarmsActiveTheMainButtonOpensThePopUpMenu() {
        activate("Home", HOME);
        activate("Work", WORK);
        start();
        // Touching HOME moves the view to it, leaving WORK off screen until showAllAlarms brings
        // it back into view.
        touch(HOME, 0);
        assertFalse(onScreen(WORK));

        click(R.id.multiActionButton);
        assertEquals(1f, activity.findViewById(R.id.popUpCircleMenu).getAlpha(), 0);
        click(R.id.showAllAlarms);
        assertTrue(onScreen(WORK));
        click(R.id.multiActionButton);
        click(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), started());
        click(R.id.multiActionButton);
        click(R.id.createAlarm);
        assertEquals(CreateAlarmActivity.class.getName(), started());
        // Confirms that the menu items started exactly one activity each and nothing more was
        // queued.
        assertNull(started());

        click(R.id.multiActionButton);
        // Stop-all shows "N/A" as the count, and after that the main button goes back to starting
        // CreateAlarmActivity directly.
        click(R.id.stopAllAlarms);
        assertEquals("N/A", text(R.id.activeAlarmsCount));
        click(R.id.multiActionButton);
        assertEquals(CreateAlarmActivity.class.getName(), started());
    }

    @Test
    public void theSheetEditsOnceMediaPermissionsAreThereSpotlightsWithYourLocationAndFocuses() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int id = activate("Home", HOME, AlertType.SPEAKER);
        start();
        touch(HOME, 0);
        // Before any location fix, spotlight is expected to fail and show "Failed to move camera"
        // in the message layer.
        click(R.id.spotlight);
        assertTrue(messages().contains("Failed to move camera"));

        // With read storage denied, editing an alarm with a speaker alert is refused with a
        // message, and only that permission is requested.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.editAlarmButton);
        assertTrue(messages().contains(app.getString(R.string.cannot_edit_alarm) + ". " + app.getString(R.string.requires_permissiones)));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.READ_EXTERNAL_STORAGE + "]", Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting it and feeding the result back resumes the edit, which opens AlarmEditActivity
        // with the same alarm id.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, ((Alarm) edit.getSerializableExtra("ALARM_PASSED_TO_EDIT12312r4")).getAlarmId());

        shadowOf(locations).simulateLocation(fix(SphericalUtil.computeOffset(HOME, 3000, 180)));
        idle();
        touch(HOME, 0);
        click(R.id.spotlight);
        // With a fix 3 km south, spotlight fits both the user's position and HOME on screen.
        // focusWithLocation then centres on HOME to within 1 m.
        assertTrue(onScreen(SphericalUtil.computeOffset(HOME, 3000, 180)) && onScreen(HOME));
        click(R.id.focusWithLocation);
        assertEquals(0, SphericalUtil.computeDistanceBetween(HOME, map.getCameraPosition().target), 1);
    }

    @Test
    public void aSearchPickOrAMapTapOpensTheSummaryToSaveStartOrContinue() {
        start();
        EditText search = activity.findViewById(R.id.searchEntryText);
        search.requestFocus();
        search.setText("Cai");
        idle();
        ((ViewGroup) activity.findViewById(R.id.searchResultContainer)).getChildAt(0).performClick();
        idle();
        assertTrue(shown(R.id.quickCreateAlarmSummary));
        click(R.id.save);
        assertFalse(shown(R.id.quickCreateAlarmSummary));
        assertEquals(1, stored().size());
        assertEquals("Cairo, Egypt", stored().get(0).getLocation().getName());

        // A tap 3 km east of the camera centre opens the summary again. start stores a second
        // alarm at exactly the touched longitude.
        LatLng here = touch(SphericalUtil.computeOffset(map.getCameraPosition().target, 3000, 90), 0);
        assertTrue(shown(R.id.quickCreateAlarmSummary));
        click(R.id.start);
        Alarm started = stored().get(1);
        assertEquals(here.longitude, started.getLocation().getCoordinate().getLongitude(), 1e-9);
        Intent activation = activation();
        assertEquals(started.getAlarmId(), activation.getIntExtra("aI", 0));
        // activation() only finds the start intent. Passing it to the service is what makes the
        // count show "1".
        startService(activation);
        assertEquals("1", text(R.id.activeAlarmsCount));

        here = touch(SphericalUtil.computeOffset(here, 3000, 0), 0);
        // With an alarm active, the next map tap first asks through a dialog. Its right button
        // accepts, and continueConfiguration hands the point to the edit screen without storing a
        // third alarm.
        clickDialog(R.id.rightButton);
        click(R.id.continueConfiguration);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("ACBA1232", edit.getAction());
        assertEquals(here.latitude, ((Alarm) edit.getSerializableExtra("AEAAO")).getLocation().getCoordinate().getLatitude(), 1e-9);
        assertEquals(2, stored().size());
    }

    @Test
    public void aLongPressCancelsAndOverTheFreeLimitStartAsksWhichToStop() {
        activate("Home", HOME);
        activate("Work", WORK);
        start();
        // The midpoint between the two active alarms, used as a spot with no alarm of its own.
        LatLng there = SphericalUtil.interpolate(HOME, WORK, 0.5);
        touch(there, 0);
        assertEquals(app.getString(R.string.create_an_alarm_question), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description));
        // The dialog's left button declines, so no summary opens.
        clickDialog(R.id.leftButton);
        assertFalse(shown(R.id.quickCreateAlarmSummary));

        touch(there, 0);
        clickDialog(R.id.rightButton);
        // After accepting, a 1000 ms press asks whether to cancel creating, and the right button
        // confirms the cancel.
        touch(there, 1000);
        assertEquals(app.getString(R.string.cancel_create_alarm_question), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description));
        clickDialog(R.id.rightButton);
        assertFalse(shown(R.id.quickCreateAlarmSummary));

        touch(there, 0);
        clickDialog(R.id.rightButton);
        // With two alarms already active, start opens MaximumActiveAlarmActivity for a result with
        // a one-item list under "MAAAPAE". No start intent carrying "aI" is queued.
        click(R.id.start);
        ShadowActivity.IntentForResult maximum = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MaximumActiveAlarmActivity.class.getName(), maximum.intent.getComponent().getClassName());
        assertEquals(1, ((List<?>) maximum.intent.getSerializableExtra("MAAAPAE")).size());
        assertNull(activation());
    }

    @Test
    public void withLocationOffTheMapAsksForItAndGoesOnOnceItIsOn() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activate("Home", HOME);
        start();
        // With both providers off, the screen asks for the location settings screen for a result
        // as soon as it starts.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Turning both providers on and returning RESULT_OK leaves no message on the map.
        // Activating a second alarm then triggers no further request or dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("[]", messages().toString());
        activate("Work", WORK);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedLocationIsOfferedAgainFromAMessage() {
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activate("Home", HOME);
        start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Refusing the settings screen leaves two messages on the map. The message action button
        // then asks for the same settings again.
        assertEquals(103, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(messages().contains(app.getString(R.string.requires_gps_to_be_on)));
        assertTrue(messages().contains(app.getString(R.string.toggle_location_services)));
        click(R.id.actionButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void whereSettingsCannotBeChangedTheAppsDialogsAskForGpsThenHighAccuracy() {
        activate("Home", HOME);
        // With the GPS provider removed and network off, the app shows its own question dialog,
        // and its right button starts the settings screen as a plain activity.
        shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        assertEquals(app.getString(R.string.question_gps_services), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description));
        clickDialog(R.id.rightButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network is back on but the mode is battery saving. pause().resume() makes the screen
        // check again and ask for high-accuracy mode, and declining it leaves two messages on the
        // map.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        controller.pause().resume();
        idle();
        Dialog accuracy = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.high_accuracy_mode), text(accuracy.getWindow().getDecorView(), R.id.description));
        clickDialog(R.id.leftButton);
        assertTrue(messages().contains(app.getString(R.string.high_accuracy_mode)));
        assertTrue(messages().contains(app.getString(R.string.toggle_locating_mode)));
    }
}
