/*
 * Stand-in for com.google.android.gms.maps.model.MapStyleOptions of the Google Maps Android API: holds the JSON
 * style that a raw resource gives. The plain map of the stand-in GoogleMap keeps it but draws no styled tiles.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A map style, in JSON.
 */
public final class MapStyleOptions {
	private final String json;

	public MapStyleOptions(String json) {
		this.json = json;
	}

	/**
	 * @throws Resources.NotFoundException when the raw resource does not exist or cannot be read
	 */
	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		InputStream in = context.getResources().openRawResource(resourceId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new MapStyleOptions(out.toString("UTF-8"));
		} catch (IOException e) {
			throw new Resources.NotFoundException("failed to read resource " + resourceId + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public String toString() {
		return json;
	}
}
