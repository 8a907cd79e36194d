/*
 * Reads seven weekday occupancy values from a JSON object in the constructor, each through
 * JsonUtils.optIntNotNull under its lowercase day name, and returns them through one getter per
 * day; nothing changes them afterwards.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * Usual occupancy of a parking lot per weekday, in percent (0..100).
 */
public class ParkingLotStatistics {
	private int monday;
	private int tuesday;
	private int wednesday;
	private int thursday;
	private int friday;
	private int saturday;
	private int sunday;

	/**
	 * A missing day gives Integer.MIN_VALUE, which draws no bar.
	 */
	public ParkingLotStatistics(JsonObject json) {
		this.monday = JsonUtils.optIntNotNull(json, "monday");
		this.tuesday = JsonUtils.optIntNotNull(json, "tuesday");
		this.wednesday = JsonUtils.optIntNotNull(json, "wednesday");
		this.thursday = JsonUtils.optIntNotNull(json, "thursday");
		this.friday = JsonUtils.optIntNotNull(json, "friday");
		this.saturday = JsonUtils.optIntNotNull(json, "saturday");
		this.sunday = JsonUtils.optIntNotNull(json, "sunday");
	}

	/**
	 * Each getter returns the stored value unchanged, including the missing-day value, so callers
	 * must check the range before using it as a percent.
	 */
	public int getMonday() {
		return monday;
	}

	public int getTuesday() {
		return tuesday;
	}

	public int getWednesday() {
		return wednesday;
	}

	public int getThursday() {
		return thursday;
	}

	public int getFriday() {
		return friday;
	}

	public int getSaturday() {
		return saturday;
	}

	public int getSunday() {
		return sunday;
	}
}
