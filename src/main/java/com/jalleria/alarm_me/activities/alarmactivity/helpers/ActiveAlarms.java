/*
 * Keeps the in-memory set of alarms being watched, each wrapped in an AlarmDistance, and mirrors
 * the set into ActiveAlarmTable by alarm id. Callers store the latest user location with
 * setLocation, which marks every alarm's distance as stale, then call updateDistances to recompute
 * against that location. getSortedAlarms then orders the alarms nearest first. If a table write
 * throws, the error is only logged and the in-memory change still happens.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class ActiveAlarms {

    private static final Logger log = new Logger(ActiveAlarms.class);

    private final ActiveAlarmTable activeAlarmTable;

    /**
     * Insertion order is kept here; getAlarms hands out this same list.
     */
    private List<AlarmDistance> alarms = new LinkedList<AlarmDistance>();
    private Location lastLocation;

    ActiveAlarms(ActiveAlarmTable activeAlarmTable) {
        this.activeAlarmTable = activeAlarmTable;
    }

    /**
     * Duplicates are not rejected: adding the same alarm id twice gives two entries, and findAlarm
     * or hasAlarm only see the first.
     */
    AlarmDistance addAlarm(Alarm alarm) {
        log.logLine( "adding new alarm to handle:" + alarm.getAlarmId() );
        AlarmDistance ad = new AlarmDistance(alarm);
        alarms.add(ad);
        try {
            activeAlarmTable.addActiveAlarm(alarm.getAlarmId());
        } catch (Exception e) {
            log.logThrowable(e);
        }
        return ad;
    }

    boolean hasAlarm(int alarmId) {
        for (AlarmDistance ad : alarms) {
            if ( ad.getAlarm().getAlarmId() == alarmId )
                return true;
        }

        return false;
    }

    /**
     * Throws when the list is empty. A null lastLocation is not an error here: each AlarmDistance
     * logs and keeps its old distance.
     */
    void updateDistances() {
        if (!hasAlarms())
            throw new IllegalStateException("Trying to calc distance when there is no alarm!");

        // Only alarms whose locationKnown flag was cleared by setLocation actually recompute; the
        // rest keep their cached distance.
        for (AlarmDistance ad : alarms) {
            ad.updateLocation( lastLocation );
        }
    }

    /**
     * AlarmDistance does not override equals, so removal matches this exact object, not the alarm
     * id.
     */
    void removeAlarm(AlarmDistance alarm) {
        try {
            activeAlarmTable.removeActiveAlarm(alarm.getAlarm().getAlarmId());
        } catch (Exception e) {
            log.logThrowable(e);
        }
        this.alarms.remove( alarm );
    }

    List<AlarmDistance> getSortedAlarms() {
        // Sorts a copy so the live list keeps its insertion order.
        List<AlarmDistance> ordered = new ArrayList<AlarmDistance>(alarms);
        Collections.sort(ordered, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareDistances( (AlarmDistance) o1, (AlarmDistance) o2);
            }

            public int compareDistances(AlarmDistance lhs, AlarmDistance rhs) {
                if ( lhs == rhs ) return 0;

                if ( lhs == null )
                    return 1;
                if (rhs == null)
                    return -1;

                // Distances are compared in meters so alarms whose radii use different units sort
                // on one scale.
                Double lhsDist = lhs.getConvertedDistance();
                Double rhsDist = rhs.getConvertedDistance();

                // Unknown (null) distances sort last. Example: 500 m, null, 200 m becomes 200 m,
                // 500 m, null.
                if ( lhsDist == null && rhsDist == null )
                    return 0;

                if (lhsDist == null)
                    return 1;
                if (rhsDist == null)
                    return -1;

                if (lhsDist.equals(rhsDist))
                    return 0;

                if (lhsDist < rhsDist)
                    return -1;

                return 1;
            }
        });

        return ordered;
    }

    /**
     * Any new location, even an identical or null one, marks every cached distance stale so the
     * next updateDistances recomputes all of them.
     */
    void setLocation(Location userLoc) {
        this.lastLocation = userLoc;
        for (AlarmDistance ad : alarms) {
            ad.setLocationKnown(false);
        }
    }

    Alarm getAlarmById(int alarmId) {
        AlarmDistance ad = findAlarm(alarmId);
        if ( ad == null )
            return null;

        return ad.getAlarm();
    }

    AlarmDistance findAlarm(int alarmId) {
        for (AlarmDistance ad : alarms)
        {
            if ( ad.getAlarm().getAlarmId() == alarmId ) {
                return ad;
            }
        }

        return null;
    }

    void clearAlarms() {
        log.logInfo("removing all active alarms");
        try {
            // The table is cleared before the list, and the list is cleared even if the table call
            // throws.
            activeAlarmTable.clearActiveAlarms();
        } catch (Exception e) {
            log.logThrowable(e);
        }
        alarms.clear();
    }

    Location getLocation() {
        return this.lastLocation;
    }

    /**
     * Returns null until a location has been set.
     */
    LatLng getLatLng() {
        if ( lastLocation == null )
            return null;

        return GeoUtils.toLatLng(lastLocation);
    }

    boolean hasLocation() {
        return lastLocation != null;
    }

    int getAlarmCount() {
        return alarms.size();
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change this holder.
     */
    public List<AlarmDistance> getAlarms() {
        return alarms;
    }

    boolean hasAlarms() {
        return !alarms.isEmpty();
    }
}
