/*
 * Holds the parking tile: a count read from "free" and a list of ParkingLot entries read from the
 * "parkings" array, each parsed by ParkingLot's own JSON constructor.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ParkingObject {
    private int free;
    /**
     * Stays null after the no-arg constructor; the JSON constructor replaces it with a new list,
     * which is empty when the array has zero elements.
     */
    private List<ParkingLot> lots = null;

    public ParkingObject() {
    }

    public ParkingObject(int free, List<ParkingLot> lots) {
        this.free = free;
        this.lots = lots;
    }

    /**
     * Parses lots in array order; each element must be a JSON object, or Gson's getAsJsonObject
     * throws IllegalStateException.
     */
    public ParkingObject(JsonObject json) {
        this.free = JsonUtils.optIntNotNull(json, "free");
        ArrayList<ParkingLot> lots = new ArrayList<>();
        JsonArray jLots = JsonUtils.optJsonArrayNotNull(json, "parkings");
        for (int i = 0; i < jLots.size(); i++) {
            lots.add(new ParkingLot(jLots.get(i).getAsJsonObject()));
        }
        this.lots = lots;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }

    public List<ParkingLot> getLots() {
        return lots;
    }

    public void setLots(List<ParkingLot> lots) {
        this.lots = lots;
    }

}
