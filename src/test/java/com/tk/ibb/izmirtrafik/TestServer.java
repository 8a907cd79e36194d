package com.tk.ibb.izmirtrafik;

import android.os.Looper;

import java.io.IOException;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server once per test run and points the app's base addresses at it.
 */
public class TestServer {

	/**
	 * Starts the server unless an earlier test (maybe in another Robolectric sandbox) already did.
	 */
	public static synchronized void ensureStarted() throws IOException {
		if (System.getProperty("izmir.api.url") == null)
			StubServer.pointAppAt(StubServer.start(0));
	}

	/**
	 * Runs the main looper until the condition holds, letting background work (AsyncTask, Retrofit, the transit
	 * client, the task fragment) finish in between; fails after ten seconds.
	 */
	public static void idleUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
