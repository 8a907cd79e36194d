/*
 * Turns a JSON object into a map from key to float, where each key of the object becomes one
 * entry, and exposes the keys and values separately.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DAIYearly {

    private HashMap<String, Float> years;

    public DAIYearly(JsonObject json) {
        Set<Map.Entry<String, JsonElement>> jSet = JsonUtils.optEntrySetNotNull(json);
        this.years = new HashMap<>();
        // Each value must convert through Gson's getAsFloat, or the constructor throws.
        for(Map.Entry<String,JsonElement> entry : jSet)
            years.put(entry.getKey(),entry.getValue().getAsFloat());
    }

    public DAIYearly(HashMap<String, Float> years) {
        this.years = years;
    }

    /**
     * Keys and values come from one HashMap, so they follow no sorted order.
     */
    public Set<String> getYears() {
        return years.keySet();
    }

    public Collection<Float> getValues() {
        return years.values();
    }

}
