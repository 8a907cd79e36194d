package com.tk.ibb.izmirtrafik.public_transport.lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Getting the device location.
 */
public class GetLocationFragment {

	/**
	 * Returns the newest last known fix of the enabled providers.
	 *
	 * @return the fix, or {@link LocPointEx#INVALID} when there is none or no permission; never
	 *         null
	 */
	public static LocPointEx getLastKnownLocPointEx(Context context) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				final Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// Without the location permission there is no fix.
			}
		}
		return best == null ? LocPointEx.INVALID : new LocPointEx(new LocPoint(best.getLatitude(), best.getLongitude()), best.getAccuracy());
	}
}
