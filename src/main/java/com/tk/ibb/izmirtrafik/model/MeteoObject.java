/*
 * Holds one weather reading at a coordinate: air temperature, wind direction and speed, a fog
 * flag, a precipitation text and lat/lng. Values come either from the full constructor or from
 * JSON fields of the same names read through JsonUtils, and isRain derives a yes/no rain flag from
 * the precipitation text.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class MeteoObject {

    private float airTemperature;
    private int windDirection;
    private float windSpeed;
    private boolean fog;
    private String precipitation;
    private double lat;
    private double lng;

    public MeteoObject(float airTemperature, int windDirection, float windSpeed, boolean fog, String precipitation, double lat, double lng){
        this.airTemperature = airTemperature;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
        this.fog = fog;
        this.precipitation = precipitation;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Each field is read by the typed JsonUtils helper that matches its Java type, with JSON keys
     * equal to the field names.
     */
    public MeteoObject(JsonObject json){
        this.airTemperature = JsonUtils.optFloatNotNull(json, "airTemperature");
        this.windDirection = JsonUtils.optIntNotNull(json, "windDirection");
        this.windSpeed = JsonUtils.optFloatNotNull(json, "windSpeed");
        this.fog = JsonUtils.optBooleanNotNull(json, "fog");
        this.precipitation = JsonUtils.optStringNotNull(json,"precipitation");
        this.lat = JsonUtils.optDoubleNotNull(json, "lat");
        this.lng = JsonUtils.optDoubleNotNull(json, "lng");
    }

    public float getAirTemperature() {
        return airTemperature;
    }

    public void setAirTemperature(float airTemperature) {
        this.airTemperature = airTemperature;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public boolean isFog() {
        return fog;
    }

    public void setFog(boolean fog) {
        this.fog = fog;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Returns true only when precipitation is non-null, non-empty and neither "No" nor "Unknown";
     * for example "Rain" gives true, while "No", "" and null give false. The equals checks are
     * case-sensitive, so "no" or "unknown" counts as rain.
     */
    public boolean isRain(){
        return getPrecipitation() != null && getPrecipitation().length() > 0 && !getPrecipitation().equals("No") && !getPrecipitation().equals("Unknown");
    }
}
