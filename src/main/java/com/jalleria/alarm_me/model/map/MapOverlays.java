package com.jalleria.alarm_me.model.map;

import com.google.android.gms.maps.model.c;
import com.google.android.gms.maps.model.h;

public class MapOverlays {

	private h marker = null;
	private c circle = null;

	public MapOverlays(h marker, c circle) {
		this.marker = marker;
		this.circle = circle;
	}

	public c getCircle() {
		return this.circle;
	}

	public h getMarker() {
		return this.marker;
	}

	/**
	 * Calls a() on both overlays before dropping them; a second call throws a NullPointerException
	 * because both fields are then null.
	 */
	public void release() {
		this.circle.a();
		this.marker.a();
		this.circle = null;
		this.marker = null;
	}
}
