/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API: a camera move that the
 * stand-in GoogleMap applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move. Made by {@link CameraUpdateFactory}. Either a new target and/or zoom, or bounds to fit.
 */
public final class CameraUpdate {
	/**
	 * The new target, or null to keep it.
	 */
	final LatLng target;
	/**
	 * The new zoom, or NaN to keep it.
	 */
	final float zoom;
	/**
	 * Bounds to fit into the view, or null.
	 */
	final LatLngBounds bounds;
	/**
	 * Pixels to keep free around the fitted bounds.
	 */
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
