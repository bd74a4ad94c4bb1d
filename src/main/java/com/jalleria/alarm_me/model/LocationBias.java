package com.jalleria.alarm_me.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * The last location known to the app and where it came from, kept in the app's preferences; place
 * searches are biased towards it and the map starts there. Load it before reading it.
 */
public class LocationBias {
    private static final String PREFERENCES = "location_bias";
    private static final String TYPE = "type";
    private static final String LAT = "lat";
    private static final String LNG = "lng";

    /**
     * Static, so every caller shares one last location. It stays null, 0 and 0 until it is loaded
     * or saved.
     */
    private static BiasType lastType;
    private static double lastLat;
    private static double lastLng;

    public static void loadLastLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String type = preferences.getString(TYPE, null);
        // valueOf throws for a stored name that no constant has, so renaming a BiasType stops
        // stored values from loading.
        lastType = type == null ? null : BiasType.valueOf(type);
        // Stored as long bits because SharedPreferences has no double type. A missing key gives
        // bits 0, which reads as 0.0.
        lastLat = Double.longBitsToDouble(preferences.getLong(LAT, 0));
        lastLng = Double.longBitsToDouble(preferences.getLong(LNG, 0));
    }

    public static void saveLocation(Context context, LatLng latLng, BiasType type) {
        // apply() writes in the background. The fields below are set at once, so reads right after
        // see the new location.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(TYPE, type.name())
                .putLong(LAT, Double.doubleToLongBits(latLng.latitude))
                .putLong(LNG, Double.doubleToLongBits(latLng.longitude))
                .apply();
        // The type must not be null, since type.name() above would already have thrown.
        lastType = type;
        lastLat = latLng.latitude;
        lastLng = latLng.longitude;
    }

    /**
     * Null while no location has been saved.
     */
    public static BiasType getLastType() {
        return lastType;
    }

    public static double getLastLat() {
        return lastLat;
    }

    public static double getLastLng() {
        return lastLng;
    }

    public static LatLng getLastLatLng() {
        return new LatLng(lastLat, lastLng);
    }

    public enum BiasType {
        /**
         * The centre of the user's country.
         */
        GUESS,
        /**
         * A point the user tapped on the map.
         */
        CLICK,
        /**
         * A fix from the location service.
         */
        LOCATION_SERVICE
    }
}
