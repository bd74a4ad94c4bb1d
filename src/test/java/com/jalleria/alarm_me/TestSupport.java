package com.jalleria.alarm_me;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.PlacesTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.SavedPlace;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;
import com.jalleria.alarm_me.svc.AlarmScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Shared set-up for the tests: device state, bindings, alarms and places, fixes, screens and the input to them. */
public final class TestSupport {
    /**
     * Degrees of the test location used by the tests.
     */
    public static final double LAT = 49.28, LNG = -123.12;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AlarmsDbHelper db() {
        return new AlarmsDbHelper(app());
    }

    /** Runs what the main looper has due now, without moving the clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        // Moves the looper clock on by the duration and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper 2 s on, as the screen tests do after each step. */
    public static void settle() {
        idleFor(Duration.ofSeconds(2));
    }

    /** Location and storage granted and drawing over other apps allowed: what activating an alarm checks. */
    public static void grantAlarmPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Lets AlarmingDialog windows be added.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Location and overlay granted, GPS and network present and on, high-accuracy mode. */
    public static void deviceReady() {
        Application app = app();
        grantAlarmPermissions();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // 600000 ms is 10 minutes, so a ringtone keeps playing through a test.
        mediaPlaysFor(600000);
    }

    /**
     * Static, so it holds the player made last, even one from an earlier test in the same run.
     */
    private static ShadowMediaPlayer player;

