package com.jalleria.alarm_me.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.svc.AlarmScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Bindings and input the screen tests share. */
public final class Screens {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AlarmsDbHelper db() {
        return new AlarmsDbHelper(app());
    }

    /** Binds the billing stand-in and one alarm service, which is returned; grants what activation needs. */
    public static AlarmHereService bindServices() {
        Application app = app();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BillingService.class),
                new ComponentName(app, BillingService.class), Robolectric.buildService(BillingService.class).create().get().onBind(null));
        AlarmHereService service = Robolectric.buildService(AlarmHereService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AlarmHereService.class),
                new ComponentName(app, AlarmHereService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        return service;
    }

    /** A template alarm with this title at this place, stored through the app's AlarmsTable. */
    public static Alarm save(String title, double lat, double lng) {
        return save(template(title, lat, lng));
    }

    public static Alarm.AlarmBuilder template(String title, double lat, double lng) {
        Alarm.AlarmBuilder builder = Alarm.newBuilder().applyTemplate(new AlarmsTable(db()), new UserPreferenceTable(db())).setTitle(title);
        builder.getSoundBuilder().setName(title + " St").setSource(new Coordinate(lat, lng));
        return builder;
    }

    /** Stores the alarm and arms its schedule, as AlarmSaveController does. */
    public static Alarm save(Alarm.AlarmBuilder builder) {
        AlarmsTable table = new AlarmsTable(db());
        Alarm alarm = builder.build();
        int id = table.insertAlarm(alarm);
        if (alarm.getRepeat() != null) new AlarmScheduler(table).scheduleAlarm(id, alarm.getRepeat());
        return table.getAlarm(id);
    }

    public static Alarm stored(String title) {
        for (Alarm alarm : new AlarmsTable(db()).getAllAlarms()) {
            if (title.equals(alarm.getTitle())) return alarm;
        }
        return null;
    }

    public static boolean active(int id) {
        return new ActiveAlarmTable(db()).isActive(id);
    }

    /** Hands the next AlarmHereService start to the bound service, as the platform would. */
    public static boolean deliverStart(AlarmHereService service) {
        Intent start;
        while ((start = shadowOf(app()).getNextStartedService()) != null) {
            if (start.getComponent().getClassName().equals(AlarmHereService.class.getName())) {
                service.onStartCommand(start, 0, 1);
                idle();
                return true;
            }
        }
        return false;
    }

    private static ActivityController<?> screen;

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent == null ? new Intent(app(), type) : intent.setClass(app(), type));
        screen = controller.setup();
        idle();
        return controller.get();
    }

    public static ActivityController<?> screenController() {
        return screen;
    }

    /** The screen started last leaves for the screen it started and comes back with its result. */
    public static void comeBack(Intent request, int resultCode, Intent data) {
        screen.pause().stop();
        shadowOf(screen.get()).receiveResult(request, resultCode, data);
        screen.restart().resume();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Clicks the view with this id in the dialog shown last. */
    public static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A tap on the map of the screen's MapAlarmMeView at this place. */
    public static void tapMap(AppCompatActivity activity, LatLng at) {
        MapAlarmMeView mapView = activity.findViewById(R.id.alarmMeMapView);
        View surface = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        Point p = mapView.getMap().getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** Types into the screen's search bar and picks the first result. */
    public static void searchAndPick(Activity activity, String text) {
        EditText entry = activity.findViewById(R.id.searchEntryText);
        entry.requestFocus();
        entry.setText(text);
        idle();
        ((ViewGroup) activity.findViewById(R.id.searchResultContainer)).getChildAt(0).performClick();
        idle();
    }

    /** The system ringtone picker is there, and media plays. */
    public static void ringtonePicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "android";
        picker.activityInfo.name = "RingtonePicker";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), picker);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(3000, 0); }
        });
    }

    /** A sound file on the device, as a music pick names it. */
    public static Uri chime() throws IOException {
        File file = File.createTempFile("chime", ".ogg");
        file.deleteOnExit();
        return Uri.parse(file.getPath());
    }

    /** Picks this ringtone in the system picker the music panel opens from the screen started last. */
    public static void pickRingtone(Activity activity, int panelId, Uri ringtone) {
        activity.findViewById(panelId).findViewById(R.id.musicChooserLayout).performClick();
        idle();
        comeBack(nextStarted(activity), Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
    }

    /** Whether a view of the screen shows this text (banners of its message host included). */
    public static boolean showing(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
