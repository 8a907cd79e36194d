/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi of Google Play services (a device
 * service that this build lacks). It answers from Android's own LocationManager: the last location from the
 * enabled providers, and updates from them on the main thread.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Locations for a connected {@link GoogleApiClient}. Each call needs the client connected and a location
 * permission.
 */
public final class FusedLocationProviderApi {
	private static final long MIN_UPDATE_INTERVAL_MS = 1000;

	private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

	FusedLocationProviderApi() {
	}

	/**
	 * @return the newest location known to the enabled providers, or null when none is known
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = getLocationManager(client);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	/**
	 * Sends the listener each new location on the main thread, until it is removed. A listener that is
	 * already registered is registered anew with this request.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager manager = getLocationManager(client);
		removeLocationUpdates(client, listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		requests.put(listener, platformListener);
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			manager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, 0, platformListener, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		LocationManager manager = getLocationManager(client);
		android.location.LocationListener platformListener = requests.remove(listener);
		if (platformListener != null) {
			manager.removeUpdates(platformListener);
		}
	}

	/**
	 * @throws IllegalStateException when the client is not connected
	 * @throws SecurityException without a location permission
	 */
	private static LocationManager getLocationManager(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		Context context = client.getContext();
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
		}
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
