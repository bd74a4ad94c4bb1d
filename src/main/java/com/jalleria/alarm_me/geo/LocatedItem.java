package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;

/**
 * A base for map items: a position plus an optional marker style.
 */
public abstract class LocatedItem {

    private final LatLng latLng;

    private final MapAlarmMeView.CameraAnimation markerStyle;

    /**
     * The package-private constructor limits subclasses to this package.
     */
    LocatedItem(final LatLng latLng, final MapAlarmMeView.CameraAnimation markerStyle) {

        this.latLng = latLng;
        this.markerStyle = markerStyle;

    }

    public LatLng getLatLng() {
        return latLng;
    }

    public MapAlarmMeView.CameraAnimation getMarkerStyle() {
        return markerStyle;
    }
}
