package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;

public class ZoomLocation extends LocatedItem {

    private final float zoom;

    public ZoomLocation(final LatLng latLng, final float zoom) {

        // Zoom-only locations carry no camera animation.
        super(latLng, null);

        this.zoom = zoom;

    }

    public float getZoom() {
        return zoom;
    }

}
