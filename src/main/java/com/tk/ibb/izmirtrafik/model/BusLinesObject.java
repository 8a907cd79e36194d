/*
 * A holder for bus lines plus a count, built from given values or from JSON with "count" and
 * "busLines" keys, each array element becoming a BusLine.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class BusLinesObject {

    private int count;
    private List<BusLine> busLines = null;

    public BusLinesObject(int count, List<BusLine> busLines) {
        this.count = count;
        this.busLines = busLines;
    }

    /**
     * count comes straight from JSON and is not compared with the array, so it can differ from
     * busLines.size(); a non-object element makes getAsJsonObject throw.
     */
    public BusLinesObject(JsonObject json) {
        this.count = JsonUtils.optIntNotNull(json,"count");
        List<BusLine> busLines = new ArrayList<BusLine>();
        JsonArray jBusLines = JsonUtils.optJsonArrayNotNull(json,"busLines");
        for (int i = 0; i < jBusLines.size(); i++) {
            busLines.add(new BusLine(jBusLines.get(i).getAsJsonObject()));
        }
        this.busLines = busLines;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<BusLine> getBusLines() {
        return busLines;
    }

    public void setBusLines(List<BusLine> busLines) {
        this.busLines = busLines;
    }

}
