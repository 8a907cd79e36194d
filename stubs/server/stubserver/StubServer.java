// Stand-in for the three outside services the app talks to (the city traffic API, the transit web service and
// Google's web services): one local HTTP server on one port that answers from the data in stubs/server/data.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Starts the replacement server: the traffic API under "/v1", the transit web service under "/api" and Google's
 * web services under "/maps/api".
 */
public class StubServer {

	/**
	 * The data files, relative to the project folder (the working folder of the build and of the README command).
	 */
	static final Path DATA_DIR = Paths.get("stubs", "server", "data");

	/**
	 * @param port the port to listen on, 0 for a free one
	 * @return the bound port
	 */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1", new TrafficApi(DATA_DIR));
		server.createContext("/maps/api", new GoogleService(DATA_DIR));
		server.createContext("/api", new TransitService(DATA_DIR));
		// Camera streams stay open, so each exchange gets its own thread.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Points the app's three base addresses at a server started on the given port.
	 */
	public static void pointAppAt(int port) {
		for (Map.Entry<String, String> setting : settings(port).entrySet()) {
			System.setProperty(setting.getKey(), setting.getValue());
		}
	}

	private static Map<String, String> settings(int port) {
		String base = "http://127.0.0.1:" + port;
		Map<String, String> settings = new HashMap<>();
		settings.put("izmir.api.url", base + "/v1");
		settings.put("crws.server.url", base + "/");
		settings.put("google.api.url", base + "/maps/api");
		return settings;
	}

	/**
	 * Starts the server on the port given as the first argument (8080 without one) and prints the settings that
	 * point the app at it.
	 */
	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub server listening on 127.0.0.1:" + port + ". Settings:");
		for (Map.Entry<String, String> setting : settings(port).entrySet()) {
			System.out.println("  -D" + setting.getKey() + "=" + setting.getValue());
		}
	}

	/**
	 * Reads one JSON data file, fresh on every call.
	 */
	static JsonElement readData(Path dataDir, String file) throws IOException {
		try (Reader reader = new InputStreamReader(Files.newInputStream(dataDir.resolve(file)), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader);
		}
	}

	/**
	 * @return the decoded query parameters of the request, the last value of each name
	 */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * @return the great-circle distance between two points in metres
	 */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
