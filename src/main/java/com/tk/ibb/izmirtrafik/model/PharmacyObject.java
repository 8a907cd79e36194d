/*
 * Holds the pharmacy tile: an integer read from "opened" and the list of Pharmacy entries from the
 * "pharmacies" array; the count is read separately rather than computed from the list.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PharmacyObject {
    private int opened;
    private List<Pharmacy> pharmacies = null;

    /**
     * Leaves opened at 0 and pharmacies null until the setters run.
     */
    public PharmacyObject() {
    }

    public PharmacyObject(int opened, List<Pharmacy> pharmacies) {
        this.opened = opened;
        this.pharmacies = pharmacies;
    }

    /**
     * Builds the list in array order; each element must be a JSON object, otherwise Gson's
     * getAsJsonObject throws IllegalStateException.
     */
    public PharmacyObject(JsonObject json) {
        this.opened = JsonUtils.optIntNotNull(json, "opened");
        ArrayList<Pharmacy> pharmacies = new ArrayList<>();
        JsonArray jPharmacies = JsonUtils.optJsonArrayNotNull(json, "pharmacies");
        for (int i = 0; i < jPharmacies.size(); i++) {
            pharmacies.add(new Pharmacy(jPharmacies.get(i).getAsJsonObject()));
        }
        this.pharmacies = pharmacies;
    }

    public int getOpened() {
        return opened;
    }

    public void setOpened(int opened) {
        this.opened = opened;
    }

    public List<Pharmacy> getPharmacies() {
        return pharmacies;
    }

    public void setPharmacies(List<Pharmacy> pharmacies) {
        this.pharmacies = pharmacies;
    }

}
