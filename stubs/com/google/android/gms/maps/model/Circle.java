// Stand-in for Google Play services' Circle: a circle kept in its map's list until remove(); a tap
// inside a clickable circle reaches the map's OnCircleClickListener.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final String id;
    private final List<Circle> map;
    private final CircleOptions options;
    private LatLng center;
    private double radius;
    private boolean clickable;

    public Circle(String id, CircleOptions options, List<Circle> map) {
        this.id = id;
        this.options = options;
        this.map = map;
        center = options.center;
        radius = options.radius;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
