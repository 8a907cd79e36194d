/*
 * One bus position report: time, vehicle number, line, location, course, delay and occupancy,
 * filled either from explicit values or from a JSON object whose keys match the field names. Plain
 * getters and setters let callers read or replace each value.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import org.joda.time.DateTime;

public class Bus {
    private DateTime timestamp;
    private String number;
    private String line;
    private double lat;
    private double lng;
    private int course;
    private int delay;
    private int occupancy;

    public Bus(DateTime timestamp, String number, String line, double lat, double lng, int course, int delay, int occupancy) {
        this.timestamp = timestamp;
        this.number = number;
        this.line = line;
        this.lat = lat;
        this.lng = lng;
        this.course = course;
        this.delay = delay;
        this.occupancy = occupancy;
    }

    /**
     * Reads every field through the JsonUtils opt*NotNull helpers, so missing keys resolve to
     * whatever those helpers return rather than to values checked here.
     */
    public Bus(JsonObject json) {
        String timestampStr = JsonUtils.optStringNotNull(json,"timestamp");
        // An empty timestamp string leaves timestamp null, so callers must null-check
        // getTimestamp(); a non-empty one is parsed as an ISO date-time by
        // Utils.decodeDateTimeFromISOString.
        this.timestamp = !timestampStr.equals("") ? Utils.decodeDateTimeFromISOString(timestampStr) : null;
        this.number = JsonUtils.optStringNotNull(json,"number");
        this.line = JsonUtils.optStringNotNull(json,"line");
        this.lat = JsonUtils.optDoubleNotNull(json,"lat");
        this.lng = JsonUtils.optDoubleNotNull(json,"lng");
        this.course = JsonUtils.optIntNotNull(json,"course");
        this.delay = JsonUtils.optIntNotNull(json,"delay");
        this.occupancy = JsonUtils.optIntNotNull(json,"occupancy");
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getCourse() {
        return course;
    }

    public void setCourse(int course) {
        this.course = course;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public void setOccupancy(int occupancy) {
        this.occupancy = occupancy;
    }
}
