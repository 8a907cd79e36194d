package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * One road closure: its path, the kind of each path end and its detours.
 */
public class Closure {
	private String id;
	private String title;
	private String description;
	private DateTime from;
	private DateTime to;
	/**
	 * Kind of the first and of the last path point, such as "OneWay", "Water" or "None".
	 */
	private String end1;
	private String end2;
	private List<Point> path;
	private List<Detour> routes;

	/**
	 * Id, title, description and both ends are never null. An empty or missing "from" or "to"
	 * gives null. Every element of "path" and "routes" must be a JSON object.
	 */
	public Closure(JsonObject json) {
		this.id = JsonUtils.optStringNotNull(json, "id");
		this.title = JsonUtils.optStringNotNull(json, "title");
		this.description = JsonUtils.optStringNotNull(json, "description");
		String fromStr = JsonUtils.optStringNotNull(json, "from");
		this.from = !fromStr.equals("") ? Utils.decodeDateTimeFromISOString(fromStr) : null;
		String toStr = JsonUtils.optStringNotNull(json, "to");
		this.to = !toStr.equals("") ? Utils.decodeDateTimeFromISOString(toStr) : null;
		this.end1 = JsonUtils.optStringNotNull(json, "end1");
		this.end2 = JsonUtils.optStringNotNull(json, "end2");

		ArrayList<Point> path = new ArrayList<>();
		JsonArray jPath = JsonUtils.optJsonArrayNotNull(json, "path");
		for (int i = 0; i < jPath.size(); i++) {
			path.add(new Point(jPath.get(i).getAsJsonObject()));
		}
		this.path = path;

		ArrayList<Detour> routes = new ArrayList<>();
		JsonArray jRoutes = JsonUtils.optJsonArrayNotNull(json, "routes");
		for (int i = 0; i < jRoutes.size(); i++) {
			routes.add(new Detour(jRoutes.get(i).getAsJsonObject()));
		}
		this.routes = routes;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public DateTime getFrom() {
		return from;
	}

	public DateTime getTo() {
		return to;
	}

	public String getEnd1() {
		return end1;
	}

	public String getEnd2() {
		return end2;
	}

	public List<Point> getPath() {
		return path;
	}

	public List<Detour> getRoutes() {
		return routes;
	}
}
