/*
 * One travel-time entry: an origin, kept both as a string and as a TravelTimeFromObject, plus a
 * list of TravelTimeToObject destinations parsed from a JSON "to" array.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TravelTimeTimeObject {
    private String from;
    private TravelTimeFromObject fromObject;
    private List<TravelTimeToObject> to;

    /**
     * Leaves from, fromObject and to all null.
     */
    public TravelTimeTimeObject() {
        this.to = null;
    }

    public TravelTimeTimeObject(JsonObject json) {
        // The same "from" key is read twice, once as a string and once as an object, through two
        // different helpers.
        this.from = JsonUtils.optStringNotNull(json, "from");
        this.fromObject = new TravelTimeFromObject(JsonUtils.optJsonObjectNotNull(json, "from"));
        ArrayList<TravelTimeToObject> to = new ArrayList<>();
        JsonArray jTo = JsonUtils.optJsonArrayNotNull(json, "to");

        // Each element of "to" must be a JSON object, or getAsJsonObject throws before the field
        // is set.
        for (int i = 0; i < jTo.size(); i++) {
            to.add(new TravelTimeToObject(jTo.get(i).getAsJsonObject()));
        }

        this.to = to;
    }

    public TravelTimeTimeObject(String from, TravelTimeFromObject fromObject, List<TravelTimeToObject> to) {
        this.from = from;
        this.fromObject = fromObject;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public List<TravelTimeToObject> getTo() {
        return to;
    }

    public void setTo(List<TravelTimeToObject> to) {
        this.to = to;
    }

    public TravelTimeFromObject getFromObject() {
        return fromObject;
    }

    public void setFromObject(TravelTimeFromObject fromObject) {
        this.fromObject = fromObject;
    }
}
