package com.tk.ibb.izmirtrafik.common;

import android.app.Application;

import timber.log.Timber;

/**
 * The application: sets up the global context and the log before any screen starts.
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalContext.init(new GlobalContext(this));
		Timber.plant(new Timber.DebugTree());
	}
}
