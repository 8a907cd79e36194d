package com.tk.ibb.izmirtrafik.public_transport.lib.base;

import android.content.Context;

import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;

/**
 * Process-wide context: the application context and the current language. It is the context that
 * every task runs with. The application creates it once and passes it to {@link #init}.
 */
public class GlobalContextLib implements TaskInterfaces.ITaskContext {

	private static GlobalContextLib instance;

	public static void init(GlobalContextLib singleton) {
		instance = singleton;
	}

	/**
	 * Subclasses hide this with a method returning their own type.
	 */
	public static GlobalContextLib get() {
		return instance;
	}

	private final Context androidContext;

	public GlobalContextLib(Context c) {
		this.androidContext = c.getApplicationContext();
	}

	@Override
	public Context getAndroidContext() {
		return androidContext;
	}

	/**
	 * @return the two-letter language code of the current configuration, for example "tr"
	 */
	@Override
	public String getCurrentLangAbbrev() {
		return androidContext.getResources().getConfiguration().locale.getLanguage();
	}
}
