/*
 * Reads one float per weekday from a JSON object keyed by the lowercase English day names and
 * keeps them for the weekday graph. The values are set once and are only read afterwards.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * Index value per weekday, on the 0..10 scale of the index graph. A negative value draws no bar.
 */
public class DAIDaily {
	private float monday;
	private float tuesday;
	private float wednesday;
	private float thursday;
	private float friday;
	private float saturday;
	private float sunday;

	/**
	 * Each key is read on its own, so the payload must spell it exactly, for example "wednesday";
	 * a misspelt key is treated like a missing one.
	 */
	public DAIDaily(JsonObject json) {
		this.monday = JsonUtils.optFloatNotNull(json, "monday");
		this.tuesday = JsonUtils.optFloatNotNull(json, "tuesday");
		this.wednesday = JsonUtils.optFloatNotNull(json, "wednesday");
		this.thursday = JsonUtils.optFloatNotNull(json, "thursday");
		this.friday = JsonUtils.optFloatNotNull(json, "friday");
		this.saturday = JsonUtils.optFloatNotNull(json, "saturday");
		this.sunday = JsonUtils.optFloatNotNull(json, "sunday");
	}

	public float getMonday() {
		return monday;
	}

	public float getTuesday() {
		return tuesday;
	}

	public float getWednesday() {
		return wednesday;
	}

	public float getThursday() {
		return thursday;
	}

	public float getFriday() {
		return friday;
	}

	public float getSaturday() {
		return saturday;
	}

	public float getSunday() {
		return sunday;
	}
}
