package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Time helpers; the app's TimeAndDistanceUtils extends this class.
 */
public class TimeAndDistanceUtils {

	/**
	 * Stands for "no time chosen" (now). Its millis are 0, so a stored time that was never set
	 * reads back as this value.
	 */
	public static final DateTime MIN_VALUE_DATE_TIME_UTC = new DateTime(0, DateTimeZone.UTC);
}
