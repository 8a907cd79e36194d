/*
 * A position with a course value, built from explicit numbers or from a JSON object with "lat",
 * "lng" and "course" keys.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class Coordinates {
    private double lat;
    private double lng;
    private int course;

    public Coordinates(double lat, double lng, int course) {
        this.lat = lat;
        this.lng = lng;
        this.course = course;
    }

    /**
     * Each key is read through a JsonUtils helper, so absent keys yield whatever those helpers
     * return rather than an error raised here.
     */
    public Coordinates(JsonObject json) {
        this.lat = JsonUtils.optDoubleNotNull(json,"lat");
        this.lng = JsonUtils.optDoubleNotNull(json,"lng");
        this.course = JsonUtils.optIntNotNull(json,"course");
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
}
