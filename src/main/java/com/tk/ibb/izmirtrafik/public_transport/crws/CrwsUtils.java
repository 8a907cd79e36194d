/*
 * Static helpers that convert between CRWS wire formats and app values: date and time strings,
 * minutes of the day, trip labels, color ints and language ids. The Joda formatters are immutable,
 * so the shared statics are thread-safe.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import android.graphics.Color;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrwsUtils {
	public static final int INVALID_HANDLE = 0;
	public static final int INVALID_CONN_ID = 0;

	private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd.MM.yyyy");
	private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
	private static final DateTimeFormatter dateTimeFormatter2 = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
	private static final DateTimeFormatter dateTimeWtSecsFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

	public static String encodeDate(ReadableInstant date) {
		return dateFormatter.print(date);
	}
	public static String encodeTime(ReadableInstant time) {
		return timeFormatter.print(time);
	}
	public static String encodeDateTime(ReadableInstant time) {
		return dateTimeFormatter.print(time);
	}
	public static String encodeDateTime2(ReadableInstant time) {
		return dateTimeFormatter2.print(time);
	}

	/**
	 * Returns minutes since midnight, so "08:05" gives 8 * 60 + 5 = 485. Without a colon, indexOf
	 * returns -1 and substring throws.
	 */
	public static int decodeTime(String time) {
		int colonInd = time.indexOf(':');

		return Integer.valueOf(time.substring(0, colonInd)) * 60 + Integer.valueOf(time.substring(colonInd + 1));
	}
	public static DateTime decodeDateTime(String dateTime) {
		return DateTime.parse(dateTime, dateTimeFormatter);
	}
	public static DateTime decodeDateTimeWtSecs(String dateTime) {
		return DateTime.parse(dateTime, dateTimeWtSecsFormatter);
	}

	/**
	 * Joins only the non-empty parts with single spaces, so ("Os", "", "12") gives "Os 12".
	 */
	public static String generateTripName(String type, String number, String labelNo) {
		StringBuilder ret = new StringBuilder(type);

		if (number.length() > 0) {
			if (ret.length() > 0) {
				ret.append(' ');
			}
			ret.append(number);
		}

		if (labelNo.length() > 0) {
			if (ret.length() > 0) {
				ret.append(' ');
			}
			ret.append(labelNo);
		}

		return ret.toString();
	}

	// CRWS colors keep blue in the high and red in the low byte, with inverted alpha
	public static int decodeColorFromCrws(int color) {
		int ret;
		// CRWS alpha 0 becomes 0xff, which is opaque, so 0x00332211 decodes to 0xFF112233.
		int aa = 0xff - ((color >> 24) & 0xff);
		int rr = color & 0xff;
		int gg = (color >> 8) & 0xff;
		int bb = (color >> 16) & 0xff;

		ret = Color.argb(aa, rr, gg, bb);

		return ret;
	}
	/**
	 * rr takes the Android blue byte into bits 16-23 and bb takes red into the low byte. Alpha is
	 * written as 0, so the input alpha is lost: 0x80112233 encodes to 0x00332211.
	 */
	public static int encodeColorToCrws(int color) {
		int ret;
		int aa = 0x00;
		int rr = color & 0xff;
		int gg = (color >> 8) & 0xff;
		int bb = (color >> 16) & 0xff;

		ret = (aa << 24) | (rr << 16) | (gg << 8) | bb;

		return ret;
	}

	/**
	 * Every code other than "tr" falls back to English.
	 */
	public static int getCrwsLangId(String lang) {
		int ret;
		switch (lang) {
		case "tr":
			ret = CrwsEnums.CrwsLang.LANG_TR;
			break;
		default:
			ret = CrwsEnums.CrwsLang.LANG_EN;
			break;
		}
		return ret;
	}
}
