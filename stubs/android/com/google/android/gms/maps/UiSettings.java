/*
 * Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps Android API. Of the map's controls the
 * stand-in map draws only the my-location button; it has no toolbar or zoom buttons and never rotates.
 */
package com.google.android.gms.maps;

/**
 * Which controls the map shows.
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	/**
	 * The button shows while the my-location layer is on as well.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	/**
	 * The stand-in map has no toolbar.
	 */
	public void setMapToolbarEnabled(boolean enabled) {
	}

	/**
	 * The stand-in map has no zoom buttons.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
	}

	/**
	 * The stand-in map never rotates.
	 */
	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
