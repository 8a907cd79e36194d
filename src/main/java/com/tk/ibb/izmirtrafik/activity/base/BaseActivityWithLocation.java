package com.tk.ibb.izmirtrafik.activity.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tk.ibb.izmirtrafik.common.GlobalContext;

import timber.log.Timber;

/**
 * Activity base that gets the user's location: it asks for the location permission when needed,
 * then takes one fresh fix from the fused location API of the shared GoogleApiClient and reports
 * it once to the listener given to {@link #startGettingLocation(ILocationListener)}.
 */
public class BaseActivityWithLocation extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Must fit in the lower 16 bits, as FragmentActivity requires of permission request codes.
	 */
	private static final int REQUEST_CODE_LOCATION_PERMISSION = 1201;
	/**
	 * Milliseconds to wait for a fix before the request is reported as not found.
	 */
	private static final long LOCATION_TIMEOUT = 15 * 1000;

	/**
	 * Shared with the subclasses for their delayed work. Subclasses may replace it in onCreate,
	 * before they start getting the location.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * The listener of the running request, or null when none runs. A new request replaces it.
	 */
	private ILocationListener locationListener;
	private boolean isPermissionRequestShown = false;

	private final LocationListener fusedLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocationTaskDone(location, true, location == null);
		}
	};

	private final Runnable locationTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			onLocationTaskDone(null, true, true);
		}
	};

	public interface ILocationListener {
		/**
		 * Called once per request. When permissionGranted is false, no location was asked for.
		 * When locationNotFound is true (no fix in time, or no location service), location is null.
		 */
		void onLocationTaskDoneListener(Location location, boolean permissionGranted, boolean locationNotFound);
	}

	/**
	 * Starts getting one fresh location, and asks for the permission first if it is missing. The
	 * result goes to listener through onLocationTaskDoneListener. Calling it again while a request
	 * runs restarts that request for the new listener.
	 */
	public void startGettingLocation(ILocationListener listener) {
		locationListener = listener;
		if (!hasLocationPermission()) {
			// Only one permission dialog at a time; its answer continues this request.
			if (!isPermissionRequestShown) {
				isPermissionRequestShown = true;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
			}
			return;
		}

		mHandler.removeCallbacks(locationTimeoutRunnable);
		mHandler.postDelayed(locationTimeoutRunnable, LOCATION_TIMEOUT);
		GoogleApiClient client = GlobalContext.get().getGoogleApiClientInstance(this);
		if (client == null) {
			onLocationTaskDone(null, true, true);
		} else if (client.isConnected()) {
			requestLocationUpdate(client);
		}
		// A client that is still connecting starts the request from onConnected.
	}

	/**
	 * Returns the most recent location known to the fused location API without waiting, or null
	 * without the permission, without a connected client, or when no location is known yet.
	 */
	@Nullable
	public Location getLastKnownLocationIfAvailable() {
		if (!hasLocationPermission()) {
			return null;
		}
		GoogleApiClient client = GlobalContext.get().getGoogleApiClientInstance(this);
		if (client == null || !client.isConnected()) {
			return null;
		}
		try {
			return LocationServices.FusedLocationApi.getLastLocation(client);
		} catch (SecurityException e) {
			Timber.e(e);
			return null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CODE_LOCATION_PERMISSION) {
			return;
		}
		isPermissionRequestShown = false;
		if (locationListener == null) {
			return;
		}
		if (hasLocationPermission()) {
			startGettingLocation(locationListener);
		} else {
			onLocationTaskDone(null, false, false);
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if (hasLocationPermission()) {
			requestLocationUpdate(GlobalContext.get().googleApiClient);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The client reconnects by itself; a running request waits for its timeout.
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		if (locationListener != null) {
			onLocationTaskDone(null, true, true);
		}
	}

	@Override
	protected void onDestroy() {
		// Nothing is reported to a destroyed screen.
		stopLocationUpdates();
		locationListener = null;
		super.onDestroy();
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationUpdate(GoogleApiClient client) {
		// The request may already have been answered, for example while the client connected.
		if (locationListener == null) {
			return;
		}
		LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		try {
			// The same listener again replaces an earlier request rather than adding one.
			LocationServices.FusedLocationApi.requestLocationUpdates(client, request, fusedLocationListener);
		} catch (SecurityException e) {
			Timber.e(e);
			onLocationTaskDone(null, true, true);
		}
	}

	private void stopLocationUpdates() {
		mHandler.removeCallbacks(locationTimeoutRunnable);
		GoogleApiClient client = GlobalContext.get().googleApiClient;
		if (client != null && client.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(client, fusedLocationListener);
		}
	}

	/**
	 * Ends the running request and reports its result once; later results are dropped.
	 */
	private void onLocationTaskDone(Location location, boolean permissionGranted, boolean locationNotFound) {
		stopLocationUpdates();
		ILocationListener listener = locationListener;
		locationListener = null;
		if (listener != null) {
			listener.onLocationTaskDoneListener(location, permissionGranted, locationNotFound);
		}
	}
}
