/*
 * Flags which transit stop types a point of interest has: metro, tram, train and bus. The four
 * booleans are independent, so any combination, including none or all, can be set, either from
 * arguments or from JSON keys named like the fields.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class Poi {
    private boolean metroStation;
    private boolean tramStation;
    private boolean trainStation;
    private boolean busStation;

    public Poi(boolean metroStation, boolean tramStation, boolean trainStation, boolean busStation) {
        this.metroStation = metroStation;
        this.tramStation = tramStation;
        this.trainStation = trainStation;
        this.busStation = busStation;
    }

    /**
     * Reads each flag through JsonUtils.optBooleanNotNull with the key equal to the field name;
     * the four reads are independent, so their order does not matter.
     */
    public Poi(JsonObject json){
        this.metroStation = JsonUtils.optBooleanNotNull(json, "metroStation");
        this.tramStation = JsonUtils.optBooleanNotNull(json, "tramStation");
        this.trainStation = JsonUtils.optBooleanNotNull(json, "trainStation");
        this.busStation = JsonUtils.optBooleanNotNull(json, "busStation");
    }

    public boolean isMetroStation() {
        return metroStation;
    }

    public void setMetroStation(boolean metroStation) {
        this.metroStation = metroStation;
    }

    public boolean isTramStation() {
        return tramStation;
    }

    public void setTramStation(boolean tramStation) {
        this.tramStation = tramStation;
    }

    public boolean isTrainStation() {
        return trainStation;
    }

    public void setTrainStation(boolean trainStation) {
        this.trainStation = trainStation;
    }

    public boolean isBusStation() {
        return busStation;
    }

    public void setBusStation(boolean busStation) {
        this.busStation = busStation;
    }
}
