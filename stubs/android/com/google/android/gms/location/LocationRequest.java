/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Google Play services: the app asks only for
 * the most accurate locations, which the stand-in FusedLocationProviderApi always gives.
 */
package com.google.android.gms.location;

/**
 * How a location update request asks for locations.
 */
public final class LocationRequest {
	/**
	 * The most accurate locations: satellite fixes as well as network ones.
	 */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
