/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services (a device service that
 * this build lacks): the location API token and the fused location API.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the location APIs.
 */
public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
