/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API. Only the members
 * that the app and android-maps-utils call.
 */
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like. By default the bottom centre of the icon sits on the position.
 */
public final class MarkerOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	float zIndex;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * The stand-in's markers show no snippet.
	 */
	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * @param u horizontal point of the icon that sits on the position, 0 (left) to 1 (right)
	 * @param v vertical point of the icon that sits on the position, 0 (top) to 1 (bottom)
	 */
	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
