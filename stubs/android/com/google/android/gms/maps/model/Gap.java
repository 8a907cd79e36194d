/*
 * Stand-in for com.google.android.gms.maps.model.Gap of the Google Maps Android API.
 */
package com.google.android.gms.maps.model;

/**
 * An empty stretch in a polyline's stroke pattern.
 */
public final class Gap extends PatternItem {
	/**
	 * @param length in pixels
	 */
	public Gap(float length) {
		super(false, length);
	}
}
