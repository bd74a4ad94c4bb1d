// Stand-in for Google Play services' CircleOptions: what GoogleMap.addCircle draws.
package com.google.android.gms.maps.model;

import java.util.List;

public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10f;
    int strokeColor = 0xff000000;
    List<PatternItem> strokePattern;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokePattern(List<PatternItem> pattern) {
        strokePattern = pattern;
        return this;
    }
}
