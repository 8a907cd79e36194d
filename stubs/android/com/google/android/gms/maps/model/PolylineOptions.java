/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions of the Google Maps Android API. Only the members
 * that the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new polyline looks like. By default it is black and 10 pixels wide.
 */
public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<>();
	int color = 0xff000000;
	float width = 10f;
	List<PatternItem> pattern;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/**
	 * @param width in pixels
	 */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/**
	 * @param pattern the stroke pattern, or null for a solid line
	 */
	public PolylineOptions pattern(List<PatternItem> pattern) {
		this.pattern = pattern;
		return this;
	}
}
