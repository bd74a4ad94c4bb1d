/*
 * Immutable base holding a map position and a camera animation that may be null. RadiusLocation
 * and ZoomLocation extend it, and AlarmLocation extends RadiusLocation.
 */
package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;

/**
 * A base for map items: a position plus an optional camera animation.
 */
public abstract class LocatedItem {

    private final LatLng latLng;

    private final MapAlarmMeView.CameraAnimation cameraAnimation;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    LocatedItem(final LatLng latLng, final MapAlarmMeView.CameraAnimation cameraAnimation) {

        this.latLng = latLng;
        this.cameraAnimation = cameraAnimation;

    }

    public LatLng getLatLng() {
        return latLng;
    }

    public MapAlarmMeView.CameraAnimation getCameraAnimation() {
        return cameraAnimation;
    }
}
