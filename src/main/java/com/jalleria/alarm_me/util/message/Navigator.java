/*
 * Static helpers that start the app's screens, system settings and a stop-alarm broadcast. Each
 * opener of an app screen builds an explicit Intent, attaches any alarm data under a fixed extra
 * key, starts it from the given Activity or Context, and then applies a slide or fade transition.
 * The fade is applied only when the caller is an Activity, and plain Context callers get
 * FLAG_ACTIVITY_NEW_TASK in openEditAlarmFromContext and openMaxActiveAlarms. The battery
 * optimization helpers first check that the settings intent exists and resolves before using it.
 */
package com.jalleria.alarm_me.util.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.AlarmListActivity;
import com.jalleria.alarm_me.activities.MaximumActiveAlarmActivity;
import com.jalleria.alarm_me.activities.SettingsActivity;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.activities.create_alarm_activity.CreateAlarmActivity;
import com.jalleria.alarm_me.activities.subscription.SubscriptionActivity;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.debug.DebugToaster;

import java.util.ArrayList;
import java.util.Set;

import static com.jalleria.alarm_me.activities.alarmactivity.notifications.ActiveAlarmNotifier.ALARM_ID_EXTRA;
import static com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmAction.STOP_ALARM;

/**
 * Assists navigating to different activities
 */
public class Navigator {
    private static final Logger log = new Logger(Navigator.class);

    /**
     * @param intent     The intent to be checked
     * @param appManager - The application's package manager
     * @return true if the provided intent can be launched,otherwise false
     */
    public static boolean isIntentResolvable(Intent intent, PackageManager appManager) {
        // Null input is logged as an IllegalArgumentException but not thrown; the method answers
        // false instead.
        if (intent == null || appManager == null) {
            log.logThrowable(new IllegalArgumentException("Cannot handle intent checking because the value passed is null"));
            return false;
        }

        // resolveActivity returns null when no installed activity can handle the intent.
        return (intent.resolveActivity(appManager) != null);
    }

    private static void overrideSlideTransition(Activity launcher) {
        launcher.overridePendingTransition(R.animator.slide_out, R.animator.slide_up);
    }

    public static void openAlarmList(Activity launcher) {
        Intent intent = new Intent(launcher, AlarmListActivity.class);
        launcher.startActivity(intent);
        overrideSlideTransition(launcher);
    }

    public static void openCreateAlarm(Activity launcher) {
        openCreateAlarmFor(launcher, null);
    }

    public static void openCreateAlarmFor(Activity launcher, Alarm alarm) {
        Intent intent = new Intent(launcher, CreateAlarmActivity.class);
        // With a null alarm no extra is added, which is what openCreateAlarm relies on.
        if (alarm != null) {
            intent.putExtra("LASVEABTCF", alarm);
        }
        launcher.startActivity(intent);
        overrideFadeTransition(launcher);
    }

    public static void openEditAlarm(Activity launcher, Alarm alarm) {
        launcher.startActivity(
                new Intent(launcher , AlarmEditActivity.class)
                        .setAction("EDIT_ACTIVE_ALARM")
                        .putExtra("ALARM_PASSED_TO_EDIT12312r4" , alarm)
        );
        overrideFadeTransition(launcher);
    }

    public static void openEditAlarmFromContext(Context ctx, Alarm alarm) {
        Intent intent = new Intent(ctx, AlarmEditActivity.class);
        intent.setAction("ACBA1232");
        intent.putExtra("AEAAO", alarm);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // isn't an Activity, such as a service or receiver.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
        overrideFadeTransition(ctx);
    }

    public static void openMaxActiveAlarms(Context launcher, Set<Alarm> activeAlarms){
        log.logLine("Starting max active alarm reached activity");
        // Copied into an ArrayList, which putExtra accepts as a Serializable; the declared Set
        // type alone matches no putExtra overload.
        Intent maxAlarmIntent = new Intent(launcher , MaximumActiveAlarmActivity.class)
                .putExtra("MAAAPAE" , new ArrayList<>(activeAlarms));

        // Only an Activity can start for a result, here with request code 981; any other context
        // starts the screen in a new task with no result.
        if(launcher instanceof Activity){
            ((Activity)launcher).startActivityForResult(maxAlarmIntent, 981);
        }else{
            launcher.startActivity(maxAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        overrideFadeTransition(launcher);
    }

    public static void openSubscription(Context launcher){
        launcher.startActivity(
                new Intent(launcher ,SubscriptionActivity.class)
        );
        overrideFadeTransition(launcher);
    }

    private static void overrideFadeTransition(Context activityCtx) {
        // overridePendingTransition exists only on Activity, so a plain Context keeps the default
        // animation.
        if (activityCtx instanceof Activity) {
            ((Activity) activityCtx).overridePendingTransition(R.animator.fadein, R.animator.fadeout);
        }
    }

    private static Intent batteryOptimizationIntent(){
        // The ignore-battery-optimization settings action was added in API 23 (M); on older
        // devices null is returned, and callers treat that as unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        return null;
    }

    /**
     * Conditionally determines if this device supports ignoring battery optimization
     *
     * @param ctx context whose package manager resolves the settings intent
     * @return true if this device supports ignoring battery optimization, otherwise false
     */
    public static boolean isBatteryOptimizationIgnorable(Context ctx) {
        Intent batteryIntent = batteryOptimizationIntent();
        return (batteryIntent != null && isIntentResolvable(batteryIntent, ctx.getPackageManager()));
    }


    public static void openBatteryOptimizationSettings(Context caller) {
        DebugToaster.showDebugToast(caller, "Directing...");
        Intent intent = batteryOptimizationIntent();
        // When the intent is null or unresolvable nothing is started, so the call does nothing
        // beyond the debug toast.
        if (intent != null && isIntentResolvable(intent, caller.getPackageManager())) {
            log.logCrash("Launching battery optimization intent...");
            caller.startActivity(intent);
        }
    }

    public static void openSettings(Activity caller) {
        Intent settingsIntent = new Intent(caller, SettingsActivity.class);
        caller.startActivity(settingsIntent);
        overrideFadeTransition(caller);
    }


    public static void sendStopAlarm(Context caller , int alarmId) {
        // The stop request goes out as a broadcast carrying the alarm id, not as an activity
        // start, so whichever receiver handles the STOP_ALARM action acts on it.
        caller.sendBroadcast(new Intent(STOP_ALARM.getAction()).putExtra(ALARM_ID_EXTRA, alarmId));
    }
}
