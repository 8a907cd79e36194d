// Stand-in for the city traffic API that api.IzmirApi calls (served under /v1): answers each IzmirApi request from
// the data files, with times, statuses, occupancy and the dashboard's counts computed at the time of the request.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The traffic API: one path per IzmirApi method, plus the parking and pharmacy images and the camera streams.
 */
class TrafficApi implements HttpHandler {

	private static final ZoneId IZMIR = ZoneId.of("Europe/Istanbul");

	private static final Pattern HOURS = Pattern.compile("(\\d{1,2}):(\\d{2})-(\\d{1,2}):(\\d{2})");

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private static final Pattern BUSES = Pattern.compile("/buslines/([^/]+)/buses");

	private static final Pattern STREAM = Pattern.compile("/cameras/([^/]+)/stream");

	/**
	 * Precipitation kinds from the lightest to the heaviest.
	 */
	private static final List<String> PRECIPITATION = Arrays.asList("Unknown", "No", "Drizzle", "Shower",
			"ModerateRain", "ContinuousRain", "HeavyRain", "ModerateSnow", "ModerateFrozen");

	/**
	 * Pharmacies closing within this many minutes are "Closing".
	 */
	private static final int CLOSING_MINUTES = 60;

	private final Path dataDir;

	private final AtomicInteger questions = new AtomicInteger();

