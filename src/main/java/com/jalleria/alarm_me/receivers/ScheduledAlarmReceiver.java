/*
 * Receives scheduled-alarm broadcasts and hands them to ScheduledAlarmSvc as a foreground service.
 */
package com.jalleria.alarm_me.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.jalleria.alarm_me.svc.ScheduledAlarmSvc;
import com.jalleria.alarm_me.util.Logger;

public class ScheduledAlarmReceiver extends BroadcastReceiver {

    private static final Logger logger = new Logger(ScheduledAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.logCrash("a scheduled alarm received!");
        //check we got a valid alarm procedure...
        if (!"com.jalleria.alarm_me.AS_AC_SCHDL_ALARM".equals(intent.getAction())) {
            return;
        }
        logger.logCrash("valid broadcast received for scheduled alarm");
        // All extras, including the alarm id and request code, are copied into the service intent.
        ContextCompat.startForegroundService(context, new Intent(context, ScheduledAlarmSvc.class).putExtras(intent));
    }
}
