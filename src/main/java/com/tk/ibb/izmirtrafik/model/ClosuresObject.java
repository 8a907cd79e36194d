/*
 * A holder for road closures plus a count, built from given values, from JSON with "count" and
 * "closures" keys, or left empty by the no-argument constructor.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ClosuresObject {

    private int count;
    private List<Closure> closures = null;

    /**
     * Leaves closures null and count 0, so getClosures() returns null until setClosures is called.
     */
    public ClosuresObject() {
    }

    public ClosuresObject(int count, List<Closure> closures) {
        this.count = count;
        this.closures = closures;
    }

    /**
     * count is read separately from the array and can differ from closures.size(); a non-object
     * element makes getAsJsonObject throw.
     */
    public ClosuresObject(JsonObject json) {
        this.count = JsonUtils.optIntNotNull(json,"count");
        List<Closure> closures = new ArrayList<Closure>();
        JsonArray jClosures = JsonUtils.optJsonArrayNotNull(json,"closures");
        for (int i = 0; i < jClosures.size(); i++) {
            closures.add(new Closure(jClosures.get(i).getAsJsonObject()));
        }
        this.closures = closures;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Closure> getClosures() {
        return closures;
    }

    public void setClosures(List<Closure> closures) {
        this.closures = closures;
    }

}
