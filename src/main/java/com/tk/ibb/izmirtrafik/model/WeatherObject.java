/*
 * Holds one weather reading: an air temperature, a precipitation string and four MeteoObject
 * values for north, south, west and east. It can be built from values or from a JSON object, and
 * every field has a getter and a setter.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class WeatherObject {
    /**
     * String names for precipitation kinds. This class never checks the precipitation field
     * against them, so whatever string the JSON or a setter gives is stored unchanged.
     */
    public static final String PRECIPITATION_UNKNOWN = "Unknown";
    public static final String PRECIPITATION_NO = "No";
    public static final String PRECIPITATION_SHOWER = "Shower";
    public static final String PRECIPITATION_DRIZZLE = "Drizzle";
    public static final String PRECIPITATION_MODERATERAIN = "ModerateRain";
    public static final String PRECIPITATION_CONTINUOUSRAIN = "ContinuousRain";
    public static final String PRECIPITATION_HEAVYRAIN = "HeavyRain";
    public static final String PRECIPITATION_MODERATESNOW = "ModerateSnow";
    public static final String PRECIPITATION_MODERATEFROZEN = "ModerateFrozen";

    private double airTemperature;
    private String precipitation;
    private MeteoObject northObject;
    private MeteoObject southObject;
    private MeteoObject westObject;
    private MeteoObject eastObject;

    /**
     * Arguments come in the order north, south, east, west, which is not the order the fields are
     * declared (west before east). Callers must pass east before west.
     */
    public WeatherObject(double airTemperature, String precipitation, MeteoObject northObject, MeteoObject southObject, MeteoObject eastObject, MeteoObject westObject) {
        this.airTemperature = airTemperature;
        this.precipitation = precipitation;
        this.northObject = northObject;
        this.southObject = southObject;
        this.eastObject = eastObject;
        this.westObject = westObject;
    }

    /**
     * The four directions are read with getJsonObject instead of the NotNull helpers used for
     * temperature and precipitation. Each result is wrapped in a new MeteoObject, so all four
     * fields are set even when a key is missing.
     */
    public WeatherObject(JsonObject json) {
        this.airTemperature = JsonUtils.optDoubleNotNull(json, "airTemperature");
        this.precipitation = JsonUtils.optStringNotNull(json, "precipitation");
        this.northObject = new MeteoObject(JsonUtils.getJsonObject(json, "north"));
        this.southObject = new MeteoObject(JsonUtils.getJsonObject(json, "south"));
        this.westObject = new MeteoObject(JsonUtils.getJsonObject(json, "west"));
        this.eastObject = new MeteoObject(JsonUtils.getJsonObject(json, "east"));
    }

    public double getAirTemperature() {
        return airTemperature;
    }

    public void setAirTemperature(double airTemperature) {
        this.airTemperature = airTemperature;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public MeteoObject getNorthObject() {
        return northObject;
    }

    public void setNorthObject(MeteoObject northObject) {
        this.northObject = northObject;
    }

    public MeteoObject getSouthObject() {
        return southObject;
    }

    public void setSouthObject(MeteoObject southObject) {
        this.southObject = southObject;
    }

    public MeteoObject getEastObject() {
        return eastObject;
    }

    public void setEastObject(MeteoObject eastObject) {
        this.eastObject = eastObject;
    }

    public MeteoObject getWestObject() {
        return westObject;
    }

    public void setWestObject(MeteoObject westObject) {
        this.westObject = westObject;
    }
}
