/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps Android API. Only
 * fromBitmap, the one factory method that the app and android-maps-utils call.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
