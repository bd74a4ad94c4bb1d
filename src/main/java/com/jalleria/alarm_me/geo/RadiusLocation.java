package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;

/**
 * A located item with a radius in kilometres and the padding, in pixels, of the camera bounds
 * around it.
 */
public class RadiusLocation extends LocatedItem {

    private final double radius;

    private final int boundsPaddingPx;

    public RadiusLocation(final LatLng latLng,
                          final double radius,
                          final MapAlarmMeView.CameraAnimation cameraAnimation,
                          final int boundsPaddingPx) {

        super(latLng, cameraAnimation);

        this.radius = radius;
        this.boundsPaddingPx = boundsPaddingPx;

    }

    public int getBoundsPaddingPx() {
        return boundsPaddingPx;
    }

    public double getRadius() {
        return radius;
    }

}
