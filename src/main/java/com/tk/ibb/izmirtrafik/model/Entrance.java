/*
 * Reads a name and a position from one JSON object. Exit extends this class and reuses its
 * parsing, so changing a key here changes both.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * A named entrance of a parking lot or a pedestrian zone.
 */
public class Entrance {
	private String name;
	private double lat;
	private double lng;

	public Entrance(JsonObject json) {
		this.name = JsonUtils.optStringNotNull(json, "name");
		this.lat = JsonUtils.optDoubleNotNull(json, "lat");
		this.lng = JsonUtils.optDoubleNotNull(json, "lng");
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
