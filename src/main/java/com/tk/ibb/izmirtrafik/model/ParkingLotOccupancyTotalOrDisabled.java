package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

/**
 * Free and occupied spaces of one kind (all spaces or disabled spaces). A negative count, as a
 * missing key gives, means unknown.
 */
public class ParkingLotOccupancyTotalOrDisabled {
	private int free;
	private int occupied;

	public ParkingLotOccupancyTotalOrDisabled(JsonObject json) {
		this.free = JsonUtils.optIntNotNull(json, "free");
		this.occupied = JsonUtils.optIntNotNull(json, "occupied");
	}

	public int getFree() {
		return free;
	}

	public int getOccupied() {
		return occupied;
	}
}
