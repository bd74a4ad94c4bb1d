/*
 * Tracks, for one alarm, how far the user is from the edge of its radius, and latches into an
 * alarming state once that distance reaches zero. updateLocation recomputes the distance only
 * after the owner clears locationKnown; otherwise the cached value stands. Sorting reads the
 * distance in meters through getConvertedDistance, and the UI shows it through formatDistance.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.enums.DistanceUnit;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.geo.GeoUtils;

import java.text.DecimalFormat;

public class AlarmDistance {

    private static final Logger log = new Logger(AlarmDistance.class);

    private final Alarm alarm;
    /**
     * Null until the first successful updateLocation; afterwards it is never negative, because it
     * is clamped at 0.
     */
    private Double distance;
    /**
     * Once set to true, nothing in this class resets it.
     */
    private boolean alarming = false;
    private boolean locationKnown = false;

    AlarmDistance(Alarm alarm) {
        this.alarm = alarm;
    }

    boolean isAlarming() {
        return alarming;
    }

    void checkRadius() {
        if ( isAlarming() )
            return;

        // Because distance is clamped at 0, this fires exactly when the user is on or inside the
        // radius.
        if ( hasDistance() && distance <= 0 ) {
            alarming = true;
            log.logCrash("Inside alarm radius...setting alarm to alarming state");
        }
    }

    void updateLocation(Location currentLocation) {
        // A cached distance is kept until setLocationKnown(false) is called.
        if ( locationKnown )
            return;

        // locationKnown stays false here, so a later call with a real location retries.
        if ( currentLocation == null ) {
            log.logPlain("Cannot calculate distance for current loc and alarm as there is no known last loc!");
            return;
        }

        // distanceBetween is given the radius unit, and the radius value is subtracted from it.
        // Example: the center is 1.3 km away with a 0.5 km radius, giving 0.8. At 0.2 km away the
        // result is -0.3, which is clamped to 0 and starts alarming.
        double distance = GeoUtils.distanceBetween(
                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                new LatLng(
                        alarm.getLocation().getCoordinate().getLatitude(),
                        alarm.getLocation().getCoordinate().getLongitude()),
                alarm.getRadius().getUnit()
        ) - alarm.getRadius().getValue();
        this.distance = distance < 0 ? 0 : distance;
        this.locationKnown = true;

        checkRadius();


    }

    public boolean hasDistance() {
        return distance != null;
    }

    public Alarm getAlarm() {
        return this.alarm;
    }

    public Double getDistance() {
        return distance;
    }

    public Double getConvertedDistance() {
        if ( distance == null )
            return null;

        return DistanceUnit.toMeters(distance, alarm.getRadius().getUnit());
    }

    public boolean isAlarmActive() {
        return this.alarming;
    }

    /**
     * The distance goes through GeoUtils.convertDistance, which may return a different unit. It is
     * then printed with at most one decimal and the unit label appended with no space: 12.34 gives
     * "12.3" and 2.0 gives "2".
     */
    public String formatDistance(Context context) {
        if ( distance == null )
            return "N/A";

        Distance distance = GeoUtils.convertDistance(this.distance, alarm.getRadius().getUnit());

        String units = distance.getUnit().getLabel(context);

        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(distance.getValue()) + units;
    }

    void setLocationKnown(boolean locationKnown) {
        this.locationKnown = locationKnown;
    }
}
