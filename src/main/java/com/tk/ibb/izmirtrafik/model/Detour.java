/*
 * Holds a titled route as an ordered list of Point objects, built either from ready values or from
 * JSON with a "title" string and a "path" array.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;

public class Detour {

    private String title;
    private ArrayList<Point> path;

    public Detour(String title, ArrayList<Point> points) {
        this.title = title;
        this.path = points;
    }

    /**
     * Builds the list in array order, so the first JSON element becomes the first point of the
     * path; each element must be a JSON object, otherwise Gson's getAsJsonObject throws
     * IllegalStateException.
     */
    public Detour(JsonObject json){
        this.title = JsonUtils.optStringNotNull(json, "title");

        ArrayList<Point> points = new ArrayList<>();
        JsonArray jPoints = JsonUtils.optJsonArrayNotNull(json, "path");
        for (int i = 0; i < jPoints.size(); i++) {
            points.add(new Point(jPoints.get(i).getAsJsonObject()));
        }
        this.path = points;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Point> getPath() {
        return path;
    }

    public void setPath(ArrayList<Point> path) {
        this.path = path;
    }

}
