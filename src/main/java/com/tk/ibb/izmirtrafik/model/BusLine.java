package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One bus line with its average delay. Its buses are fetched separately and stored with
 * {@link #setBuses(ArrayList)}.
 */
public class BusLine {
	private String line;
	private int delay;
	private List<Bus> buses;

	/**
	 * The line name is never null; the buses stay null until they are set.
	 */
	public BusLine(JsonObject json) {
		this.line = JsonUtils.optStringNotNull(json, "line");
		this.delay = JsonUtils.optIntNotNull(json, "delay");
	}

	public String getLine() {
		return line;
	}

	/**
	 * @return the delay in seconds
	 */
	public int getDelay() {
		return delay;
	}

	public List<Bus> getBuses() {
		return buses;
	}

	public void setBuses(ArrayList<Bus> buses) {
		this.buses = buses;
	}
}
