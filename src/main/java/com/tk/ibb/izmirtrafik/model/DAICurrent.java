/*
 * The current reading of the DAI value: a timestamp, an integer index and a trend string, built
 * empty, from explicit values, or from JSON.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import org.joda.time.DateTime;

public class DAICurrent {
    private DateTime timestamp;
    private int index;
    private String trend;

    /**
     * Leaves timestamp and trend null and index 0.
     */
    public DAICurrent() {
    }

    public DAICurrent(DateTime timestamp, int index, String trend) {
        this.timestamp = timestamp;
        this.index = index;
        this.trend = trend;
    }

    public DAICurrent(JsonObject json) {
        String timestampStr = JsonUtils.optStringNotNull(json,"timestamp");
        // An empty timestamp string leaves timestamp null; otherwise it is parsed as an ISO
        // date-time, so getTimestamp() can return null.
        this.timestamp = !timestampStr.equals("") ? Utils.decodeDateTimeFromISOString(timestampStr) : null;
        this.index = JsonUtils.optIntNotNull(json,"index");
        this.trend = JsonUtils.optStringNotNull(json,"trend");
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTrend() {
        return trend;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }
}
