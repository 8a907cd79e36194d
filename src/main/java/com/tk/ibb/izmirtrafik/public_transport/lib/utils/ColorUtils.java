package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

/**
 * Color helpers.
 */
public class ColorUtils {

	/**
	 * @return the color as "#RRGGBB" for HTML, without its alpha
	 */
	public static String getHtmlColor(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
