/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps Android API: the camera's
 * target and zoom, the two fields that the app and android-maps-utils read.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (the point shown at the centre of the map) and its zoom level.
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
