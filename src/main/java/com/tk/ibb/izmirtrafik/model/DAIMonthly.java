/*
 * Reads one float per calendar month from a JSON object keyed by the lowercase English month
 * names, in the same way as the weekday values, and keeps them for the monthly graph. Nothing
 * changes them after construction.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * Index value per month, on the 0..10 scale of the index graph. A negative value draws no bar.
 */
public class DAIMonthly {
	private float january;
	private float february;
	private float march;
	private float april;
	private float may;
	private float june;
	private float july;
	private float august;
	private float september;
	private float october;
	private float november;
	private float december;

	/**
	 * The twelve keys, "january" to "december", are read independently, so a misspelt key in the
	 * payload is handled by optFloatNotNull exactly like an absent one.
	 */
	public DAIMonthly(JsonObject json) {
		this.january = JsonUtils.optFloatNotNull(json, "january");
		this.february = JsonUtils.optFloatNotNull(json, "february");
		this.march = JsonUtils.optFloatNotNull(json, "march");
		this.april = JsonUtils.optFloatNotNull(json, "april");
		this.may = JsonUtils.optFloatNotNull(json, "may");
		this.june = JsonUtils.optFloatNotNull(json, "june");
		this.july = JsonUtils.optFloatNotNull(json, "july");
		this.august = JsonUtils.optFloatNotNull(json, "august");
		this.september = JsonUtils.optFloatNotNull(json, "september");
		this.october = JsonUtils.optFloatNotNull(json, "october");
		this.november = JsonUtils.optFloatNotNull(json, "november");
		this.december = JsonUtils.optFloatNotNull(json, "december");
	}

	/**
	 * The getters return the stored value unchanged. The 0..10 scale of the graph is not enforced
	 * here, so a value of 12 passes through as 12.
	 */
	public float getJanuary() {
		return january;
	}

	public float getFebruary() {
		return february;
	}

	public float getMarch() {
		return march;
	}

	public float getApril() {
		return april;
	}

	public float getMay() {
		return may;
	}

	public float getJune() {
		return june;
	}

	public float getJuly() {
		return july;
	}

	public float getAugust() {
		return august;
	}

	public float getSeptember() {
		return september;
	}

	public float getOctober() {
		return october;
	}

	public float getNovember() {
		return november;
	}

	public float getDecember() {
		return december;
	}
}
