/*
 * Records three yes/no features of a parking lot, set from arguments or read from JSON keys
 * "barrier", "covered" and "cctv".
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class ParkingLotAccessories {

    private boolean barrier;  //engel
    private boolean covered;  //örtülü
    private boolean cctv; // cctv

    public ParkingLotAccessories(boolean barrier, boolean covered, boolean cctv) {
        this.barrier = barrier;
        this.covered = covered;
        this.cctv = cctv;
    }

    /**
     * Each flag comes from JsonUtils.optBooleanNotNull with the key equal to the field name; there
     * is no no-arg constructor, so one of the two constructors must be used.
     */
    public ParkingLotAccessories(JsonObject json){
        this.barrier = JsonUtils.optBooleanNotNull(json, "barrier");
        this.covered = JsonUtils.optBooleanNotNull(json, "covered");
        this.cctv = JsonUtils.optBooleanNotNull(json, "cctv");
    }

    public boolean isBarrier() {
        return barrier;
    }

    public void setBarrier(boolean barrier) {
        this.barrier = barrier;
    }

    public boolean isCovered() {
        return covered;
    }

    public void setCovered(boolean covered) {
        this.covered = covered;
    }

    public boolean isCctv() {
        return cctv;
    }

    public void setCctv(boolean cctv) {
        this.cctv = cctv;
    }
}
