package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Drawable helpers.
 */
public class BitmapUtils {

	/**
	 * @return the drawable with its bounds set to its intrinsic size, ready to draw
	 */
	public static Drawable getDrawableWithIntrisicBounds(Context context, int drawableResId) {
		final Drawable ret = ContextCompat.getDrawable(context, drawableResId);
		ret.setBounds(0, 0, ret.getIntrinsicWidth(), ret.getIntrinsicHeight());
		return ret;
	}
}
