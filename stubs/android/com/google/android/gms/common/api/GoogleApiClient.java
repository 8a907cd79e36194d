/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services (a device service that
 * this build lacks). Nothing is there to connect to: connect() reports the client connected to its callbacks on
 * the main thread, as the real client does once it has connected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the APIs added through its {@link Builder}.
 */
public class GoogleApiClient {

	/**
	 * Told when the client has connected, or has lost its connection.
	 */
	public interface ConnectionCallbacks {
		void onConnected(@Nullable Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	/**
	 * Told when the client cannot connect.
	 */
	public interface OnConnectionFailedListener {
		void onConnectionFailed(@NonNull ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
	}

	/**
	 * Connects; the callbacks hear onConnected on the main thread.
	 */
	public void connect() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return the application context of the context that built the client
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Gathers the APIs and listeners of a new client.
	 */
	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

		public Builder(@NonNull Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder addApi(@NonNull Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
			connectionCallbacks.add(listener);
			return this;
		}

		/**
		 * The stand-in always connects, so the listener is never called.
		 */
		public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
