/*
 * Aggregates the per-topic tile models of one dashboard: DAI, accidents, travel time, closures,
 * weather, pedestrian zones, parking, pharmacies, cameras and bus lines. The JSON constructor
 * looks up each tile's sub-object by key through JsonUtils and hands it to that tile class's own
 * JSON constructor, so the tile classes parse their sections and this class only routes keys. The
 * other constructors and the setters let callers assemble or replace tiles one by one; the objects
 * are stored as given, without validation.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class Dashboard {
    private DAIObject daiObject;
    private AccidentsObject accidentsObject;
    private TravelTimeObject travelTimeObject;
    private ClosuresObject closuresObject;
    private WeatherObject weatherObject;
    private PedestrianZoneObject pedestrianZoneObject;
    private ParkingObject parkingObject;
    /**
     * Holds the pharmacy tile as a single PharmacyObject, read from the "pharmaciesTile" key
     * despite the plural field name.
     */
    private PharmacyObject pharmaciesTiles;
    private CamerasObject camerasObject;
    private BusLinesObject busLinesObject;

    /**
     * Leaves every tile null, so callers using this constructor must set tiles before reading them
     * through the getters.
     */
    public Dashboard() {
    }

    /**
     * Stores the ten references in parameter order; the accidentsTile, closuresTile and
     * parkingTile parameters go to the accidentsObject, closuresObject and parkingObject fields.
     */
    public Dashboard(DAIObject daiObject, AccidentsObject accidentsTile, TravelTimeObject travelTimeObject, ClosuresObject closuresTile, WeatherObject weatherObject, PedestrianZoneObject pedestrianZoneObject, ParkingObject parkingTile, PharmacyObject pharmaciesTiles, CamerasObject camerasObject, BusLinesObject busLinesObject) {
        this.daiObject = daiObject;
        this.accidentsObject = accidentsTile;
        this.travelTimeObject = travelTimeObject;
        this.closuresObject = closuresTile;
        this.weatherObject = weatherObject;
        this.pedestrianZoneObject = pedestrianZoneObject;
        this.parkingObject = parkingTile;
        this.pharmaciesTiles = pharmaciesTiles;
        this.camerasObject = camerasObject;
        this.busLinesObject = busLinesObject;
    }

    /**
     * Each field is built from the sub-object JsonUtils returns for its key; what happens when a
     * key is absent depends on JsonUtils and on the receiving tile constructor.
     */
    public Dashboard(JsonObject json) {
        this.daiObject = new DAIObject(JsonUtils.optJsonObjectNotNull(json, "daiTile"));
        this.accidentsObject = new AccidentsObject(JsonUtils.optJsonObjectNotNull(json, "accidentsTile"));
        // Travel time is not read from the JSON; it always gets a freshly constructed default
        // object, whatever the input holds.
        this.travelTimeObject = new TravelTimeObject();
        this.closuresObject = new ClosuresObject(JsonUtils.optJsonObjectNotNull(json, "closuresTile"));
        this.weatherObject = new WeatherObject(JsonUtils.optJsonObjectNotNull(json, "weatherTile"));
        this.pedestrianZoneObject = new PedestrianZoneObject(JsonUtils.optJsonObjectNotNull(json, "pedestrianZonesTile"));
        this.parkingObject = new ParkingObject(JsonUtils.optJsonObjectNotNull(json, "parkingTile"));
        this.pharmaciesTiles = new PharmacyObject(JsonUtils.optJsonObjectNotNull(json, "pharmaciesTile"));
        this.camerasObject = new CamerasObject(JsonUtils.optJsonObjectNotNull(json, "camerasTile"));
        // The bus lines tile is read from the key "busLinesObject", while every other tile here is
        // read from a key ending in "Tile".
        this.busLinesObject = new BusLinesObject(JsonUtils.optJsonObjectNotNull(json, "busLinesObject"));
    }

    public DAIObject getDaiObject() {
        return daiObject;
    }

    public void setDaiObject(DAIObject daiObject) {
        this.daiObject = daiObject;
    }

    public AccidentsObject getAccidentsObject() {
        return accidentsObject;
    }

    public void setAccidentsObject(AccidentsObject accidentsObject) {
        this.accidentsObject = accidentsObject;
    }

    public TravelTimeObject getTravelTimeObject() {
        return travelTimeObject;
    }

    public void setTravelTimeObject(TravelTimeObject travelTimeObject) {
        this.travelTimeObject = travelTimeObject;
    }

    public ClosuresObject getClosuresObject() {
        return closuresObject;
    }

    public void setClosuresObject(ClosuresObject closuresObject) {
        this.closuresObject = closuresObject;
    }

    public WeatherObject getWeatherObject() {
        return weatherObject;
    }

    public void setWeatherObject(WeatherObject weatherObject) {
        this.weatherObject = weatherObject;
    }

    public PedestrianZoneObject getPedestrianZoneObject() {
        return pedestrianZoneObject;
    }

    public void setPedestrianZoneObject(PedestrianZoneObject pedestrianZoneObject) {
        this.pedestrianZoneObject = pedestrianZoneObject;
    }

    public ParkingObject getParkingObject() {
        return parkingObject;
    }

    public void setParkingObject(ParkingObject parkingObject) {
        this.parkingObject = parkingObject;
    }

    public PharmacyObject getPharmaciesTiles() {
        return pharmaciesTiles;
    }

    public void setPharmaciesTiles(PharmacyObject pharmaciesTiles) {
        this.pharmaciesTiles = pharmaciesTiles;
    }

    public CamerasObject getCamerasObject() {
        return camerasObject;
    }

    public void setCamerasObject(CamerasObject camerasObject) {
        this.camerasObject = camerasObject;
    }

    public BusLinesObject getBusLinesObject() {
        return busLinesObject;
    }

    public void setBusLinesObject(BusLinesObject busLinesObject) {
        this.busLinesObject = busLinesObject;
    }
}
