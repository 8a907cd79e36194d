/*
 * Stand-in data for the transit web service (see TransitService): the small timetable of
 * data/transit.json (stops, lines with their stop sequences and departures) and the searches done
 * on it. Every line runs both ways with the same departure pattern.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class TransitTimetable {

	/**
	 * Stops this close to a "loc:" position (in metres) count as that place.
	 */
	static final double WALK_RADIUS = 1000;

	/**
	 * The stop nearest to a tapped point is named only within this distance (in metres).
	 */
	static final double POINT_RADIUS = 1500;

	/**
	 * Fixed code text → its description.
	 */
	final Map<String, String> codes = new LinkedHashMap<>();
	final List<Stop> stops = new ArrayList<>();
	/**
	 * Stops sharing one name make one place (e.g. the metro station and the bus stop "Konak").
	 */
	final List<Group> groups = new ArrayList<>();
	final List<Line> lines = new ArrayList<>();

	TransitTimetable(Path dataDir) throws IOException {
		JsonObject root = StubServer.readData(dataDir, "transit.json").getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("codes").entrySet()) {
			codes.put(e.getKey(), e.getValue().getAsString());
		}
		Map<String, Stop> byKey = new LinkedHashMap<>();
		Map<String, Group> byName = new LinkedHashMap<>();
		for (JsonElement e : root.getAsJsonArray("stops")) {
			JsonObject o = e.getAsJsonObject();
			Stop s = new Stop(stops.size() + 1, o.get("name").getAsString(), o.get("lat").getAsDouble(), o.get("lng").getAsDouble(), strings(o.getAsJsonArray("codes")));
			stops.add(s);
			byKey.put(o.get("id").getAsString(), s);
			s.group = byName.get(s.name);
			if (s.group == null) {
				s.group = new Group(groups.size() + 1, s.name);
				groups.add(s.group);
				byName.put(s.name, s.group);
			}
			s.group.stops.add(s);
		}
		for (JsonElement e : root.getAsJsonArray("lines")) {
			JsonObject o = e.getAsJsonObject();
			Line l = new Line();
			l.index = lines.size();
			l.num = o.get("num").getAsString();
			l.category = o.get("category").getAsString();
			l.type = o.get("type").getAsInt();
			l.timetable = o.get("timetable").getAsInt();
			l.agency = o.get("agency").getAsString();
			int rgb = Integer.parseInt(o.get("color").getAsString().substring(1), 16);
			// CRWS colours keep red in the low byte and blue in the high one; alpha 0 is opaque
			l.color = ((rgb >> 16) & 0xff) | (rgb & 0xff00) | ((rgb & 0xff) << 16);
			l.codes = strings(o.getAsJsonArray("codes"));
			l.delay = o.get("delay").getAsInt();
			l.note = o.has("note") ? o.get("note").getAsString() : "";
			for (String key : strings(o.getAsJsonArray("stops"))) {
				l.stops.add(byKey.get(key));
			}
			l.reversed.addAll(l.stops);
			Collections.reverse(l.reversed);
			JsonArray minutes = o.getAsJsonArray("minutes");
			l.minutes = new int[minutes.size()];
			for (int i = 0; i < l.minutes.length; i++) {
				l.minutes[i] = minutes.get(i).getAsInt();
			}
			for (String d : strings(o.getAsJsonArray("departures"))) {
				// "HH:mm" or "HH:mm-HH:mm/every"
				String[] range = d.split("[-/]");
				int last = range.length > 1 ? minuteOfDay(range[1]) : minuteOfDay(range[0]);
				int every = range.length > 2 ? Integer.parseInt(range[2]) : 1;
				for (int m = minuteOfDay(range[0]); m <= last; m += every) {
					l.departures.add(m);
				}
			}
			Collections.sort(l.departures);
			for (Map.Entry<String, JsonElement> f : o.getAsJsonObject("fares").entrySet()) {
				l.fares.put(f.getKey(), f.getValue().getAsDouble());
			}
			if (o.has("exceptions")) {
				for (JsonElement x : o.getAsJsonArray("exceptions")) {
					JsonObject xo = x.getAsJsonObject();
					l.exceptions.add(new Object[] {byKey.get(xo.get("from").getAsString()), byKey.get(xo.get("to").getAsString()),
							xo.get("reason").getAsString(), xo.get("id").getAsString()});
				}
			}
			lines.add(l);
		}
	}

	private static List<String> strings(JsonArray a) {
		List<String> ret = new ArrayList<>();
		if (a != null) {
			for (JsonElement e : a) {
				ret.add(e.getAsString());
			}
		}
		return ret;
	}

	private static int minuteOfDay(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/**
	 * Lower case without Turkish diacritics, so "karsiyaka" finds "Karşıyaka".
	 */
	static String fold(String s) {
		String l = s.toLowerCase(new Locale("tr"));
		StringBuilder b = new StringBuilder(l.length());
		for (char c : l.toCharArray()) {
			int i = "ıişğüöçâîû".indexOf(c);
			b.append(i < 0 ? c : "iisguocaiu".charAt(i));
		}
		return b.toString().trim();
	}

	/**
	 * Reads "lat lng" (separated by spaces, ';' or ','); null when it is not two numbers.
	 */
	static double[] parseCoords(String s) {
		String[] p = s.trim().split("[\\s;,]+");
		if (p.length != 2) {
			return null;
		}
		try {
			return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Group groupByName(String name) {
		String f = fold(name);
		for (Group g : groups) {
			if (fold(g.name).equals(f)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Places whose name holds the mask (all for an empty mask): names starting with it first,
	 * then those with a word starting with it, then by distance from the optional position, then
	 * by name.
	 */
	List<Group> suggest(String mask, final double[] optPos) {
		final String f = fold(mask);
		List<Group> ret = new ArrayList<>();
		for (Group g : groups) {
			if (fold(g.name).contains(f)) {
				ret.add(g);
			}
		}
		Collections.sort(ret, new Comparator<Group>() {
			@Override
			public int compare(Group a, Group b) {
				int c = Integer.compare(rank(a), rank(b));
				if (c == 0 && optPos != null) {
					c = Double.compare(a.distanceTo(optPos[0], optPos[1]), b.distanceTo(optPos[0], optPos[1]));
				}
				return c != 0 ? c : a.name.compareTo(b.name);
			}

			private int rank(Group g) {
				String n = fold(g.name);
				return n.startsWith(f) ? 0 : (n.contains(" " + f) ? 1 : 2);
			}
		});
		return ret;
	}

	/**
	 * The place with the stop nearest to the point, or null when no stop is within POINT_RADIUS.
	 */
	Group nearest(double lat, double lng) {
		Group ret = null;
		double best = POINT_RADIUS;
		for (Group g : groups) {
			double d = g.distanceTo(lat, lng);
			if (d <= best) {
				best = d;
				ret = g;
			}
		}
		return ret;
	}

	/**
	 * Resolves a place as the search sends it: "loc: lat lng", "!" + a listed name, or typed text.
	 */
	Place resolve(String text) {
		Place p = new Place();
		String t = text == null ? "" : text.trim();
		if (t.startsWith("loc:")) {
			double[] c = parseCoords(t.substring(4));
			if (c == null) {
				p.error = Place.ERROR;
			} else {
				for (Stop s : stops) {
					double d = StubServer.distance(c[0], c[1], s.lat, s.lng);
					if (d <= WALK_RADIUS) {
						p.stops.put(s, d);
					}
				}
				if (p.stops.isEmpty()) {
					p.error = Place.BAD;
				}
			}
		} else if (t.isEmpty() || t.equals("!")) {
			p.error = Place.MISSING;
		} else {
			Group g = groupByName(t.startsWith("!") ? t.substring(1) : t);
			if (g == null && !t.startsWith("!")) {
				List<Group> found = suggest(t, null);
				if (found.size() > 1) {
					p.error = Place.NOT_UNIQUE;
				} else if (found.size() == 1) {
					g = found.get(0);
				}
			}
			if (g != null) {
				for (Stop s : g.stops) {
					p.stops.put(s, 0.0);
				}
			} else if (p.error == 0) {
				p.error = Place.ERROR;
			}
		}
		return p;
	}

	/**
	 * Direct connections from one place to the other on the service days around the given day,
	 * by lines of the given types (all for an empty set), in order of departure (or of arrival),
	 * numbered from 1. On each line and direction the stops nearest to both places are used.
	 */
	List<Connection> findConnections(Place from, Place to, Set<Integer> types, LocalDate day, final boolean byArrival) {
		List<Connection> ret = new ArrayList<>();
		for (Line l : lines) {
			if (!types.isEmpty() && !types.contains(l.type)) {
				continue;
			}
			for (int dir = 0; dir < 2; dir++) {
				List<Stop> st = l.stops(dir);
				int bestFrom = -1, bestTo = -1;
				double best = Double.MAX_VALUE;
				for (int i = 0; i < st.size(); i++) {
					if (!from.stops.containsKey(st.get(i))) {
						continue;
					}
					for (int j = i + 1; j < st.size(); j++) {
						if (to.stops.containsKey(st.get(j))) {
							double cost = from.stops.get(st.get(i)) + to.stops.get(st.get(j));
							if (cost < best || (cost == best && j - i < bestTo - bestFrom)) {
								best = cost;
								bestFrom = i;
								bestTo = j;
							}
						}
					}
				}
				for (LocalDate d = day.minusDays(1); bestFrom >= 0 && !d.isAfter(day.plusDays(1)); d = d.plusDays(1)) {
					for (int start : l.departures) {
						ret.add(new Connection(new Trip(l, dir, d, start), bestFrom, bestTo));
					}
				}
			}
		}
		Collections.sort(ret, new Comparator<Connection>() {
			@Override
			public int compare(Connection a, Connection b) {
				int c = byArrival ? a.arr().compareTo(b.arr()) : a.dep().compareTo(b.dep());
				return c != 0 ? c : (byArrival ? a.dep().compareTo(b.dep()) : a.arr().compareTo(b.arr()));
			}
		});
		for (int i = 0; i < ret.size(); i++) {
			ret.get(i).id = i + 1;
		}
		return ret;
	}

	/**
	 * The first trip of the line in this direction that leaves its first stop at or after the
	 * given time, or null.
	 */
	Trip nextTrip(Line l, int dir, LocalDateTime time) {
		for (LocalDate d = time.toLocalDate().minusDays(1); !d.isAfter(time.toLocalDate().plusDays(1)); d = d.plusDays(1)) {
			for (int start : l.departures) {
				Trip t = new Trip(l, dir, d, start);
				if (!t.time(0).isBefore(time)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * The trip that {@link Trip#getKey()} names, or null.
	 */
	Trip tripByKey(String key) {
		try {
			String[] p = key.split(":");
			Line l = lines.get(Integer.parseInt(p[0]));
			int dir = Integer.parseInt(p[1]);
			int start = Integer.parseInt(p[2]);
			return l.departures.contains(start) && (dir == 0 || dir == 1) ? new Trip(l, dir, LocalDate.parse(p[3]), start) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static class Stop {
		final int id;
		final String name;
		final double lat;
		final double lng;
		final List<String> codes;
		Group group;

		Stop(int id, String name, double lat, double lng, List<String> codes) {
			this.id = id;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.codes = codes;
		}
	}

	static class Group {
		final int id;
		final String name;
		final List<Stop> stops = new ArrayList<>();

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}

		double lat() {
			double sum = 0;
			for (Stop s : stops) {
				sum += s.lat;
			}
			return sum / stops.size();
		}

		double lng() {
			double sum = 0;
			for (Stop s : stops) {
				sum += s.lng;
			}
			return sum / stops.size();
		}

		/**
		 * Distance in metres from the point to the nearest stop of this place.
		 */
		double distanceTo(double lat, double lng) {
			double ret = Double.MAX_VALUE;
			for (Stop s : stops) {
				ret = Math.min(ret, StubServer.distance(lat, lng, s.lat, s.lng));
			}
			return ret;
		}
	}

	static class Line {
		int index;
		String num;
		String category;
		/**
		 * Vehicle type: 1 train, 2 bus, 3 tram, 5 metro, 6 ship.
		 */
		int type;
		int timetable;
		String agency;
		int color;
		List<String> codes;
		/**
		 * The delay its vehicles run with now, in minutes.
		 */
		int delay;
		String note;
		final List<Stop> stops = new ArrayList<>();
		/**
		 * The stops the other way (direction 1).
		 */
		final List<Stop> reversed = new ArrayList<>();
		/**
		 * Minutes from the first stop to each stop.
		 */
		int[] minutes;
		/**
		 * Minutes of the service day at which trips leave the first stop (either way).
		 */
		final List<Integer> departures = new ArrayList<>();
		final Map<String, Double> fares = new LinkedHashMap<>();
		/**
		 * {from stop, to stop, reason, id} of each section with an exception in service.
		 */
		final List<Object[]> exceptions = new ArrayList<>();

		List<Stop> stops(int dir) {
			return dir == 1 ? reversed : stops;
		}

		int offset(int dir, int k) {
			int n = minutes.length - 1;
			return dir == 0 ? minutes[k] : minutes[n] - minutes[n - k];
		}

		String fullName() {
			return category + " " + num;
		}
	}

	/**
	 * One run of a line in one direction on one service day.
	 */
	static class Trip {
		final Line line;
		final int dir;
		final LocalDate day;
		final int start;
		final List<Stop> stops;

		Trip(Line line, int dir, LocalDate day, int start) {
			this.line = line;
			this.dir = dir;
			this.day = day;
			this.start = start;
			this.stops = line.stops(dir);
		}

		/**
		 * Minute of the service day at stop k (past 1440 after midnight).
		 */
		int minute(int k) {
			return start + line.offset(dir, k);
		}

		LocalDateTime time(int k) {
			return day.atStartOfDay().plusMinutes(minute(k));
		}

		/**
		 * Kilometres travelled from stop a to stop b.
		 */
		double km(int a, int b) {
			double m = 0;
			for (int k = a; k < b; k++) {
				m += StubServer.distance(stops.get(k).lat, stops.get(k).lng, stops.get(k + 1).lat, stops.get(k + 1).lng);
			}
			return m / 1000;
		}

		/**
		 * Names this trip in delay queries.
		 */
		String getKey() {
			return line.index + ":" + dir + ":" + start + ":" + day;
		}
	}

	static class Connection {
		int id;
		final Trip trip;
		final int from;
		final int to;

		Connection(Trip trip, int from, int to) {
			this.trip = trip;
			this.from = from;
			this.to = to;
		}

		LocalDateTime dep() {
			return trip.time(from);
		}

		LocalDateTime arr() {
			return trip.time(to);
		}
	}

	/**
	 * A resolved search place: its stops with the walk (in metres) to each, or an error.
	 */
	static class Place {
		/**
		 * Error values, shifted into the search result's "from" (×32) or "to" (×1024) bits.
		 */
		static final int ERROR = 1, NOT_UNIQUE = 2, MISSING = 4, BAD = 8;

		final Map<Stop, Double> stops = new LinkedHashMap<>();
		int error;

		Stop nearest() {
			Stop ret = null;
			for (Map.Entry<Stop, Double> e : stops.entrySet()) {
				if (ret == null || e.getValue() < stops.get(ret)) {
					ret = e.getKey();
				}
			}
			return ret;
		}
	}
}
