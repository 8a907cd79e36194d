package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * One destination with its current travel time.
 */
public class TravelTimeToObject {
	private String name;
	/**
	 * Traffic level from 1 to 3, drawn white, orange and red.
	 */
	private int level;
	/**
	 * Travel time in seconds.
	 */
	private int time;

	public TravelTimeToObject(JsonObject json) {
		this.name = JsonUtils.optStringNotNull(json, "name");
		this.level = JsonUtils.optIntNotNull(json, "level");
		this.time = JsonUtils.optIntNotNull(json, "time");
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public int getTime() {
		return time;
	}
}
