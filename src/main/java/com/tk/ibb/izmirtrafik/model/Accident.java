/*
 * Turns one accident object of the traffic API into a title, a description, validity times and a
 * map position. Every field is set once in the constructor and is only read afterwards.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import org.joda.time.DateTime;

/**
 * One traffic accident.
 */
public class Accident {
	private String title;
	private String description;
	private DateTime from;
	private DateTime to;
	/**
	 * Coordinates in degrees, kept as primitives, so building a map position from them needs no
	 * null check.
	 */
	private double lat;
	private double lng;

	/**
	 * An empty or missing "from" or "to" gives null, so callers must null-check both times.
	 */
	public Accident(JsonObject json) {
		this.title = JsonUtils.optStringNotNull(json, "title");
		this.description = JsonUtils.optStringNotNull(json, "description");
		String fromStr = JsonUtils.optStringNotNull(json, "from");
		// The empty check runs before decoding, so the ISO decoder only ever gets a non-empty
		// string; for example "from": "" leaves from null.
		this.from = !fromStr.equals("") ? Utils.decodeDateTimeFromISOString(fromStr) : null;
		String toStr = JsonUtils.optStringNotNull(json, "to");
		this.to = !toStr.equals("") ? Utils.decodeDateTimeFromISOString(toStr) : null;
		this.lat = JsonUtils.optDoubleNotNull(json, "lat");
		this.lng = JsonUtils.optDoubleNotNull(json, "lng");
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

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
