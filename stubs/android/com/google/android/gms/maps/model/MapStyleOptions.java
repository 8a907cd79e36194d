/*
 * Stand-in for com.google.android.gms.maps.model.MapStyleOptions of the Google Maps Android API. The plain map of
 * the stand-in GoogleMap draws no styled tiles, so a style is only checked to be there.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;

/**
 * A map style.
 */
public final class MapStyleOptions {

	private MapStyleOptions() {
	}

	/**
	 * @throws Resources.NotFoundException when the raw resource does not exist
	 */
	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		try {
			context.getResources().openRawResource(resourceId).close();
		} catch (IOException ignored) {
			// Closing a resource's stream fails on nothing that the style needs.
		}
		return new MapStyleOptions();
	}
}
