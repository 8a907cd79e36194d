/*
 * Holds the pedestrian-zone tile: an integer read from "opened" and the list of PedestrianZoneZone
 * entries from the "zones" array, each parsed by its own JSON constructor. The count is read from
 * JSON on its own and is not computed from the zones' open flags.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PedestrianZoneObject {

    private int opened;
    private List<PedestrianZoneZone> zones = null;

    /**
     * Stores the list reference as given.
     */
    public PedestrianZoneObject(int opened, List<PedestrianZoneZone> zones) {
        this.zones = zones;
        this.opened = opened;
    }

    /**
     * Zones keep their JSON array order; each element must be a JSON object, otherwise Gson's
     * getAsJsonObject throws IllegalStateException.
     */
    public PedestrianZoneObject(JsonObject json){
        this.opened = JsonUtils.optIntNotNull(json, "opened");

        ArrayList<PedestrianZoneZone> zones = new ArrayList<>();
        JsonArray jZones = JsonUtils.optJsonArrayNotNull(json, "zones");
        for(int i = 0; i < jZones.size(); i++){
            zones.add(new PedestrianZoneZone(jZones.get(i).getAsJsonObject()));
        }
        this.zones = zones;
    }


    public List<PedestrianZoneZone> getZones() {
        return zones;
    }

    public void setZones(List<PedestrianZoneZone> zones) {
        this.zones = zones;
    }

    public int getOpened() {
        return opened;
    }

    public void setOpened(int opened) {
        this.opened = opened;
    }


}
