package com.tk.ibb.izmirtrafik.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tk.ibb.izmirtrafik.R;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Locale;

import timber.log.Timber;

/**
 * Static helpers for the network state, dates, the screen size and the apps that open phone
 * numbers, e-mail addresses, links and navigation.
 */
public class Utils {

	/**
	 * @return true when the device has a connected network
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Parses an ISO-8601 date-time such as "2018-05-14T08:30:00+03:00" into the default time zone.
	 * @return the date-time, or null when the text is not ISO-8601
	 */
	public static DateTime decodeDateTimeFromISOString(String isoString) {
		try {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(isoString);
		} catch (IllegalArgumentException e) {
			Timber.e(e);
			return null;
		}
	}

	/**
	 * A location is valid when both values are numbers in range. The JsonUtils marker for a
	 * missing value (Double.MIN_VALUE) and the point 0,0 count as invalid.
	 */
	public static boolean isLocationValid(double lat, double lng) {
		if (Double.isNaN(lat) || Double.isNaN(lng) || lat == Double.MIN_VALUE || lng == Double.MIN_VALUE) {
			return false;
		}
		if (lat == 0 && lng == 0) {
			return false;
		}
		return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
	}

	/**
	 * @return the height of the activity's display in pixels
	 */
	public static int resolveScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * @return the width of the activity's display in pixels
	 */
	public static int resolveScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * @return the date and the time in the user's formats, separated by a space
	 */
	public static String getFormattedDateAndTime(DateTime dateTime, Context context) {
		return getFormattedJustDate(dateTime, context) + " " + getFormattedJustTimeWithSystemLocale(context, dateTime);
	}

	/**
	 * @return the date alone in the user's format
	 */
	public static String getFormattedJustDate(DateTime dateTime, Context context) {
		return DateFormat.getDateFormat(context).format(dateTime.toDate());
	}

	/**
	 * @return the time alone, in the 12 or 24 hour format the system is set to
	 */
	public static String getFormattedJustTimeWithSystemLocale(Context context, DateTime dateTime) {
		return DateFormat.getTimeFormat(context).format(dateTime.toDate());
	}

	/**
	 * Rounds a duration to whole minutes; for example 300 gives "5 min" and 4500 gives "1 h 15 min".
	 */
	public static String getFormattedTimeDurationWithSystemLocale(Context context, int seconds) {
		int minutes = Math.round(seconds / 60f);
		String min = context.getString(R.string.minute_abbrev);
		if (minutes < 60) {
			return String.format(Locale.getDefault(), "%d %s", minutes, min);
		}
		return String.format(Locale.getDefault(), "%d %s %d %s", minutes / 60, context.getString(R.string.hour_abbrev), minutes % 60, min);
	}

	/**
	 * Opens a "geo:" or a "http:" navigation address in whichever app handles it.
	 */
	public static void openNavigationInExternalApp(Context context, String uri) {
		startExternalActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Opens the dialer with the number filled in; the user starts the call.
	 */
	public static void openPhoneCallInExternalApp(Context context, String number) {
		startExternalActivity(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * Opens a new e-mail to the address. Subject, text and chooser title may be null.
	 */
	public static void openEmailInExternalApp(Context context, String email, String subject, String text, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		startExternalActivity(context, Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * Opens the link in the browser.
	 */
	public static void openUrlInExternalApp(Context context, String url) {
		startExternalActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * When no app handles the intent, nothing opens and the failure is only logged.
	 */
	private static void startExternalActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Timber.e(e);
		}
	}

	/**
	 * @return the version name from the manifest, or "" if the package cannot be read
	 */
	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	/**
	 * @return the version code from the manifest, or 0 if the package cannot be read
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Timber.e(e);
			return null;
		}
	}

	public static boolean validateEmailAddress(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * @return true when Google Play services are installed and usable
	 */
	public static boolean checkGooglePlayServicesAvailability(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
}
