package com.tk.ibb.izmirtrafik.utils;

import android.graphics.Color;
import android.view.View;

/**
 * The app's view helpers: everything of the public_transport lib's ViewUtils
 * (getPixelsFromDp, addOnGlobalLayoutCalledOnce, ...) plus colour and background helpers.
 */
public class ViewUtils extends com.tk.ibb.izmirtrafik.public_transport.lib.utils.ViewUtils {

	/**
	 * Scales the alpha of an ARGB colour; for example an opaque colour with factor 0.5 comes back
	 * half transparent.
	 */
	public static int makeColorTransparent(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Sets the background drawable and restores the padding that a drawable with its own padding
	 * would replace.
	 */
	public static void setBackgroundResourceKeepPadding(View view, int drawableRes) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackgroundResource(drawableRes);
		view.setPadding(left, top, right, bottom);
	}
}
