package com.jalleria.alarm_me.model.map;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

public class MapOverlays {

	private Marker marker = null;
	private Circle circle = null;

	public MapOverlays(Marker marker, Circle circle) {
		this.marker = marker;
		this.circle = circle;
	}

	public Circle getCircle() {
		return this.circle;
	}

	public Marker getMarker() {
		return this.marker;
	}

	/**
	 * Calls remove() on both overlays before dropping them; a second call throws a NullPointerException
	 * because both fields are then null.
	 */
	public void release() {
		this.circle.remove();
		this.marker.remove();
		this.circle = null;
		this.marker = null;
	}
}
