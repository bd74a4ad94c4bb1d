// Stand-in for Google Play services' UiSettings. Gestures (here: dragging the map) can be switched
// off; the plain map view draws no zoom controls, compass, location button or toolbar, so those
// switches have nothing to show or hide.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
