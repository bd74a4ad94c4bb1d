/*
 * Geographic helpers. distanceBetween finds the great-circle distance between two LatLngs with the
 * haversine formula. toLatLng converts an Android Location, and null gives null. convertDistance
 * rescales a value into the most readable unit, staying within the metric family (KM, M) or the
 * imperial one (MI, YD, FT).
 */
package com.jalleria.alarm_me.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.enums.DistanceUnit;

public class GeoUtils {

    /**
     * Haversine distance between two points, in the given unit.
     *
     * @param initialLocation initial point
     * @param destination     destination point
     * @param unit            the unit of the returned distance
     * @return distance between the two points in the given unit (0 for an unknown unit)
     */
    public static double distanceBetween(final LatLng initialLocation, final LatLng destination, final DistanceUnit unit) {

        // The Earth's mean radius expressed in the requested unit; the result comes out in
        // whatever unit this radius uses. A null or unlisted unit gives 0, so the distance is 0.
        final double earthRadius = unit == DistanceUnit.KM ? 6371.0 :
                unit == DistanceUnit.M ? 6371000.0 :
                        unit == DistanceUnit.MI ? 3958.754641 :
                                unit == DistanceUnit.FT ? 20902231.640 :
                                        unit == DistanceUnit.YD ? 6967389.31 : 0;

        // Latitude and longitude differences are converted to radians for the trigonometric
        // functions.
        double dLat = toRadians(destination.latitude - initialLocation.latitude);
        double dLng = toRadians(destination.longitude - initialLocation.longitude);

        // Haversine term: the square of half the chord length between the points on a unit sphere.
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
                Math.cos(toRadians(initialLocation.latitude)) * Math.cos(toRadians(destination.latitude)) *
                        Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);

        // c is the central angle in radians. For two points one degree of latitude apart on the
        // same meridian, c is about 0.01745, and with KM the result is about 111.2 km.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));

        return c * earthRadius;

    }

    public static LatLng toLatLng(final Location location) {
        // A null location maps to null rather than throwing.
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Takes a value in the given unit and returns a Distance in the unit that keeps the number at
     * 1 or more where the family allows. Invalid input gives the value -9999.0 with a null unit.
     */
    public static Distance convertDistance(final double v, final DistanceUnit unit) {

        double distance = v;

        // Metric inputs go to the KM branch and imperial inputs to the MI branch. A null or
        // unlisted unit leaves outputUnit null, and a switch on a null enum throws
        // NullPointerException.
        DistanceUnit outputUnit = unit == DistanceUnit.M || unit == DistanceUnit.KM ? DistanceUnit.KM :
                (unit == DistanceUnit.YD || unit == DistanceUnit.FT || unit == DistanceUnit.MI) ? DistanceUnit.MI : null;

        switch (outputUnit) {

            case KM:

                // Kilometres stay as they are at 1 or more. Below that they become metres: 0.4 km
                // becomes 400 m.
                if (unit == DistanceUnit.KM && distance >= 1.0) {

                    outputUnit = DistanceUnit.KM;

                } else if (unit == DistanceUnit.KM && distance < 1.0) {

                    distance = distance * 1000; //To meters
                    outputUnit = DistanceUnit.M;

                } else if (unit == DistanceUnit.M) {

                    // Metres at 1000 or more become kilometres: 2500 m becomes 2.5 km, while 800 m
                    // stays 800 m.
                    if (distance * 0.001d >= 1.0) {

                        distance = distance * 0.001d; //To kilometers
                        outputUnit = DistanceUnit.KM;

                    } else {
                        outputUnit = DistanceUnit.M;
                    }

                } else {
                    distance = -9999.0;
                    outputUnit = null;
                }

                break;

            case MI:

                // Miles stay as they are at 1 or more; smaller values drop to yards, or to feet if
                // under one yard.
                if (unit == DistanceUnit.MI && distance >= 1.0) {

                    outputUnit = DistanceUnit.MI;

                } else if (unit == DistanceUnit.MI && distance < 1.0) {

                    // 0.5 mi becomes 880 yd. 0.0004 mi is about 0.7 yd, which is below 1, so it
                    // becomes about 2.1 ft.
                    if (distance * 1760 >= 1.0) {

                        distance = distance * 1760; //To yards
                        outputUnit = DistanceUnit.YD;

                    } else {
                        distance = distance * 5280; //To feet
                        outputUnit = DistanceUnit.FT;
                    }

                } else if (unit == DistanceUnit.FT) {

                    // Feet are raised to miles when they reach a mile: 6000 ft becomes about 1.136
                    // mi. Otherwise they go to yards at 3 ft or more: 30 ft becomes about 10 yd. 2
                    // ft stays in feet.
                    if (distance * 0.000189394 >= 1.0) {

                        distance = distance * 0.000189394;
                        outputUnit = DistanceUnit.MI;

                    } else if (distance * 0.333333 >= 1.0) {

                        //See if we should switch to something bigger
                        distance = distance * 0.333333;
                        outputUnit = DistanceUnit.YD;

                    } else {
                        //Leave in ft
                        outputUnit = DistanceUnit.FT;
                    }

                } else if (unit == DistanceUnit.YD) {

                    // Yards become miles from 1760 yd on: 2000 yd becomes about 1.136 mi. Values
                    // from 1 yd up stay in yards, and 0.5 yd becomes 1.5 ft.
                    if (distance * 0.000568182 >= 1.0) {

                        distance = distance * 0.000568182;
                        outputUnit = DistanceUnit.MI;

                    } else if (distance >= 1.0) {

                        outputUnit = DistanceUnit.YD;

                    } else {
                        //Go down to ft
                        distance = distance * 3.0;
                        outputUnit = DistanceUnit.FT;
                    }

                } else {
                    distance = -9999.0;
                    outputUnit = null;
                }

                break;

            default:
                distance = -9999.0; //Send back invalid
                outputUnit = null;
                break;

        }

        // The possibly rescaled value and its unit are wrapped in a new Distance.
        return Distance.newBuilder().setValue(distance).setUnit(outputUnit).build();

    }

    //Converters
    private static double toRadians(final double degrees) {
        // Multiplies degrees by pi/180: 180 degrees gives pi.
        return degrees * (Math.PI / 180);
    }

}
