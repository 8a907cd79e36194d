/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services (a device service
 * that this build lacks). The stand-in services of this folder are always there, so it always answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used.
 */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/**
	 * @return {@link ConnectionResult#SUCCESS}: the stand-in client and location API need nothing installed
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
