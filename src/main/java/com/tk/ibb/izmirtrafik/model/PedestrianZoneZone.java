/*
 * Describes one pedestrian zone: its name, an open flag, opening hours and three lists of Area,
 * Entrance and Exit objects. The JSON constructor reads the scalar fields first, then builds each
 * list from its array in order, leaving element parsing to each element class's JSON constructor.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PedestrianZoneZone {

    private String name;
    /**
     * Boxed, so it can be null: the no-arg constructor leaves it null, and unboxing the value of
     * isOpen in a condition then throws NullPointerException.
     */
    private Boolean opened;
    private OpeningHours openingHour;
    private List<Area> area = null;
    private List<Entrance> entrances = null;
    private List<Exit> exits = null;

    /**
     * Leaves every field null, including the three lists, so the getters return null until the
     * setters run.
     */
    public PedestrianZoneZone() {
    }

    public PedestrianZoneZone(JsonObject json){
        this.name = JsonUtils.optStringNotNull(json, "name");
        // Uses JsonUtils.getBoolean rather than optBooleanNotNull, so the stored value is whatever
        // that helper returns for "opened".
        this.opened = JsonUtils.getBoolean(json, "opened");
        // The JSON key is "openingHours" while the field is named openingHour.
        this.openingHour = new OpeningHours(JsonUtils.optJsonObjectNotNull(json, "openingHours"));

        // The three loops below follow one pattern: an array with zero elements yields an empty
        // list, and any element that is not a JSON object makes Gson's getAsJsonObject throw
        // IllegalStateException, aborting construction.
        ArrayList<Area> area = new ArrayList<>();
        JsonArray jArea = JsonUtils.optJsonArrayNotNull(json, "area");
        for(int i = 0; i < jArea.size(); i++){
            area.add(new Area(jArea.get(i).getAsJsonObject()));
        }
        this.area = area;

        ArrayList<Entrance> entries = new ArrayList<>();
        JsonArray jEntries= JsonUtils.optJsonArrayNotNull(json, "entrances");
        for(int i = 0; i < jEntries.size(); i++){
            entries.add(new Entrance(jEntries.get(i).getAsJsonObject()));
        }
        this.entrances = entries;

        ArrayList<Exit> exits = new ArrayList<>();
        JsonArray jExits= JsonUtils.optJsonArrayNotNull(json, "exits");
        for(int i = 0; i < jExits.size(); i++){
            exits.add(new Exit(jExits.get(i).getAsJsonObject()));
        }
        this.exits = exits;
    }

    /**
     * The primitive opened argument is autoboxed, so a zone built this way never has a null open
     * flag.
     */
    public PedestrianZoneZone(String name, boolean opened, OpeningHours openingHours, List<Area> area, List<Entrance> entries, List<Exit> exits) {
        this.name = name;
        this.opened = opened;
        this.openingHour = openingHours;
        this.area = area;
        this.entrances = entries;
        this.exits = exits;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The opened
     */
    public Boolean isOpen() {
        return opened;
    }

    /**
     * @param opened The opened
     */
    public void setOpened(Boolean opened) {
        this.opened = opened;
    }

    /**
     * @return The openingHours
     */
    public OpeningHours getOpeningHour() {
        return openingHour;
    }

    /**
     * @param openingHours The openingHours
     */
    public void setOpeningHour(OpeningHours openingHours) {
        this.openingHour = openingHours;
    }

    /**
     * @return The area
     */
    public List<Area> getArea() {
        return area;
    }

    /**
     * @param area The area
     */
    public void setArea(List<Area> area) {
        this.area = area;
    }

    /**
     * @return The entrances
     */
    public List<Entrance> getEntrances() {
        return entrances;
    }

    /**
     * @param entrances The entrances
     */
    public void setEntrances(List<Entrance> entrances) {
        this.entrances = entrances;
    }

    /**
     * @return The exits
     */
    public List<Exit> getExits() {
        return exits;
    }

    /**
     * @param exits The exits
     */
    public void setExits(List<Exit> exits) {
        this.exits = exits;
    }

}
