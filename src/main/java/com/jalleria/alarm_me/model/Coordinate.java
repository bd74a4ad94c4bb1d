/*
 * Holds an immutable latitude/longitude pair. It converts to and from the maps LatLng type and can
 * be stored with Java serialization.
 */
package com.jalleria.alarm_me.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Locale;

/**
 * A point on the map in degrees.
 */
public class Coordinate implements Serializable {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Coordinate(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * For example "49.20235, -118.85010".
     */
    public String formatCoordinates() {
        // Locale.US keeps a dot as the decimal mark in every locale, so the comma only ever
        // separates the two numbers.
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
