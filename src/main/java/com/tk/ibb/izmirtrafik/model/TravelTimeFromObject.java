package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * The place that travel times are measured from. It is also stored in the preferences through
 * Gson, so it holds plain fields only.
 */
public class TravelTimeFromObject {
	private String name;
	private double lat;
	private double lng;

	public TravelTimeFromObject(JsonObject json) {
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
