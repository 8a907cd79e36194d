package com.tk.ibb.izmirtrafik.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Keeps each asset font once, so that every text view using it shares one {@link Typeface}.
 */
public class FontCache {

	private static final HashMap<String, Typeface> fontCache = new HashMap<>();

	/**
	 * Loads the font from the assets on the first call for a path and returns the same object
	 * afterwards.
	 */
	public static synchronized Typeface getTypeface(String assetPath, Context context) {
		Typeface typeface = fontCache.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			fontCache.put(assetPath, typeface);
		}
		return typeface;
	}
}
