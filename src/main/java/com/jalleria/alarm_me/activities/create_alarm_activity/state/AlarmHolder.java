/*
 * Serializable holder for a single Coordinate, which is read back through its getter.
 */
package com.jalleria.alarm_me.activities.create_alarm_activity.state;

import com.jalleria.alarm_me.model.Coordinate;

import java.io.Serializable;

public class AlarmHolder implements Serializable{

    private Coordinate alarm;

    public Coordinate getAlarm() {
        return alarm;
    }
}
