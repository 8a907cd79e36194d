package com.tk.ibb.izmirtrafik;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server once per test run and points the app's base addresses at it; the helpers that the
 * tests share.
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
	 * Points the traffic API at a closed local port, so that each call fails with a network error, until the
	 * returned handle is closed.
	 */
	public static AutoCloseable apiDown() throws IOException {
		String url = System.getProperty("izmir.api.url");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("izmir.api.url", "http://localhost:" + closed.getLocalPort());
		}
		return () -> System.setProperty("izmir.api.url", url);
	}

	/**
	 * Points the traffic API at a server that answers the path with the JSON text and any other path with 404, until
	 * the returned handle is closed.
	 */
	public static AutoCloseable apiReplying(String path, String json) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(path) ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = System.getProperty("izmir.api.url");
		System.setProperty("izmir.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
		return () -> {
			System.setProperty("izmir.api.url", url);
			server.stop(0);
		};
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

	/**
	 * Runs the main looper until the AsyncTasks started so far have run (they share one serial executor) and their
	 * results have been delivered.
	 */
	public static void idleUntilTasksDone() throws Exception {
		final boolean[] done = {false};
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		idleUntil(() -> done[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Like idleUntil, but lets the main looper's clock run on by 250 ms a step (the screens post sheet and spinner
	 * changes with delays).
	 */
	public static void tickUntil(Condition condition) throws Exception {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.holds();
		});
	}

	/**
	 * The traffic API's reply to the path, read from the replacement server.
	 */
	public static JsonElement json(String path) throws Exception {
		try (Reader reader = new InputStreamReader(new URL(System.getProperty("izmir.api.url") + path).openStream(), "UTF-8")) {
			return new JsonParser().parse(reader);
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
