/*
 * Stand-in for com.google.android.gms.maps.model.PatternItem of the Google Maps Android API: one element of a
 * polyline's stroke pattern.
 */
package com.google.android.gms.maps.model;

/**
 * A stroke pattern element: a drawn stretch (dot) or an empty one (gap), with its length in pixels.
 */
public class PatternItem {
	final boolean drawn;
	final float length;

	PatternItem(boolean drawn, float length) {
		this.drawn = drawn;
		this.length = length;
	}
}
