/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps Android API.
 */
package com.google.android.gms.maps;

/**
 * Hears when the map of a {@link SupportMapFragment} can be used.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
