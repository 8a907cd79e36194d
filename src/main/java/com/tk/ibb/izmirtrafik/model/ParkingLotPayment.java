/*
 * Holds three accepted-payment flags, each read once from a JSON object by
 * JsonUtils.optBooleanNotNull in the constructor and then exposed through read-only getters.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * Accepted ways to pay at a parking lot.
 */
public class ParkingLotPayment {
	private boolean cash;
	private boolean sms;
	private boolean card;

	/**
	 * The fields are set only here, so an instance never changes after construction.
	 */
	public ParkingLotPayment(JsonObject json) {
		this.cash = JsonUtils.optBooleanNotNull(json, "cash");
		this.sms = JsonUtils.optBooleanNotNull(json, "sms");
		this.card = JsonUtils.optBooleanNotNull(json, "card");
	}

	public boolean isCash() {
		return cash;
	}

	public boolean isSms() {
		return sms;
	}

	public boolean isCard() {
		return card;
	}
}