    /** Every media file plays for this many milliseconds; the player made last is the one ringtoneVolume reads. */
    public static void mediaPlaysFor(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // A preparation delay of 0 makes prepare finish at once.
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(durationMs, 0); }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) { player = shadow; }
        });
    }

    /** The volume of the media player made last, 0 to 1. */
    public static float ringtoneVolume() {
        // Reads only the left channel.
        return player.getLeftVolume();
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

    /** Binds the billing stand-in and one alarm service, which is returned; grants what activation needs. */
    public static AlarmHereService bindServices() {
        bindBilling();
        AlarmHereService service = bindAlarmService();
        grantAlarmPermissions();
        return service;
    }

    private static void bind(Class<?> service, android.os.IBinder binder) {
        // as on a device, letting go of a binding is not a lost connection
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bind intent for this component gets this binder back.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), service),
                new ComponentName(app(), service), binder);
    }

    /** Hands every start that AlarmActivator made to the service, as the system would. */
    public static int deliverStarts(AlarmHereService service) {
        int count = 0;
        Intent intent;
        // Each started intent is taken once; the loop drains them all.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists bindings here too; a start carries the alarm id
            if (intent.hasExtra("aI")) {
                // Start ids count up from 1 across the whole run; stopped() compares against the
                // last one given.
                service.onStartCommand(intent, 0, ++startId);
                count++;
            }
        }
        // Runs what onStartCommand posted.
        idle();
        return count;
    }

    private static int startId = 0;

    /** The service has stopped itself with its last start id and left the foreground. */
    public static boolean stopped(AlarmHereService service) {
        // True only for the latest id: stopping with an older one means a later start is still
        // pending.
        return shadowOf(service).getStopSelfId() == startId && shadowOf(service).isForegroundStopped();
    }

    public static Alarm.AlarmBuilder alarm(String title, double lat, double lng, AlertType... types) {
        // Fixed defaults: a 200 m radius, the BELLS ringtone at volume 5, and the given alert
        // types.
        Alarm.AlarmBuilder builder = Alarm.newBuilder().setTitle(title).setRadius(200, DistanceUnit.M)
                .setAlertTypes(Arrays.asList(types));
        builder.getLocationBuilder().setName(title + " place").setCoordinate(new Coordinate(lat, lng));
        builder.getAlertBuilder().setRingtone(BuiltInRingtone.BELLS.toRingtoneSource()).getVolumeBuilder().setVolume(5);
        return builder;
    }

    public static Alarm.AlarmBuilder template(String title, double lat, double lng) {
        // The title is set after the template, so the template cannot overwrite it.
        Alarm.AlarmBuilder builder = Alarm.newBuilder().applyTemplate(alarms(), new UserPreferenceTable(db())).setTitle(title);
        builder.getLocationBuilder().setName(title + " St").setCoordinate(new Coordinate(lat, lng));
        return builder;
    }

    /** A template alarm with this title at this place, stored through the app's AlarmsTable. */
    public static Alarm save(String title, double lat, double lng) {
        return save(template(title, lat, lng));
    }

    /** Stores the alarm and arms its schedule, as AlarmSaveController does. */
    public static Alarm save(Alarm.AlarmBuilder builder) {
        AlarmsTable table = alarms();
        Alarm alarm = builder.build();
        int id = table.insertAlarm(alarm);
        // A schedule is armed only when the alarm has one, and with the id the insert returned.
        if (alarm.getSchedule() != null) new AlarmScheduler(table).scheduleAlarm(id, alarm.getSchedule());
        // Re-read from the table, so the result carries its stored id.
        return table.getAlarm(id);
    }

    public static Alarm stored(String title) {
        for (Alarm alarm : alarms().getAllAlarms()) {
            // The first alarm with this title wins; null means none.
            if (title.equals(alarm.getTitle())) return alarm;
        }
        return null;
    }

    public static boolean activate(int alarmId) {
        return activator(app()).activate(Collections.singleton(alarms().getAlarm(alarmId)));
    }

    /** The activator of a screen (host) of an unsubscribed user; a failed check fails the test. */
    public static AlarmActivator activator(Context host) {
        return new AlarmActivator(new PermissionChecker(host), new MediaValidator(host), new ActiveAlarmTable(new AlarmsDbHelper(host)), new AlarmActivator.ActivationListener() {
            // No tier is held, so activation runs as for an unsubscribed user.
            @Override public boolean hasTier(AlarmActivator.SubscriptionTier tier) { return false; }
            // An unexpected callback throws and fails the test.
            @Override public void onPermissionsRequired(Set<RequiredPermission> permissions, Set<Alarm> alarms) { throw new AssertionError(permissions); }
            @Override public void onSubscriptionRequired(AlarmActivator.SubscriptionTier tier, Set<Alarm> ignored, Set<Alarm> subscription) { throw new AssertionError(); }
            @Override public void onPremiumResult(boolean success) { }
            @Override public void onCorruptAlarms(Set<Alarm> ignore, Set<Alarm> corruptions) { throw new AssertionError(corruptions); }
        });
    }

    public static AlarmsTable alarms() {
        return new AlarmsTable(db());
    }

    public static ActiveAlarmTable active() {
        return new ActiveAlarmTable(db());
    }

    /** A place in the search history, stored as a search pick stores it. */
    public static void savePlace(String placeId, String name, double lat, double lng) {
        PlacesTable.insertPlace(new SavedPlace.SavedPlaceBuilder().setPlaceId(placeId).setDescription(name)
                .setLocation(new Coordinate(lat, lng)).withDefaults().build(), db());
    }

    /** A fix from the provider, 10 s after the last one (Robolectric drops fixes closer than the listener's interval). */
    public static void fix(String provider, double lat, double lng) {
        idleFor(Duration.ofSeconds(10));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both times are read after the clock moved, so they fit the advanced clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** The views drawn over other apps (the alarming dialogs). */
    public static List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        // A copy, so later windows do not change the returned list.
        return new ArrayList<>(wm.getViews());
    }

    public static String overlayTitle() {
        List<View> views = overlays();
        // The view added last is the dialog shown last; null when none is shown.
        return views.isEmpty() ? null : ((TextView) views.get(views.size() - 1).findViewById(R.id.alarmingTitle)).getText().toString();
    }

    /** Clicks a button of the dialog shown last (a WarningDialog's first button is R.id.rightButton). */
    public static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Clicks the view with this id in the dialog shown last, then lets the screen settle. */
    public static void clickInDialog(int id) {
        clickDialog(id);
        settle();
    }

    /** Swipes the shown alarming dialog's bar to the right (the primary action) or to the left. */
    public static void swipe(boolean right) {
        List<View> views = overlays();
        SeekBar bar = views.get(views.size() - 1).findViewById(R.id.swipableBar);
        // A SeekBar's default max is 100, so 100 is fully right and 0 fully left.
        bar.setProgress(right ? 100 : 0);
        // The release is sent by hand, as a finger lifting off the bar would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // One second lets the bar's posted actions run.
        idleFor(Duration.ofSeconds(1));
    }

    /** A bound screen's ServiceListener that writes down each call. */
    public static class Recorder extends ServiceListener.Stub {
        /**
         * Each entry uses the test's own wording, so tests compare the list as text.
         */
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

    /**
     * Only the screen started last is kept, and comeBack acts on it.
     */
    private static ActivityController<?> screen;

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A given intent is changed in place to target type.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent == null ? new Intent(app(), type) : intent.setClass(app(), type));
        screen = controller.setup();
        settle();
        return controller.get();
    }

    public static ActivityController<?> screenController() {
        return screen;
    }

    /** The screen started last leaves for the screen it started and comes back with its result. */
    public static void comeBack(Intent request, int resultCode, Intent data) {
        // The result arrives while the screen is stopped, before it restarts, as onActivityResult
        // comes before onResume.
        screen.pause().stop();
        shadowOf(screen.get()).receiveResult(request, resultCode, data);
        screen.restart().resume();
        settle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A tap on the map of the screen's MapAlarmMeView at this place. */
    public static void tapMap(AppCompatActivity activity, LatLng at) {
        MapAlarmMeView mapView = activity.findViewById(R.id.alarmMeMapView);
        tapMap(activity, mapView.getMap(), at);
        settle();
    }

    /** A tap at this place on the map the activity's map fragment shows. */
    public static void tapMap(AppCompatActivity activity, GoogleMap map, LatLng at) {
        View surface = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Turns the place into the pixel point the map's projection puts it at.
        Point p = map.getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // A down and an up 10 ms apart at one point make a tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** Types into the screen's search bar and picks the first result. */
    public static void searchAndPick(Activity activity, String text) {
        EditText entry = activity.findViewById(R.id.searchEntryText);
        entry.requestFocus();
        entry.setText(text);
        // Lets the search results arrive before the first one is clicked.
        settle();
        ((ViewGroup) activity.findViewById(R.id.searchResultContainer)).getChildAt(0).performClick();
        settle();
    }

    /** The system ringtone picker is there, and media plays. */
    public static void ringtonePicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "android";
        picker.activityInfo.name = "RingtonePicker";
        // Makes the picker intent resolve to an activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), picker);
        // 3000 ms plays.
        mediaPlaysFor(3000);
    }

    /** A sound file on the device, as a music pick names it. */
    public static Uri chime() throws IOException {
        File file = File.createTempFile("chime", ".ogg");
        // The empty file exists until the JVM exits; the Uri is its bare path, with no scheme.
        file.deleteOnExit();
        return Uri.parse(file.getPath());
    }

    /** Picks this ringtone in the system picker the music panel opens from the screen started last. */
    public static void pickRingtone(Activity activity, int panelId, Uri ringtone) {
        activity.findViewById(panelId).findViewById(R.id.musicChooserLayout).performClick();
        settle();
        // The intent the panel started is the request the result answers.
        comeBack(nextStarted(activity), Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
    }

    /** Whether a view of the screen shows this text (banners of its message host included). */
    public static boolean showing(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Only shown TextViews whose whole text matches count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
