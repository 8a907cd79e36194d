/*
 * A holder for an accident list plus a count, built either from given values or from a JSON object
 * with "count" and "accidents" keys, each array element becoming an Accident.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class AccidentsObject {

    private int count;
    private List<Accident> accidents = null;

    public AccidentsObject() {
    }

    public AccidentsObject(int count, List<Accident> accidents) {
        this.count = count;
        this.accidents = accidents;
    }

    /**
     * count is read on its own and never checked against the array, so "count": 5 with three
     * elements yields a count of 5 and a list of 3. Each element must be a JSON object or
     * getAsJsonObject throws.
     */
    public AccidentsObject(JsonObject json) {
        this.count = JsonUtils.optIntNotNull(json,"count");
        List<Accident> accidents = new ArrayList<Accident>();
        JsonArray jAccidents = JsonUtils.optJsonArrayNotNull(json,"accidents");
        for (int i = 0; i < jAccidents.size(); i++) {
            accidents.add(new Accident(jAccidents.get(i).getAsJsonObject()));
        }
        this.accidents = accidents;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Accident> getAccidents() {
        return accidents;
    }

    public void setAccidents(List<Accident> accidents) {
        this.accidents = accidents;
    }

}
