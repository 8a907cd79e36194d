package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Passing a Parcelable result from an activity back to its caller.
 */
public class ActivityUtils {

	private static final String EXTRA_RESULT = ActivityUtils.class.getName() + ".result";

	public static void setResultParcelable(Activity activity, int resultCode, Parcelable result) {
		activity.setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, result));
	}

	/**
	 * @return the result set by {@link #setResultParcelable}, or null
	 */
	public static Parcelable getResultParcelable(Intent data) {
		return data.getParcelableExtra(EXTRA_RESULT);
	}
}
