/*
 * A holder for cameras plus a count, built from given values or from JSON with "count" and
 * "cameras" keys, each array element becoming a Camera.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class CamerasObject {

    private int count;
    private List<Camera> cameras = null;

    public CamerasObject(int count, List<Camera> cameras) {
        this.count = count;
        this.cameras = cameras;
    }

    /**
     * count is taken from JSON independently of the array, so it may disagree with cameras.size();
     * any element that is not a JSON object makes getAsJsonObject throw.
     */
    public CamerasObject(JsonObject json) {
        this.count = JsonUtils.optIntNotNull(json,"count");
        List<Camera> cameras = new ArrayList<Camera>();
        JsonArray jCameras = JsonUtils.optJsonArrayNotNull(json,"cameras");
        for (int i = 0; i < jCameras.size(); i++) {
            cameras.add(new Camera(jCameras.get(i).getAsJsonObject()));
        }
        this.cameras = cameras;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public void setCameras(List<Camera> cameras) {
        this.cameras = cameras;
    }

}