	TrafficApi(Path dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/v1".length());
			ZonedDateTime now = ZonedDateTime.now(IZMIR).truncatedTo(ChronoUnit.SECONDS);
			Matcher buses = BUSES.matcher(path);
			Matcher stream = STREAM.matcher(path);
			if (path.equals("/questions")) {
				sendQuestion(exchange);
			} else if (!exchange.getRequestMethod().equals("GET")) {
				StubServer.sendJson(exchange, 405, error("Method not allowed"));
			} else if (path.equals("/dashboard")) {
				StubServer.sendJson(exchange, 200, dashboard(exchange, now));
			} else if (path.equals("/accidents")) {
				StubServer.sendJson(exchange, 200, accidents(now));
			} else if (path.equals("/closures")) {
				StubServer.sendJson(exchange, 200, closures(now));
			} else if (path.equals("/cameras")) {
				StubServer.sendJson(exchange, 200, cameras(exchange));
			} else if (path.equals("/parkings")) {
				StubServer.sendJson(exchange, 200, parkings(now));
			} else if (path.equals("/pharmacies")) {
				StubServer.sendJson(exchange, 200, pharmacies(now));
			} else if (path.equals("/pedestrianzones")) {
				StubServer.sendJson(exchange, 200, pedestrianZones(now));
			} else if (path.equals("/traveltimes")) {
				StubServer.sendJson(exchange, 200, travelTimes());
			} else if (path.equals("/weather")) {
				StubServer.sendJson(exchange, 200, weather());
			} else if (path.equals("/dai")) {
				StubServer.sendJson(exchange, 200, dai(now));
			} else if (path.equals("/buslines")) {
				StubServer.sendJson(exchange, 200, busLines());
			} else if (buses.matches()) {
				StubServer.sendJson(exchange, 200, buses(buses.group(1), now));
			} else if (stream.matches() && camera(stream.group(1)) != null) {
				Frames.stream(exchange, stream.group(1).hashCode());
			} else if (path.startsWith("/images/") && imageNamed(path)) {
				StubServer.send(exchange, 200, "image/jpeg", Frames.jpeg(path.hashCode()));
			} else {
				StubServer.sendJson(exchange, 404, error("Not found: " + path));
			}
		} catch (IOException | RuntimeException e) {
			StubServer.sendJson(exchange, 500, error(String.valueOf(e)));
		}
	}

	private static JsonObject error(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("error", message);
		return json;
	}

	private JsonArray data(String file) throws IOException {
		return StubServer.readData(dataDir, file).getAsJsonArray();
	}

	/**
	 * The dashboard tiles, each counted from its own data set.
	 */
	private JsonObject dashboard(HttpExchange exchange, ZonedDateTime now) throws IOException {
		JsonObject json = new JsonObject();
		json.add("daiTile", dai(now));
		JsonArray accidents = accidents(now);
		json.add("accidentsTile", tile("count", accidents.size(), "accidents", accidents));
		JsonArray closures = closures(now);
		json.add("closuresTile", tile("count", closures.size(), "closures", closures));
		json.add("weatherTile", weather());

		JsonArray zones = pedestrianZones(now);
		int openZones = 0;
		for (JsonElement zone : zones) {
			JsonElement opened = zone.getAsJsonObject().get("opened");
			openZones += opened.isJsonPrimitive() && opened.getAsBoolean() ? 1 : 0;
		}
		json.add("pedestrianZonesTile", tile("opened", openZones, "zones", zones));

		JsonArray lots = parkings(now);
		int free = 0;
		for (JsonElement lot : lots) {
			if (lot.getAsJsonObject().get("status").getAsString().equals("Open")) {
				free += Math.max(0, lot.getAsJsonObject().getAsJsonObject("occupancy").getAsJsonObject("total").get("free").getAsInt());
			}
		}
		json.add("parkingTile", tile("free", free, "parkings", lots));

		JsonArray pharmacies = pharmacies(now);
		int openPharmacies = 0;
		for (JsonElement pharmacy : pharmacies) {
			openPharmacies += pharmacy.getAsJsonObject().get("status").getAsString().equals("Closed") ? 0 : 1;
		}
		json.add("pharmaciesTile", tile("opened", openPharmacies, "pharmacies", pharmacies));

		JsonArray cameras = cameras(exchange);
		json.add("camerasTile", tile("count", cameras.size(), "cameras", cameras));
		JsonArray lines = busLines();
		json.add("busLinesObject", tile("count", lines.size(), "busLines", lines));
		return json;
	}

	private static JsonObject tile(String countKey, int count, String listKey, JsonArray list) {
		JsonObject tile = new JsonObject();
		tile.addProperty(countKey, count);
		tile.add(listKey, list);
		return tile;
	}

	/**
	 * Accidents that have not been cleared yet; their times come from how long ago they were reported.
	 */
	private JsonArray accidents(ZonedDateTime now) throws IOException {
		JsonArray result = new JsonArray();
		for (JsonElement element : data("accidents.json")) {
			JsonObject accident = element.getAsJsonObject();
			ZonedDateTime from = now.minusMinutes(accident.get("startedMinutesAgo").getAsLong());
			ZonedDateTime to = from.plusMinutes(accident.get("durationMinutes").getAsLong());
			if (to.isAfter(now)) {
				accident.addProperty("from", iso(from));
				accident.addProperty("to", iso(to));
				result.add(accident);
			}
		}
		return result;
	}

	/**
	 * Closures in force now; their times come from how many days ago they started.
	 */
	private JsonArray closures(ZonedDateTime now) throws IOException {
		JsonArray result = new JsonArray();
		for (JsonElement element : data("closures.json")) {
			JsonObject closure = element.getAsJsonObject();
			ZonedDateTime from = now.minusDays(closure.get("startedDaysAgo").getAsLong()).truncatedTo(ChronoUnit.HOURS);
			ZonedDateTime to = from.plusDays(closure.get("durationDays").getAsLong());
			if (to.isAfter(now)) {
				closure.addProperty("from", iso(from));
				closure.addProperty("to", iso(to));
				result.add(closure);
			}
		}
		return result;
	}

	private static String iso(ZonedDateTime time) {
		return time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/**
	 * Cameras with the absolute address of their stream on this server.
	 */
	private JsonArray cameras(HttpExchange exchange) throws IOException {
		JsonArray cameras = data("cameras.json");
		for (JsonElement camera : cameras) {
			String id = camera.getAsJsonObject().get("id").getAsString();
			camera.getAsJsonObject().addProperty("streamUrl",
					"http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/cameras/" + id + "/stream");
		}
		return cameras;
	}

	private JsonObject camera(String id) throws IOException {
		for (JsonElement camera : data("cameras.json")) {
			if (camera.getAsJsonObject().get("id").getAsString().equals(id)) {
				return camera.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Lots with their occupancy from capacity and occupied spaces. A lot without a counted capacity has no live
	 * data: an empty status and no occupancy.
	 */
	private JsonArray parkings(ZonedDateTime now) throws IOException {
		JsonArray lots = data("parkings.json");
		for (JsonElement element : lots) {
			JsonObject lot = element.getAsJsonObject();
			if (!lot.has("capacity")) {
				lot.addProperty("status", "");
				continue;
			}
			Integer left = minutesLeftOpen(lot.getAsJsonObject("openingHours"), now);
			lot.addProperty("status", left == null || left >= 0 ? "Open" : "Closed");
			JsonObject occupancy = new JsonObject();
			occupancy.add("total", occupancy(lot, "capacity", "occupied"));
			occupancy.add("disabled", occupancy(lot, "disabledCapacity", "disabledOccupied"));
			lot.add("occupancy", occupancy);
		}
		return lots;
	}

	/**
	 * @return free and occupied spaces, -1 each when the lot does not count them
	 */
	private static JsonObject occupancy(JsonObject lot, String capacityKey, String occupiedKey) {
		JsonObject json = new JsonObject();
		boolean counted = lot.has(capacityKey) && lot.has(occupiedKey);
		int occupied = counted ? lot.get(occupiedKey).getAsInt() : -1;
		json.addProperty("free", counted ? Math.max(0, lot.get(capacityKey).getAsInt() - occupied) : -1);
		json.addProperty("occupied", occupied);
		return json;
	}

	/**
	 * Pharmacies with their status now: "Opened", "Closing" (within the last hour) or "Closed".
	 */
	private JsonArray pharmacies(ZonedDateTime now) throws IOException {
		JsonArray pharmacies = data("pharmacies.json");
		for (JsonElement element : pharmacies) {
			JsonObject pharmacy = element.getAsJsonObject();
			Integer left = minutesLeftOpen(pharmacy.getAsJsonObject("openingHours"), now);
			String status = left == null || left < 0 ? "Closed" : left <= CLOSING_MINUTES ? "Closing" : "Opened";
			pharmacy.addProperty("status", status);
		}
		return pharmacies;
	}

	/**
	 * Zones with "opened" from today's hours, JSON null when the zone has no hours for today.
	 */
	private JsonArray pedestrianZones(ZonedDateTime now) throws IOException {
		JsonArray zones = data("pedestrianzones.json");
		for (JsonElement element : zones) {
			JsonObject zone = element.getAsJsonObject();
			Integer left = minutesLeftOpen(zone.getAsJsonObject("openingHours"), now);
			zone.add("opened", left == null ? null : new JsonPrimitive(left >= 0));
		}
		return zones;
	}

	/**
	 * @param openingHours {"monday": "08:30-19:00", ...}; a range may pass midnight ("19:00-08:30"), "00:00-24:00"
	 *                     is open all day and any other text is closed
	 * @return the minutes until today's range ends, -1 when closed now, null without hours for today
	 */
	static Integer minutesLeftOpen(JsonObject openingHours, ZonedDateTime now) {
		String day = now.getDayOfWeek().name().toLowerCase(Locale.ROOT);
		if (openingHours == null || !openingHours.has(day)) {
			return null;
		}
		Matcher m = HOURS.matcher(openingHours.get(day).getAsString().trim());
		if (!m.matches()) {
			return -1;
		}
		int start = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
		int end = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
		int t = now.getHour() * 60 + now.getMinute();
		if (start == 0 && end == 24 * 60) {
			return Integer.MAX_VALUE;
		}
		if (start < end) {
			return t >= start && t < end ? end - t : -1;
		}
		// Past midnight: open from start until the end of the day, and from midnight until end.
		return t >= start ? 24 * 60 - t + end : t < end ? end - t : -1;
	}

	/**
	 * Travel times from each origin: the straight-line distance at the measured speed, and a level from how far the
	 * speed falls below the free-flow speed (1 above 70 %, 2 above 40 %, else 3).
	 */
	private JsonArray travelTimes() throws IOException {
		JsonArray result = new JsonArray();
		for (JsonElement element : data("traveltimes.json")) {
			JsonObject from = element.getAsJsonObject().getAsJsonObject("from");
			JsonArray to = new JsonArray();
			for (JsonElement target : element.getAsJsonObject().getAsJsonArray("to")) {
				JsonObject dest = target.getAsJsonObject();
				double metres = StubServer.distance(from.get("lat").getAsDouble(), from.get("lng").getAsDouble(),
						dest.get("lat").getAsDouble(), dest.get("lng").getAsDouble());
				double speed = dest.get("speed").getAsDouble();
				double ratio = speed / dest.get("freeFlowSpeed").getAsDouble();
				JsonObject time = new JsonObject();
				time.addProperty("name", dest.get("name").getAsString());
				time.addProperty("level", ratio > 0.7 ? 1 : ratio > 0.4 ? 2 : 3);
				time.addProperty("time", (int) Math.round(metres / (speed / 3.6)));
				to.add(time);
			}
			JsonObject times = new JsonObject();
			times.add("from", from);
			times.add("to", to);
			result.add(times);
		}
		return result;
	}

	/**
	 * The four stations, with the city's temperature as their mean and its precipitation as the heaviest.
	 */
	private JsonObject weather() throws IOException {
		JsonObject stations = StubServer.readData(dataDir, "weather.json").getAsJsonObject();
		double sum = 0;
		int count = 0;
		int precipitation = 0;
		for (Map.Entry<String, JsonElement> station : stations.entrySet()) {
			JsonObject meteo = station.getValue().getAsJsonObject();
			sum += meteo.get("airTemperature").getAsDouble();
			count++;
			precipitation = Math.max(precipitation, PRECIPITATION.indexOf(meteo.get("precipitation").getAsString()));
		}
		stations.addProperty("airTemperature", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
		stations.addProperty("precipitation", PRECIPITATION.get(precipitation));
		return stations;
	}

	/**
	 * The traffic density index: the latest reading with its trend against the one before, and the mean of the
	 * readings per weekday, per month and per year (-1 where there is none).
	 */
	private JsonObject dai(ZonedDateTime now) throws IOException {
		JsonArray readings = StubServer.readData(dataDir, "dai.json").getAsJsonObject().getAsJsonArray("readings");
		double[][] days = new double[7][2];
		double[][] months = new double[12][2];
		Map<String, double[]> years = new LinkedHashMap<>();
		JsonObject latest = null;
		JsonObject previous = null;
		for (JsonElement element : readings) {
			JsonObject reading = element.getAsJsonObject();
			ZonedDateTime time = now.minusHours(reading.get("hoursAgo").getAsLong());
			double index = reading.get("index").getAsDouble();
			add(days[time.getDayOfWeek().ordinal()], index);
			add(months[time.getMonthValue() - 1], index);
			String year = String.valueOf(time.getYear());
			if (!years.containsKey(year)) {
				years.put(year, new double[2]);
			}
			add(years.get(year), index);
			if (latest == null || hoursAgo(reading) < hoursAgo(latest)) {
				previous = latest;
				latest = reading;
			} else if (previous == null || hoursAgo(reading) < hoursAgo(previous)) {
				previous = reading;
			}
		}
		JsonObject json = new JsonObject();
		if (latest != null) {
			JsonObject current = new JsonObject();
			current.addProperty("timestamp", iso(now.minusHours(hoursAgo(latest))));
			current.addProperty("index", latest.get("index").getAsInt());
			String trend = previous == null || latest.get("index").getAsInt() == previous.get("index").getAsInt() ? ""
					: latest.get("index").getAsInt() > previous.get("index").getAsInt() ? "Increasing" : "Decreasing";
			current.addProperty("trend", trend);
			json.add("current", current);
			json.addProperty("trend", trend);
		}
		JsonObject daily = new JsonObject();
		for (int i = 0; i < 7; i++) {
			daily.addProperty(DayOfWeek.of(i + 1).name().toLowerCase(Locale.ROOT), mean(days[i]));
		}
		JsonObject monthly = new JsonObject();
		for (int i = 0; i < 12; i++) {
			monthly.addProperty(Month.of(i + 1).name().toLowerCase(Locale.ROOT), mean(months[i]));
		}
		JsonObject yearly = new JsonObject();
		for (Map.Entry<String, double[]> year : years.entrySet()) {
			yearly.addProperty(year.getKey(), mean(year.getValue()));
		}
		json.add("daily", daily);
		json.add("monthly", monthly);
		json.add("yearly", yearly);
		return json;
	}

	private static long hoursAgo(JsonObject reading) {
		return reading.get("hoursAgo").getAsLong();
	}

	private static void add(double[] sumAndCount, double value) {
		sumAndCount[0] += value;
		sumAndCount[1]++;
	}

	private static double mean(double[] sumAndCount) {
		return sumAndCount[1] == 0 ? -1 : Math.round(sumAndCount[0] / sumAndCount[1] * 10) / 10.0;
	}

	/**
	 * The lines that have buses on the road, each with the mean delay of its buses.
	 */
	private JsonArray busLines() throws IOException {
		Map<String, double[]> delays = new LinkedHashMap<>();
		for (JsonElement element : data("buses.json")) {
			JsonObject bus = element.getAsJsonObject();
			String line = bus.get("line").getAsString();
			if (!delays.containsKey(line)) {
				delays.put(line, new double[2]);
			}
			add(delays.get(line), bus.get("delay").getAsDouble());
		}
		JsonArray lines = new JsonArray();
		for (Map.Entry<String, double[]> line : delays.entrySet()) {
			JsonObject json = new JsonObject();
			json.addProperty("line", line.getKey());
			json.addProperty("delay", (int) Math.round(line.getValue()[0] / line.getValue()[1]));
			lines.add(json);
		}
		return lines;
	}

	/**
	 * The buses of one line, reported now.
	 */
	private JsonArray buses(String line, ZonedDateTime now) throws IOException {
		JsonArray result = new JsonArray();
		for (JsonElement element : data("buses.json")) {
			JsonObject bus = element.getAsJsonObject();
			if (bus.get("line").getAsString().equals(line)) {
				bus.addProperty("timestamp", iso(now));
				result.add(bus);
			}
		}
		return result;
	}

	/**
	 * @return whether a parking lot or a pharmacy names this image path
	 */
	private boolean imageNamed(String path) throws IOException {
		for (String file : new String[] {"parkings.json", "pharmacies.json"}) {
			for (JsonElement element : data(file)) {
				JsonElement imageUrl = element.getAsJsonObject().get("imageUrl");
				if (imageUrl != null && imageUrl.getAsString().equals(path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Takes a question: topic, title and message are required, the e-mail address must look like one when given.
	 * Answers 201 with the question's number, 400 with the reason otherwise.
	 */
	private void sendQuestion(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StubServer.sendJson(exchange, 405, error("Method not allowed"));
			return;
		}
		JsonObject question;
		try {
			question = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			StubServer.sendJson(exchange, 400, error("The body is not a JSON object"));
			return;
		}
		for (String field : new String[] {"topic", "title", "message"}) {
			if (text(question, field).trim().isEmpty()) {
				StubServer.sendJson(exchange, 400, error("Missing field: " + field));
				return;
			}
		}
		String email = text(question, "email");
		if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
			StubServer.sendJson(exchange, 400, error("Invalid e-mail address: " + email));
			return;
		}
		JsonObject created = new JsonObject();
		created.addProperty("id", questions.incrementAndGet());
		StubServer.sendJson(exchange, 201, created);
	}

	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
	}
}
