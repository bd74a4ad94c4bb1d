// Stand-in for Google Play services' Projection: Web Mercator between LatLng and the map view's
// pixels. The world is 256 * 2^zoom pixels wide and the camera target sits at the centre of the
// view less the map padding, as on the real map.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE_SIZE = 256;

    private final double scale;
    private final double targetX;
    private final double targetY;
    private final double screenX;
    private final double screenY;

    Projection(CameraPosition camera, int width, int height, int left, int top, int right, int bottom) {
        scale = TILE_SIZE * Math.pow(2, camera.zoom);
        targetX = worldX(camera.target.longitude);
        targetY = worldY(camera.target.latitude);
        screenX = left + (width - left - right) / 2.0;
        screenY = top + (height - top - bottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(screenX + (worldX(location.longitude) - targetX) * scale),
                (int) Math.round(screenY + (worldY(location.latitude) - targetY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(targetY + (point.y - screenY) / scale),
                longitude(targetX + (point.x - screenX) / scale));
    }

    /**
     * World coordinates run from 0 to 1: x west to east, y north to south.
     */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
