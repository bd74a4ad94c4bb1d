package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;

/**
 * A located item with a radius in kilometres and a map zoom level.
 */
public class RadiusLocation extends LocatedItem {

    private final double radius;

    private final int zoomLevel;

    public RadiusLocation(final LatLng latLng,
                          final double radius,
                          final MapAlarmMeView.CameraAnimation markerStyle,
                          final int zoomLevel) {

        super(latLng, markerStyle);

        this.radius = radius;
        this.zoomLevel = zoomLevel;

    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public double getRadius() {
        return radius;
    }

}
