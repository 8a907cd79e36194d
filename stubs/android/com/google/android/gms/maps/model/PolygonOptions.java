/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions of the Google Maps Android API. Only the members
 * that the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new polygon looks like. By default it has a black outline 10 pixels wide and no fill.
 */
public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<>();
	int fillColor = 0x00000000;
	int strokeColor = 0xff000000;
	float strokeWidth = 10f;
	boolean clickable;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	/**
	 * @param width in pixels
	 */
	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public PolygonOptions clickable(boolean clickable) {
		this.clickable = clickable;
		return this;
	}
}
