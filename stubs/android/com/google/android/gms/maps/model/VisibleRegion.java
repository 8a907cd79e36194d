/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps Android API: only the
 * latLngBounds field, which the app and android-maps-utils read.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the earth that the map view shows.
 */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
