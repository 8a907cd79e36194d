/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services: the token that names an API
 * added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

/**
 * Names one API of Google Play services, such as LocationServices.API.
 */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
