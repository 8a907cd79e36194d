package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;

/**
 * One point of a closure path or a detour, read from "lat" and "lng" like {@link Coordinates}.
 */
public class Point extends Coordinates {

	public Point(JsonObject json) {
		super(json);
	}
}
