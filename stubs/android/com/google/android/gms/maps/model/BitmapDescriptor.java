/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API: holds the
 * bitmap that a marker draws.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker icon. Made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
