package com.jalleria.alarm_me;

import com.jalleria.alarm_me.ServiceListener;

/** Calls a bound screen makes on AlarmHereService. */
interface AhsInterface {
    void start();
    void setMode(int alarmId);
    void stop();
    void registerListener(ServiceListener listener);
    void unregisterListener(ServiceListener listener);
    void pause();
    void resume();
}
