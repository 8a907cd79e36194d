/*
 * Sends debug messages to the Android log under a caller-given tag.
 */
package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

import android.util.Log;

/**
 * Logging.
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
