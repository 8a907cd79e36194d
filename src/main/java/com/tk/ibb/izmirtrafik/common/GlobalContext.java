package com.tk.ibb.izmirtrafik.common;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.GlobalContextLib;
import com.tk.ibb.izmirtrafik.public_transport.style.MapPinCache;
import com.tk.ibb.izmirtrafik.utils.Utils;

import timber.log.Timber;

/**
 * Application-wide context. It also provides the map pin cache and a shared GoogleApiClient.
 */
public class GlobalContext extends GlobalContextLib implements CrwsBase.ICrwsContext {
	public GoogleApiClient googleApiClient;

	/**
	 * Initializes the global context singleton.
	 *
	 * @param singleton the global context object
	 */
	static void init(GlobalContext singleton) {
		GlobalContextLib.init(singleton);
	}

	/**
	 * Gets the singleton instance of the global context object.
	 *
	 * @return the global context object
	 */
	public static GlobalContext get() {
		return (GlobalContext)GlobalContextLib.get();
	}

	/**
	 * Use {@link #init(GlobalContext)} to initialize the global context.
	 */
	public GlobalContext(Context c) {
		super(c);
	}

	@Override
	public String getInstallId() {
		return null;
	}

	private MapPinCache mapPinCache;
	/**
	 * Synchronized so that concurrent first calls create only one MapPinCache, which then stays
	 * for the life of this object.
	 */
	public synchronized MapPinCache getMapPinCache() {
		if (mapPinCache == null)
			mapPinCache = new MapPinCache(getAndroidContext());
		return mapPinCache;
	}

	/**
	 * Returns the shared GoogleApiClient, building and connecting it on first use.
	 * @return the client, or null if Google Play services are unavailable or connecting fails
	 */
	public GoogleApiClient getGoogleApiClientInstance(Context context) {
		// Only the first caller's context is used. Later calls get the same client whatever
		// context they pass.
		if (googleApiClient != null) {
		    return googleApiClient;
        }
		// The context must implement both ConnectionCallbacks and OnConnectionFailedListener, or
		// these casts throw ClassCastException. The field is set before the availability check, so
		// only the first call can return null. Later calls return this client as it is.
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) context)
				.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) context)
				.build();
		boolean isGooglePlayServicesAvailable = Utils.checkGooglePlayServicesAvailability(context);
		if (isGooglePlayServicesAvailable) {
			try {
				googleApiClient.connect();
			} catch (Exception e) {
				Timber.e(e);
				return null;
			}
            return googleApiClient;
        }
        return null;
	}
}
