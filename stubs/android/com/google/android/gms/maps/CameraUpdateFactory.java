/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps Android API. Only the factory
 * methods that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * Moves the target, keeping the zoom.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}

	/**
	 * Centres the bounds in the view at the greatest zoom that shows them whole with padding pixels
	 * free on each side. Applied once the map view has a size.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, Float.NaN, bounds, padding);
	}
}
