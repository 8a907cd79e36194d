/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Google Play services: only the priority,
 * which the app sets.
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
	/**
	 * Locations of about city-block accuracy: network ones only.
	 */
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}
}
