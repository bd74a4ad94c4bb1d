// Stand-in for Google Play services' Gap: a blank stretch of a stroke pattern, in pixels.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
