/*
 * Stand-in for com.google.android.gms.location.LocationListener of Google Play services: what the fused
 * location API calls with each new location.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives locations from {@link FusedLocationProviderApi#requestLocationUpdates}.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
