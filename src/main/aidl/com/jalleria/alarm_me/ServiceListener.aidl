package com.jalleria.alarm_me;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;

/** Calls AlarmHereService makes on the screen that registered it. */
interface ServiceListener {
    void onAlarmRemoved(in AlarmInfoList alarms);
    void onLocationUpdate(in Coordinates location, float bearing, boolean hasAlarms);
    void onProgress(int alarmId, int alarmCount);
    void onStarted();
    void onAlarmUpdated(in AlarmInfo alarm, int alarmCount);
    void onMessage(String status);
    void onAlarmChanged(in AlarmInfoList alarms);
}
