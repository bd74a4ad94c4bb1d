/*
 * On device start-up, clears the active-alarm records and then re-registers all enabled alarm
 * schedules. Both steps use one database helper and fail independently.
 */
package com.jalleria.alarm_me.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.util.Logger;

public class PhoneStartUpReceiver extends BroadcastReceiver {

    private static final Logger logger = new Logger(PhoneStartUpReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.logCrash("Phone has been started...starting phone start up procedures");
        AlarmsDbHelper dbHelper = new AlarmsDbHelper(context);
        try {
            // Clearing runs before rescheduling; a failure is only logged, so schedules are still
            // restored.
            new ActiveAlarmTable(dbHelper).clearActiveAlarms();
        } catch (Exception e) {
            logger.logThrowable(e);
        }
        try {
            //reset alarm schedules as everything is reset after a device is powered off
            new AlarmScheduler(new AlarmsTable(dbHelper)).scheduleAllActive();
        } catch (Exception e) {
            logger.logThrowable(e);
        }

        logger.logCrash("Finished phone start up procedures");
    }
}
