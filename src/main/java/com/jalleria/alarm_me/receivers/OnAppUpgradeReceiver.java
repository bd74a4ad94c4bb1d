/*
 * Runs when the app package is replaced: it records the new version code as an analytics event,
 * then re-registers every enabled alarm schedule with the system. Each step has its own try block,
 * so a failure in one is logged and the other still runs.
 */
package com.jalleria.alarm_me.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.util.Logger;

public class OnAppUpgradeReceiver extends BroadcastReceiver {

    private static final Logger logger = new Logger(OnAppUpgradeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        //verify we should handle this action
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) ||
                Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            logger.logCrash("App upgraded! Starting on update procedures");

        } else {
            logger.logThrowable(new IllegalStateException("Something trying to spoof the update! o.o"));
            return;
        }

        try {
            // The cast assumes the application context is an AlarmMeApplication; if it fails, the
            // exception is caught below and only the analytics event is lost.
            AlarmMeApplication application = ((AlarmMeApplication) context.getApplicationContext());
            int newVersion = application.getAppVersionCode();
            Answers.getInstance().logCustom(new CustomEvent("App upgrade")
                    .putCustomAttribute("to version", newVersion));
        } catch (Exception e) {
            logger.logThrowable(e);
        }

        try {
            AlarmsDbHelper dbHelper = new AlarmsDbHelper(context);
            //reset alarm schedules on app update
            new AlarmScheduler(new AlarmsTable(dbHelper)).scheduleAllActive();
        } catch (Exception e) {
            logger.logThrowable(e);
        }

        logger.logCrash("Finished app update procedures");
    }
}
