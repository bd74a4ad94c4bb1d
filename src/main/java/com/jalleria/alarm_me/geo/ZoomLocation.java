/*
 * A map position paired with a bearing; the base class's camera animation is always null for these
 * items.
 */
package com.jalleria.alarm_me.geo;

import com.google.android.gms.maps.model.LatLng;

public class ZoomLocation extends LocatedItem {

    private final float bearing;

    public ZoomLocation(final LatLng latLng, final float bearing) {

        // Zoom-only locations carry no camera animation.
        super(latLng, null);

        this.bearing = bearing;

    }

    public float getBearing() {
        return bearing;
    }

}
