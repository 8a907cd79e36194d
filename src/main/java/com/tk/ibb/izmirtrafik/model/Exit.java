package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;

/**
 * A named exit of a pedestrian zone, with the same keys as an {@link Entrance}.
 */
public class Exit extends Entrance {

	public Exit(JsonObject json) {
		super(json);
	}
}
