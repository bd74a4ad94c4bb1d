package com.jalleria.alarm_me;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Shared set-up for the tests of active and scheduled alarms: device state, bindings, alarms, fixes. */
public final class AlarmEngineSupport {
    public static final double LAT = 49.28, LNG = -123.12;

    private AlarmEngineSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Location and overlay granted, GPS and network present and on, high-accuracy mode. */
    public static void deviceReady() {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(600000, 0); }
        });
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    public static BillingService bindBilling() {
        BillingService service = Robolectric.buildService(BillingService.class).create().get();
        bind(BillingService.class, service.onBind(null));
        return service;
    }

    /** One AlarmHereService that the screens bind to and that started intents are handed to. */
    public static AlarmHereService bindAlarmService() {
        AlarmHereService service = Robolectric.buildService(AlarmHereService.class).create().get();
        bind(AlarmHereService.class, service.onBind(null));
        return service;
    }

    private static void bind(Class<?> service, android.os.IBinder binder) {
        // as on a device, letting go of a binding is not a lost connection
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), service),
                new ComponentName(app(), service), binder);
    }

    /** Hands every start that AlarmActivator made to the service, as the system would. */
    public static int deliverStarts(AlarmHereService service) {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists bindings here too; a start carries the alarm id
            if (intent.hasExtra("aI")) {
                service.onStartCommand(intent, 0, ++startId);
                count++;
            }
        }
        idle();
        return count;
    }

    private static int startId = 0;

    /** The service has stopped itself with its last start id and left the foreground. */
    public static boolean stopped(AlarmHereService service) {
        return shadowOf(service).getStopSelfId() == startId && shadowOf(service).isForegroundStopped();
    }

    public static Alarm.AlarmBuilder alarm(String title, double lat, double lng, AlertType... types) {
        Alarm.AlarmBuilder builder = Alarm.newBuilder().setTitle(title).setVolume(200, DistanceUnit.M)
                .setAlertTypes(Arrays.asList(types));
        builder.getSoundBuilder().setName(title + " place").setSource(new Coordinate(lat, lng));
        builder.getAlertBuilder().setRingtone(BuiltInRingtone.BELLS.toRingtoneSource()).getVolumeBuilder().setVolume(5);
        return builder;
    }

    public static boolean activate(int alarmId) {
        return activator(app()).activate(Collections.singleton(alarms().getAlarm(alarmId)));
    }

    /** The activator of a screen (host) of an unsubscribed user; a failed check fails the test. */
    public static AlarmActivator activator(Context host) {
        return new AlarmActivator(new PermissionChecker(host), new MediaValidator(host), new ActiveAlarmTable(new AlarmsDbHelper(host)), new AlarmActivator.ActivationListener() {
            @Override public boolean hasTier(AlarmActivator.SubscriptionTier tier) { return false; }
            @Override public void onPermissionsRequired(Set<RequiredPermission> permissions, Set<Alarm> alarms) { throw new AssertionError(permissions); }
            @Override public void onSubscriptionRequired(AlarmActivator.SubscriptionTier tier, Set<Alarm> ignored, Set<Alarm> subscription) { throw new AssertionError(); }
            @Override public void onPremiumResult(boolean success) { }
            @Override public void onCorruptAlarms(Set<Alarm> ignore, Set<Alarm> corruptions) { throw new AssertionError(corruptions); }
        });
    }

    public static AlarmsTable alarms() {
        return new AlarmsTable(new AlarmsDbHelper(app()));
    }

    public static Alarm save(Alarm.AlarmBuilder builder) {
        AlarmsTable table = alarms();
        return table.getAlarm(table.insertAlarm(builder.build()));
    }

    public static ActiveAlarmTable active() {
        return new ActiveAlarmTable(new AlarmsDbHelper(app()));
    }

    /** A fix from the provider, 10 s after the last one (Robolectric drops fixes closer than the listener's interval). */
    public static void fix(String provider, double lat, double lng) {
        idleFor(Duration.ofSeconds(10));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** The views drawn over other apps (the alarming dialogs). */
    public static List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return new ArrayList<>(wm.getViews());
    }

    public static String overlayTitle() {
        List<View> views = overlays();
        return views.isEmpty() ? null : ((TextView) views.get(views.size() - 1).findViewById(R.id.alarmingTitle)).getText().toString();
    }

    /** Clicks a button of the dialog shown last (a WarningDialog's first button is R.id.rightButton). */
    public static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Swipes the shown alarming dialog's bar to the right (the primary action) or to the left. */
    public static void swipe(boolean right) {
        List<View> views = overlays();
        SeekBar bar = views.get(views.size() - 1).findViewById(R.id.swipableBar);
        bar.setProgress(right ? 100 : 0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleFor(Duration.ofSeconds(1));
    }

    /** A bound screen's ServiceListener that writes down each call. */
    public static class Recorder extends ServiceListener.Stub {
        public final List<String> calls = new ArrayList<>();

        @Override public void onAlarmRemoved(AlarmInfoList alarms) { calls.add("removed " + ids(alarms)); }
        @Override public void onLocationUpdate(Coordinates location, float bearing, boolean hasAlarms) { calls.add("location " + hasAlarms); }
        @Override public void onProgress(int alarmId, int alarmCount) { calls.add("stopped " + alarmId + " left " + alarmCount); }
        @Override public void onStarted() { calls.add("none left"); }
        @Override public void onAlarmUpdated(AlarmInfo alarm, int alarmCount) { calls.add("added " + alarm.getAlarmId() + " of " + alarmCount); }
        @Override public void onMessage(String status) { calls.add("gps " + status); }
        @Override public void onAlarmChanged(AlarmInfoList alarms) { calls.add("changed " + ids(alarms)); }

        private static List<Integer> ids(AlarmInfoList alarms) {
            List<Integer> ids = new ArrayList<>();
            for (AlarmInfo info : alarms.getItems()) {
                ids.add(info.getAlarmId());
            }
            return ids;
        }
    }

    public static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    public static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }
}
