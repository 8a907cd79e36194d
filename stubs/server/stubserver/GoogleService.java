// Stand-in for Google's web services that api.GoogleApi calls (served under /maps/api): place predictions for a
// typed text from the place list in stubs/server/data/places.json, and a straight-line route between two places.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Place autocomplete and directions.
 */
class GoogleService implements HttpHandler {

	/**
	 * The most predictions one reply holds.
	 */
	private static final int MAX_PREDICTIONS = 5;

	private static final double WALKING_KMH = 5;

	private static final double DRIVING_KMH = 40;

	private final Path dataDir;

	GoogleService(Path dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/maps/api".length());
			Map<String, String> query = StubServer.query(exchange);
			if (path.equals("/place/autocomplete/json")) {
				StubServer.sendJson(exchange, 200, autocomplete(query));
			} else if (path.equals("/directions/json")) {
				StubServer.sendJson(exchange, 200, directions(query));
			} else {
				StubServer.sendJson(exchange, 404, status("NOT_FOUND"));
			}
		} catch (IOException | RuntimeException e) {
			StubServer.sendJson(exchange, 500, status("UNKNOWN_ERROR"));
		}
	}

	private static JsonObject status(String status) {
		JsonObject json = new JsonObject();
		json.addProperty("status", status);
		return json;
	}

	/**
	 * The places whose description holds the input (ignoring case and accents), the nearest to "location" first.
	 */
	private JsonObject autocomplete(Map<String, String> query) throws IOException {
		String input = query.get("input");
		if (input == null || input.isEmpty()) {
			JsonObject json = status("INVALID_REQUEST");
			json.add("predictions", new JsonArray());
			return json;
		}
		List<JsonObject> found = new ArrayList<>();
		String folded = TransitTimetable.fold(input);
		for (JsonElement place : StubServer.readData(dataDir, "places.json").getAsJsonArray()) {
			if (TransitTimetable.fold(place.getAsJsonObject().get("description").getAsString()).contains(folded)) {
				found.add(place.getAsJsonObject());
			}
		}
		final double[] location = query.get("location") != null ? TransitTimetable.parseCoords(query.get("location")) : null;
		if (location != null) {
			found.sort(Comparator.comparingDouble(place -> StubServer.distance(location[0], location[1],
					place.get("lat").getAsDouble(), place.get("lng").getAsDouble())));
		}
		JsonArray predictions = new JsonArray();
		for (JsonObject place : found.subList(0, Math.min(MAX_PREDICTIONS, found.size()))) {
			JsonObject prediction = new JsonObject();
			prediction.addProperty("description", place.get("description").getAsString());
			predictions.add(prediction);
		}
		JsonObject json = status(predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
		json.add("predictions", predictions);
		return json;
	}

	/**
	 * A place from the list by its description (or the part of it before the first comma), or a "lat,lng" position.
	 * @return the place as {"description", "lat", "lng"}, or null when it is not known
	 */
	private JsonObject place(String text) throws IOException {
		if (text == null) {
			return null;
		}
		double[] position = TransitTimetable.parseCoords(text);
		if (position != null) {
			JsonObject place = new JsonObject();
			place.addProperty("description", position[0] + "," + position[1]);
			place.addProperty("lat", position[0]);
			place.addProperty("lng", position[1]);
			return place;
		}
		String folded = TransitTimetable.fold(text);
		for (JsonElement element : StubServer.readData(dataDir, "places.json").getAsJsonArray()) {
			String description = element.getAsJsonObject().get("description").getAsString();
			if (TransitTimetable.fold(description).equals(folded) || TransitTimetable.fold(description.split(",")[0]).equals(folded)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * A route of one leg along the straight line between origin and destination, with its length and the time it
	 * takes at the speed of the mode (walking or driving).
	 */
	private JsonObject directions(Map<String, String> query) throws IOException {
		JsonObject origin = place(query.get("origin"));
		JsonObject destination = place(query.get("destination"));
		if (origin == null || destination == null) {
			JsonObject json = status("NOT_FOUND");
			json.add("routes", new JsonArray());
			return json;
		}
		double lat1 = origin.get("lat").getAsDouble();
		double lng1 = origin.get("lng").getAsDouble();
		double lat2 = destination.get("lat").getAsDouble();
		double lng2 = destination.get("lng").getAsDouble();
		int metres = (int) Math.round(StubServer.distance(lat1, lng1, lat2, lng2));
		double kmh = "walking".equals(query.get("mode")) ? WALKING_KMH : DRIVING_KMH;
		int seconds = (int) Math.round(metres / (kmh / 3.6));

		JsonObject leg = new JsonObject();
		leg.addProperty("start_address", origin.get("description").getAsString());
		leg.addProperty("end_address", destination.get("description").getAsString());
		leg.add("start_location", location(lat1, lng1));
		leg.add("end_location", location(lat2, lng2));
		leg.add("distance", value(metres, String.format(Locale.ROOT, "%.1f km", metres / 1000.0)));
		leg.add("duration", value(seconds, (seconds + 59) / 60 + " min"));
		JsonArray legs = new JsonArray();
		legs.add(leg);

		JsonObject bounds = new JsonObject();
		bounds.add("northeast", location(Math.max(lat1, lat2), Math.max(lng1, lng2)));
		bounds.add("southwest", location(Math.min(lat1, lat2), Math.min(lng1, lng2)));
		JsonObject polyline = new JsonObject();
		polyline.addProperty("points", encodePolyline(new double[][] {{lat1, lng1}, {lat2, lng2}}));

		JsonObject route = new JsonObject();
		route.add("legs", legs);
		route.add("bounds", bounds);
		route.add("overview_polyline", polyline);
		route.addProperty("summary", origin.get("description").getAsString().split(", ")[0] + " - "
				+ destination.get("description").getAsString().split(", ")[0]);
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject json = status("OK");
		json.add("routes", routes);
		return json;
	}

	private static JsonObject location(double lat, double lng) {
		JsonObject json = new JsonObject();
		json.addProperty("lat", lat);
		json.addProperty("lng", lng);
		return json;
	}

	private static JsonObject value(int value, String text) {
		JsonObject json = new JsonObject();
		json.addProperty("value", value);
		json.addProperty("text", text);
		return json;
	}

	/**
	 * Encodes points in Google's encoded polyline format: each coordinate in 1e-5 degrees as the difference to the
	 * previous point, zig-zag signed and written in 5-bit chunks offset by 63.
	 */
	static String encodePolyline(double[][] points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5);
			long lng = Math.round(point[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encodeValue(long value, StringBuilder out) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
