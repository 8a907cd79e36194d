/*
 * Holds a list of TravelTimeTimeObject entries. The JSON constructor builds the list from the
 * "times" array, and each element is parsed by TravelTimeTimeObject.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TravelTimeObject {
    private List<TravelTimeTimeObject> travelTimeTimeObjects;

    /**
     * Leaves the list null, so callers of getTravelTimeTimeObjects must handle null.
     */
    public TravelTimeObject() {
        travelTimeTimeObjects = null;
    }

    public TravelTimeObject(JsonObject json) {
        // The list is built locally and assigned to the field only after the loop finishes.
        // getAsJsonObject throws if any element of "times" is not a JSON object.
        ArrayList<TravelTimeTimeObject> travelTimeTimeObjects = new ArrayList<>();
        JsonArray jTimes = JsonUtils.optJsonArrayNotNull(json, "times");

        for (int i = 0; i < jTimes.size(); i++) {
            travelTimeTimeObjects.add(new TravelTimeTimeObject(jTimes.get(i).getAsJsonObject()));
        }

        this.travelTimeTimeObjects = travelTimeTimeObjects;
    }

    public TravelTimeObject(List<TravelTimeTimeObject> travelTimeTimeObjects) {
        this.travelTimeTimeObjects = travelTimeTimeObjects;
    }

    public List<TravelTimeTimeObject> getTravelTimeTimeObjects() {
        return travelTimeTimeObjects;
    }

    public void setTravelTimeTimeObjects(List<TravelTimeTimeObject> travelTimeTimeObjects) {
        this.travelTimeTimeObjects = travelTimeTimeObjects;
    }
}
