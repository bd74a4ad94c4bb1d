package com.jalleria.alarm_me.permission.empty;

import com.jalleria.alarm_me.model.alarm.Alarm;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings an alarm still waits for before it can be used. No alarm waits for any, so the set is
 * always empty.
 */
public class EmptyPermissionProvider {

    public Set<Object> getPermissions(Alarm alarm) {
        // A new set on every call, so a caller may add to it without changing later results.
        return new HashSet<>();
    }
}
