/*
 * Stand-in for com.google.android.gms.maps.model.Dot of the Google Maps Android API.
 */
package com.google.android.gms.maps.model;

/**
 * A dot in a polyline's stroke pattern: as long as the line is wide.
 */
public final class Dot extends PatternItem {
	public Dot() {
		super(true, 0f);
	}
}
