/*
 * Stand-in for the transit web service that the app's crws classes and the bus-line route
 * (IzmirApi.getCrwsRestAdapter) call under /api/TR_Izmir/...: place suggestions, connection search
 * with paging, connection and leg detail, delays and a line's route, all worked out from the
 * timetable in data/transit.json (see TransitTimetable). Direct connections only. Errors come back
 * as exceptionCode / exceptionMessage.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubserver.TransitTimetable.Connection;
import stubserver.TransitTimetable.Group;
import stubserver.TransitTimetable.Line;
import stubserver.TransitTimetable.Place;
import stubserver.TransitTimetable.Stop;
import stubserver.TransitTimetable.Trip;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TransitService implements HttpHandler {

	private static final String COMB_ID = "TR_Izmir";

	/**
	 * Connections in the first page of a search, and in a later page that names no maxCount.
	 */
	private static final int PAGE_SIZE = 6;

	/**
	 * Detail bits of a request (ttDetails): station coordinates, path coordinates, exact line name.
	 */
	private static final long TT_COOR = 0x100L, TT_ROUTE_COOR = 0x8000L, TT_MATCH_EXACT = 0x200000000000L;

	/**
	 * Detail bits of a timetable object request (ttInfoDetails): the item, the coordinates.
	 */
	private static final int INFO_ITEM = 1, INFO_COOR = 64;

	/**
	 * List ids: addresses (a position), stations.
	 */
	private static final int LIST_ADDRESS = 8, LIST_STATIONS = 9;

	/**
	 * Remark types: agencies, notes, exceptions in service.
	 */
	private static final int REM_OWNER = 0x2, REM_INFO = 0x8, REM_EXCEPTION = 0x4000;

	/**
	 * Search result bits besides the place errors: no connection, from and to are one place.
	 */
	private static final int RES_NOT_FOUND = 1, RES_OVERLAP = 16;

	/**
	 * A trip's delay is known from this many minutes before it leaves its first stop.
	 */
	private static final int DELAY_KNOWN_BEFORE = 60;

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
	private static final DateTimeFormatter DATE_TIME_SECS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	private static final DateTimeFormatter REQUEST_DATE_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
	private static final Locale TR = new Locale("tr", "TR");

	private final TransitTimetable timetable;

	/**
	 * The connections of each search, by handle; a connection's id is its place in the list + 1.
	 */
	private final Map<Integer, List<Connection>> searches = new ConcurrentHashMap<>();
	private final AtomicInteger lastHandle = new AtomicInteger();

	public TransitService(Path dataDir) {
		try {
			timetable = new TransitTimetable(dataDir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String> path = new ArrayList<>();
		for (String s : exchange.getRequestURI().getRawPath().split("/")) {
			if (!s.isEmpty()) {
				path.add(StubServer.decode(s));
			}
		}
		Map<String, String> q = StubServer.query(exchange);
		boolean tr = "5".equals(q.get("lang"));
		int status = 200;
		JsonObject reply;
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				throw new ServiceError(405, "405", "Method not allowed");
			}
			reply = answer(path, q, tr);
		} catch (ServiceError e) {
			status = e.status;
			reply = error(e.code, e.getMessage());
		} catch (RuntimeException e) {
			reply = error("1003", text(tr, "Geçersiz parametre: ", "Invalid parameter: ") + e.getMessage());
		}
		StubServer.sendJson(exchange, status, reply);
	}

	private JsonObject answer(List<String> path, Map<String, String> q, boolean tr) throws ServiceError {
		if (path.size() < 3 || !path.get(0).equals("api")) {
			throw new ServiceError(404, "404", text(tr, "Bilinmeyen istek", "Unknown request"));
		}
		if (!path.get(1).equals(COMB_ID)) {
			throw new ServiceError(200, "1000", text(tr, "Bilinmeyen tarife birleşimi: ", "Unknown timetable combination: ") + path.get(1));
		}
		if (isEmpty(q.get("userId"))) {
			throw new ServiceError(200, "1001", text(tr, "Kullanıcı kimliği eksik", "Missing user id"));
		}
		String what = path.get(2);
		List<String> rest = path.subList(3, path.size());
		if (what.equals("globalListItems") && rest.size() <= 1) {
			return globalListItems(listId(rest), q);
		} else if (what.equals("timetableObjects") && rest.size() <= 1) {
			return timetableObjects(listId(rest), q);
		} else if (what.equals("pointToGlobalListItem") && rest.size() <= 1) {
			return pointToGlobalListItem(listId(rest), q);
		} else if (what.equals("connections") && rest.isEmpty()) {
			return searchConnections(q, tr);
		} else if (what.equals("connections") && rest.size() == 1) {
			return connectionsPage(search(rest.get(0), tr), q, tr);
		} else if (what.equals("connections") && rest.size() == 2) {
			return connectionJson(connection(rest.get(0), rest.get(1), tr), longParam(q, "ttDetails"), tr);
		} else if (what.equals("connections") && rest.size() == 3) {
			Connection c = connection(rest.get(0), rest.get(1), tr);
			if (!rest.get(2).equals("0")) {
				// direct connections have the one leg 0
				throw new ServiceError(200, "1003", text(tr, "Bilinmeyen yolculuk bölümü: ", "Unknown connection part: ") + rest.get(2));
			}
			JsonArray data = new JsonArray();
			data.add(legJson(c, longParam(q, "ttDetails"), tr));
			JsonObject o = new JsonObject();
			o.add("data", data);
			return o;
		} else if (what.equals("delays") && rest.isEmpty()) {
			return delays(q, tr);
		} else if (what.equals("timetables") && rest.size() == 2 && rest.get(1).equals("trains")) {
			return lineRoute(Integer.parseInt(rest.get(0)), q, tr);
		}
		throw new ServiceError(404, "404", text(tr, "Bilinmeyen istek", "Unknown request"));
	}

	/**
	 * The list searched: the path segment after the request name, 0 (all lists) without one.
	 */
	private static int listId(List<String> rest) {
		return rest.isEmpty() ? 0 : Integer.parseInt(rest.get(0));
	}

	/**
	 * Places by mask, optionally followed by "§loc: lat; lng" (nearer places first); an empty
	 * mask gives the places nearest to that position, or nothing without one.
	 */
	private JsonObject globalListItems(int listId, Map<String, String> q) {
		String mask = q.containsKey("mask") ? q.get("mask") : "";
		double[] pos = null;
		int i = mask.indexOf("\u00A7loc:");
		if (i >= 0) {
			pos = TransitTimetable.parseCoords(mask.substring(i + 5));
			mask = mask.substring(0, i);
		}
		int maxCount = intParam(q, "maxCount", Integer.MAX_VALUE);
		JsonArray data = new JsonArray();
		if ((listId == 0 || listId == LIST_STATIONS) && (pos != null || !mask.trim().isEmpty())) {
			for (Group g : timetable.suggest(mask, pos)) {
				if (data.size() >= maxCount) {
					break;
				}
				data.add(itemJson(g));
			}
		}
		JsonObject o = new JsonObject();
		o.add("data", data);
		return o;
	}

	/**
	 * Places by mask with their lines and vehicle types; a "loc: lat lng" mask gives that
	 * position as an address.
	 */
	private JsonObject timetableObjects(int listId, Map<String, String> q) {
		String mask = q.containsKey("mask") ? q.get("mask").trim() : "";
		int details = intParam(q, "ttInfoDetails", INFO_ITEM | INFO_COOR);
		int maxCount = intParam(q, "maxCount", Integer.MAX_VALUE);
		JsonArray data = new JsonArray();
		if (mask.startsWith("loc:")) {
			double[] c = TransitTimetable.parseCoords(mask.substring(4));
			if (c != null && (listId == 0 || listId == LIST_ADDRESS)) {
				JsonObject item = new JsonObject();
				item.addProperty("listId", LIST_ADDRESS);
				item.addProperty("name", mask);
				item.addProperty("coorX", c[0]);
				item.addProperty("coorY", c[1]);
				data.add(timetableObjectJson(item, c[0], c[1], new LinkedHashSet<Line>(), 0, details));
			}
		} else if ((listId == 0 || listId == LIST_STATIONS) && !mask.isEmpty()) {
			for (Group g : timetable.suggest(mask, null)) {
				if (data.size() >= maxCount) {
					break;
				}
				Set<Line> lines = new LinkedHashSet<>();
				for (Line l : timetable.lines) {
					for (Stop s : g.stops) {
						if (l.stops.contains(s)) {
							lines.add(l);
						}
					}
				}
				data.add(timetableObjectJson(itemJson(g), g.lat(), g.lng(), lines, g.stops.size(), details));
			}
		}
		JsonObject o = new JsonObject();
		o.add("data", data);
		return o;
	}

	private static JsonObject timetableObjectJson(JsonObject item, double lat, double lng, Set<Line> lines, int stCount, int details) {
		JsonObject o = new JsonObject();
		if ((details & INFO_ITEM) != 0) {
			o.add("item", item);
		}
		StringBuilder names = new StringBuilder();
		JsonArray types = new JsonArray();
		Set<Integer> seen = new HashSet<>();
		for (Line l : lines) {
			names.append(names.length() > 0 ? ", " : "").append(l.num);
			if (seen.add(l.type)) {
				types.add(new JsonPrimitive(l.type));
			}
		}
		o.addProperty("lines", names.toString());
		o.add("trTypeId", types);
		o.addProperty("stCount", stCount);
		if ((details & INFO_COOR) != 0) {
			o.addProperty("coorX", lat);
			o.addProperty("coorY", lng);
		}
		return o;
	}

	/**
	 * The place nearest to the point; no data when none is near.
	 */
	private JsonObject pointToGlobalListItem(int listId, Map<String, String> q) {
		Group g = timetable.nearest(Double.parseDouble(q.get("coorX")), Double.parseDouble(q.get("coorY")));
		JsonObject o = new JsonObject();
		if (g != null && (listId == 0 || listId == LIST_STATIONS)) {
			o.add("data", itemJson(g));
		}
		return o;
	}

	private static JsonObject itemJson(Group g) {
		JsonObject o = new JsonObject();
		o.addProperty("listId", LIST_STATIONS);
		o.addProperty("item", g.id);
		o.addProperty("name", g.name);
		o.addProperty("coorX", g.lat());
		o.addProperty("coorY", g.lng());
		return o;
	}

	/**
	 * Direct connections leaving after dateTime (isDep) or arriving by it, by the vehicle types of
	 * trTypeId; the first page under a new handle, or the result bits of the places that could not
	 * be resolved. maxChange and minTime are met by every direct connection.
	 */
	private JsonObject searchConnections(Map<String, String> q, boolean tr) {
		Place from = timetable.resolve(q.get("from"));
		Place to = timetable.resolve(q.get("to"));
		int result = from.error * 32 | to.error * 1024;
		if (result == 0 && from.nearest().group == to.nearest().group) {
			result = RES_OVERLAP;
		}
		LocalDateTime time = q.containsKey("dateTime") ? LocalDateTime.parse(q.get("dateTime"), REQUEST_DATE_TIME) : now();
		boolean byArrival = "false".equals(q.get("isDep"));
		Set<Integer> types = new HashSet<>();
		if (!isEmpty(q.get("trTypeId"))) {
			for (String s : q.get("trTypeId").split(",")) {
				types.add(Integer.parseInt(s.trim()));
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("combId", COMB_ID);
		if (result == 0) {
			List<Connection> conns = timetable.findConnections(from, to, types, time.toLocalDate(), byArrival);
			int start = 0, end = 0;
			if (byArrival) {
				while (end < conns.size() && !conns.get(end).arr().isAfter(time)) {
					end++;
				}
				start = Math.max(0, end - PAGE_SIZE);
			} else {
				while (start < conns.size() && conns.get(start).dep().isBefore(time)) {
					start++;
				}
				end = Math.min(conns.size(), start + PAGE_SIZE);
			}
			if (start < end) {
				int handle = lastHandle.incrementAndGet();
				searches.put(handle, conns);
				o.addProperty("handle", handle);
				o.add("connInfo", connectionListJson(conns, start, end, tr));
			} else {
				result = RES_NOT_FOUND;
			}
		}
		o.addProperty("result", result);
		return o;
	}

	/**
	 * The connections of a search before connId (prevConn=true), after it (prevConn=false) or from
	 * it on (listedConnCount).
	 */
	private JsonObject connectionsPage(List<Connection> conns, Map<String, String> q, boolean tr) throws ServiceError {
		int i = indexOf(conns, q.get("connId"), tr);
		int n = intParam(q, "maxCount", PAGE_SIZE);
		int start, end;
		if (q.containsKey("listedConnCount")) {
			start = i;
			end = Math.min(conns.size(), i + n);
		} else if ("true".equals(q.get("prevConn"))) {
			start = Math.max(0, i - n);
			end = i;
		} else {
			start = i + 1;
			end = Math.min(conns.size(), i + 1 + n);
		}
		return connectionListJson(conns, start, end, tr);
	}

	private JsonObject connectionListJson(List<Connection> conns, int start, int end, boolean tr) {
		JsonObject o = new JsonObject();
		o.addProperty("allowPrev", start > 0);
		o.addProperty("allowNext", end < conns.size());
		JsonArray list = new JsonArray();
		for (Connection c : conns.subList(start, end)) {
			list.add(connectionJson(c, 0, tr));
		}
		o.add("connections", list);
		return o;
	}

	private List<Connection> search(String handle, boolean tr) throws ServiceError {
		List<Connection> ret = searches.get(Integer.parseInt(handle));
		if (ret == null) {
			throw new ServiceError(200, "1002", text(tr, "Bilinmeyen arama: ", "Unknown search handle: ") + handle);
		}
		return ret;
	}

	private Connection connection(String handle, String connId, boolean tr) throws ServiceError {
		List<Connection> conns = search(handle, tr);
		return conns.get(indexOf(conns, connId, tr));
	}

	private static int indexOf(List<Connection> conns, String connId, boolean tr) throws ServiceError {
		int i = Integer.parseInt(connId) - 1;
		if (i < 0 || i >= conns.size()) {
			throw new ServiceError(200, "1002", text(tr, "Bilinmeyen bağlantı: ", "Unknown connection: ") + connId);
		}
		return i;
	}

	/**
	 * A connection with its fares (one price set per fare of the line), agency, exceptions in
	 * service and its one leg.
	 */
	private JsonObject connectionJson(Connection c, long details, boolean tr) {
		Line l = c.trip.line;
		JsonObject o = new JsonObject();
		o.addProperty("combId", COMB_ID);
		o.addProperty("id", c.id);
		o.addProperty("distance", km(c.trip.km(c.from, c.to), tr));
		o.addProperty("timeLength", duration(c.trip.minute(c.to) - c.trip.minute(c.from), tr));
		JsonArray prices = new JsonArray();
		for (Map.Entry<String, Double> f : l.fares.entrySet()) {
			JsonObject sub = new JsonObject();
			sub.addProperty("price", money(f.getValue(), tr));
			sub.addProperty("priceDest", f.getKey());
			JsonArray subs = new JsonArray();
			subs.add(sub);
			JsonObject section = new JsonObject();
			section.addProperty("station1", c.trip.stops.get(c.from).name);
			section.addProperty("station2", c.trip.stops.get(c.to).name);
			section.add("prices", subs);
			JsonArray sections = new JsonArray();
			sections.add(section);
			JsonObject price = new JsonObject();
			price.addProperty("reduction", prices.size());
			price.addProperty("price", money(f.getValue(), tr));
			price.add("sections", sections);
			prices.add(price);
			if (prices.size() == 1) {
				o.addProperty("price", money(f.getValue(), tr));
			}
		}
		o.add("prices", prices);
		JsonArray remarks = new JsonArray();
		remarks.add(remarkJson(REM_OWNER, l.agency));
		addExceptions(remarks, c.trip, c.from, c.to);
		o.add("remarks", remarksJson(remarks));
		JsonArray trains = new JsonArray();
		trains.add(legJson(c, details, tr));
		o.add("trains", trains);
		return o;
	}

	private JsonObject legJson(Connection c, long details, boolean tr) {
		JsonObject o = new JsonObject();
		o.addProperty("from", c.from);
		o.addProperty("to", c.to);
		o.addProperty("dateTime1", c.dep().format(DATE_TIME));
		o.addProperty("dateTime2", c.arr().format(DATE_TIME));
		o.addProperty("linkDist", 0);
		o.addProperty("distance", km(c.trip.km(c.from, c.to), tr));
		o.addProperty("timeLength", duration(c.trip.minute(c.to) - c.trip.minute(c.from), tr));
		o.addProperty("delay", knownDelay(c.trip, now()));
		o.addProperty("delayQuery", c.trip.getKey());
		o.add("trainData", trainDataJson(c.trip, c.from, c.to, details, tr));
		return o;
	}

	/**
	 * A trip with its whole route; coordinates of the stations and of the path from each stop to
	 * the next only when ttDetails asks for them.
	 */
	private JsonObject trainDataJson(Trip t, int from, int to, long details, boolean tr) {
		Line l = t.line;
		JsonObject info = new JsonObject();
		info.addProperty("ttIndex", l.timetable);
		info.addProperty("train", (l.index + 1) * 100000 + t.dir * 10000 + t.start);
		info.addProperty("num1", l.num);
		info.addProperty("type", l.category);
		info.addProperty("typeName", l.category);
		info.addProperty("color", l.color);
		info.addProperty("id", l.type);
		info.add("fixedCodes", codesJson(l.codes));
		JsonArray remarks = new JsonArray();
		if (!l.note.isEmpty()) {
			remarks.add(remarkJson(REM_INFO, l.note));
		}
		addExceptions(remarks, t, from, to);
		JsonArray route = new JsonArray();
		int last = t.stops.size() - 1;
		for (int k = 0; k <= last; k++) {
			Stop s = t.stops.get(k);
			JsonObject station = new JsonObject();
			station.addProperty("station", s.id);
			station.addProperty("name", s.name);
			station.add("fixedCodes", codesJson(s.codes));
			if ((details & TT_COOR) != 0) {
				station.addProperty("coorX", s.lat);
				station.addProperty("coorY", s.lng);
			}
			JsonObject stop = new JsonObject();
			stop.add("station", station);
			int m = t.minute(k);
			String time = (m % 1440) / 60 + ":" + String.format(Locale.ROOT, "%02d", m % 60);
			if (k > 0) {
				stop.addProperty("arrTime", time);
				stop.addProperty("arrCycle", m / 1440);
			}
			if (k < last) {
				stop.addProperty("depTime", time);
				stop.addProperty("depCycle", m / 1440);
			}
			stop.addProperty("dist", km(t.km(0, k), tr));
			if ((details & TT_ROUTE_COOR) != 0 && k < last) {
				JsonArray lats = new JsonArray();
				JsonArray lngs = new JsonArray();
				for (Stop p : Arrays.asList(s, t.stops.get(k + 1))) {
					lats.add(new JsonPrimitive(p.lat));
					lngs.add(new JsonPrimitive(p.lng));
				}
				stop.add("coorX", lats);
				stop.add("coorY", lngs);
			}
			route.add(stop);
		}
		JsonObject o = new JsonObject();
		o.add("info", info);
		o.add("remarks", remarksJson(remarks));
		o.add("route", route);
		return o;
	}

	/**
	 * Adds an exception remark for each section of the line with an exception in service that
	 * lies on the trip up to the stop "to"; a section that ends by the stop "from" is before start.
	 */
	private static void addExceptions(JsonArray remarks, Trip t, int from, int to) {
		for (Object[] x : t.line.exceptions) {
			int a = t.stops.indexOf(x[0]);
			int b = t.stops.indexOf(x[1]);
			int lo = Math.min(a, b), hi = Math.max(a, b);
			if (lo < 0 || lo >= to) {
				continue;
			}
			String[] fields = new String[10];
			Arrays.fill(fields, "");
			fields[1] = t.stops.get(lo).name + " - " + t.stops.get(hi).name;
			fields[2] = (String) x[2];
			fields[6] = hi <= from ? "1" : "0";
			fields[9] = (String) x[3];
			remarks.add(remarkJson(REM_EXCEPTION, String.join("|", fields)));
		}
	}

	private static JsonObject remarkJson(int type, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("text", text);
		return o;
	}

	private static JsonObject remarksJson(JsonArray remarks) {
		JsonObject o = new JsonObject();
		o.add("remarks", remarks);
		return o;
	}

	private JsonArray codesJson(List<String> codes) {
		JsonArray ret = new JsonArray();
		for (String c : codes) {
			JsonObject o = new JsonObject();
			o.addProperty("text", c);
			o.addProperty("desc", timetable.codes.get(c));
			ret.add(o);
		}
		return ret;
	}

	/**
	 * The line's delay while its trip runs (from DELAY_KNOWN_BEFORE minutes before it starts until
	 * it ends), else -1 (unknown).
	 */
	private static int knownDelay(Trip t, LocalDateTime now) {
		int delay = t.line.delay;
		boolean running = !now.isBefore(t.time(0).minusMinutes(DELAY_KNOWN_BEFORE))
				&& !now.isAfter(t.time(t.stops.size() - 1).plusMinutes(delay));
		return running ? delay : -1;
	}

	/**
	 * The delay of the trip a delayQuery names and the last stop it has passed; no info while its
	 * delay is not known.
	 */
	private JsonObject delays(Map<String, String> q, boolean tr) throws ServiceError {
		String key = q.get("delayQuery");
		Trip t = key == null ? null : timetable.tripByKey(key);
		if (t == null) {
			throw new ServiceError(200, "1005", text(tr, "Bilinmeyen gecikme sorgusu: ", "Unknown delay query: ") + key);
		}
		LocalDateTime now = LocalDateTime.now().withNano(0);
		JsonArray info = new JsonArray();
		int delay = knownDelay(t, now);
		if (delay >= 0) {
			int pos = -1;
			for (int k = 0; k < t.stops.size(); k++) {
				if (!t.time(k).plusMinutes(delay).isAfter(now)) {
					pos = k;
				}
			}
			Stop dest = t.stops.get(t.stops.size() - 1);
			JsonObject p = new JsonObject();
			p.addProperty("requested", key);
			p.addProperty("number", t.line.num);
			p.addProperty("category", t.line.category);
			p.addProperty("name", t.line.fullName());
			p.addProperty("direction", dest.name);
			p.addProperty("directionKey", dest.id);
			p.addProperty("position", pos < 0 ? "" : t.stops.get(pos).name);
			p.addProperty("positionKey", pos < 0 ? 0 : t.stops.get(pos).id);
			p.addProperty("regularDep", t.time(0).format(DATE_TIME));
			p.addProperty("actualDep", t.time(0).plusMinutes(delay).format(DATE_TIME));
			p.addProperty("delay", String.valueOf(delay));
			if (pos >= 0) {
				p.addProperty("coorX", t.stops.get(pos).lat);
				p.addProperty("coorY", t.stops.get(pos).lng);
			}
			info.add(p);
		}
		JsonObject o = new JsonObject();
		o.addProperty("state", 0);
		o.addProperty("actualDateTime", now.format(DATE_TIME_SECS));
		o.addProperty("requested", key);
		o.add("info", info);
		return o;
	}

	/**
	 * The next trip of each direction (at most maxCount) of the timetable's lines named by mask
	 * (exactly, when ttDetails says so).
	 */
	private JsonObject lineRoute(int tt, Map<String, String> q, boolean tr) throws ServiceError {
		String mask = q.containsKey("mask") ? q.get("mask").trim() : "";
		long details = longParam(q, "ttDetails");
		int maxCount = intParam(q, "maxCount", Integer.MAX_VALUE);
		JsonArray data = new JsonArray();
		for (Line l : timetable.lines) {
			boolean match = (details & TT_MATCH_EXACT) != 0 ? l.num.equalsIgnoreCase(mask)
					: TransitTimetable.fold(l.num).contains(TransitTimetable.fold(mask));
			if (l.timetable != tt || !match) {
				continue;
			}
			for (int dir = 0; dir < 2 && data.size() < maxCount; dir++) {
				Trip t = timetable.nextTrip(l, dir, now());
				data.add(trainDataJson(t, 0, t.stops.size() - 1, details, tr));
			}
		}
		if (data.size() == 0) {
			throw new ServiceError(200, "1004", text(tr, "Hat bulunamadı: ", "Line not found: ") + mask);
		}
		JsonObject o = new JsonObject();
		o.add("data", data);
		return o;
	}

	private static LocalDateTime now() {
		return LocalDateTime.now().withSecond(0).withNano(0);
	}

	private static String km(double km, boolean tr) {
		return String.format(tr ? TR : Locale.ENGLISH, "%.1f km", km);
	}

	private static String money(double value, boolean tr) {
		return String.format(tr ? TR : Locale.ENGLISH, "%.2f TL", value);
	}

	private static String duration(int minutes, boolean tr) {
		String min = minutes % 60 + (tr ? " dk" : " min");
		return minutes < 60 ? min : minutes / 60 + (tr ? " sa " : " h ") + min;
	}

	private static String text(boolean tr, String trText, String enText) {
		return tr ? trText : enText;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The parameter's positive value, else the default.
	 */
	private static int intParam(Map<String, String> q, String name, int def) {
		int v = isEmpty(q.get(name)) ? 0 : Integer.parseInt(q.get(name));
		return v > 0 ? v : def;
	}

	private static long longParam(Map<String, String> q, String name) {
		return isEmpty(q.get(name)) ? 0 : Long.parseLong(q.get(name));
	}

	private static JsonObject error(String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("exceptionCode", code);
		o.addProperty("exceptionMessage", message);
		return o;
	}

	private static class ServiceError extends Exception {
		final int status;
		final String code;

		ServiceError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}
}
