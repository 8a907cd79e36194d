/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (a device service that
 * this build lacks): only the SUCCESS code, and the type that GoogleApiClient.OnConnectionFailedListener receives.
 */
package com.google.android.gms.common;

/**
 * The outcome of connecting to Google Play services.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
