/*
 * Copies the seven weekday strings of a JSON object into fields without parsing them, so the text
 * the API sends is shown as it is.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * Opening hours as free text, one entry per weekday.
 */
public class OpeningHours {
	/**
	 * Strings are kept exactly as sent; nothing here checks that a day's text is a valid time
	 * range.
	 */
	private String monday;
	private String tuesday;
	private String wednesday;
	private String thursday;
	private String friday;
	private String saturday;
	private String sunday;

	/**
	 * A missing day gives "", which the sheets show as N/A.
	 */
	public OpeningHours(JsonObject json) {
		// Keys are the lowercase English day names; a misspelt key in the payload counts as a
		// missing day.
		this.monday = JsonUtils.optStringNotNull(json, "monday");
		this.tuesday = JsonUtils.optStringNotNull(json, "tuesday");
		this.wednesday = JsonUtils.optStringNotNull(json, "wednesday");
		this.thursday = JsonUtils.optStringNotNull(json, "thursday");
		this.friday = JsonUtils.optStringNotNull(json, "friday");
		this.saturday = JsonUtils.optStringNotNull(json, "saturday");
		this.sunday = JsonUtils.optStringNotNull(json, "sunday");
	}

	public String getMonday() {
		return monday;
	}

	public String getTuesday() {
		return tuesday;
	}

	public String getWednesday() {
		return wednesday;
	}

	public String getThursday() {
		return thursday;
	}

	public String getFriday() {
		return friday;
	}

	public String getSaturday() {
		return saturday;
	}

	public String getSunday() {
		return sunday;
	}
}
