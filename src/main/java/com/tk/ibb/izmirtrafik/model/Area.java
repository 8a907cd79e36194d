package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;

/**
 * One corner of a pedestrian zone polygon, read from "lat" and "lng" like {@link Coordinates}.
 */
public class Area extends Coordinates {

	public Area(JsonObject json) {
		super(json);
	}
}
