/*
 * Extends the coordinate holder with a name string, which is exposed only through a getter.
 */
package com.jalleria.alarm_me.activities.create_alarm_activity.state;

public class NamedAlarmHolder extends AlarmHolder {

    private String name;

    public String getName() {
        return name;
    }
}
