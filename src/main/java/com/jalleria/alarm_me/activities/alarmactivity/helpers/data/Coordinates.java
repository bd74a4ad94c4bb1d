/*
 * Parcelable holder for a latitude and longitude pair, taken from a Maps LatLng and turned back
 * into one with toLatLng. The Parcel form is two doubles, latitude and then longitude, read back
 * in the same order.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * POJO class serving as a parcelable coordinates.
 */

public final class Coordinates implements Parcelable {
    private final double latitude;
    private final double longitude;

    /**
     * latLng must be non-null, because its fields are read directly.
     */
    public Coordinates(final LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    /**
     * The read order must match writeToParcel: latitude first, then longitude.
     */
    protected Coordinates(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LatLng toLatLng() {
        // A new LatLng is built on every call, so callers never share one instance.
        return new LatLng(latitude, longitude);
    }

    /**
     * Parcel looks up this public static CREATOR by name to rebuild Coordinates, including when
     * AlarmInfo reads its location with readParcelable.
     */
    public static final Creator<Coordinates> CREATOR = new Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(Parcel in) {
            return new Coordinates(in);
        }

        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };
}
