/*
 * Pairs two occupancy figures for a parking lot, one for all spaces and one for disabled spaces,
 * both of type ParkingLotOccupancyTotalOrDisabled.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class ParkingLotOccupancy {

    private ParkingLotOccupancyTotalOrDisabled total;
    private ParkingLotOccupancyTotalOrDisabled disabled;

    /**
     * The "total" and "disabled" sub-objects are fetched through JsonUtils and each is passed to
     * the ParkingLotOccupancyTotalOrDisabled JSON constructor, which does the field-level parsing.
     */
    public ParkingLotOccupancy(JsonObject json){
        this.total = new ParkingLotOccupancyTotalOrDisabled(JsonUtils.optJsonObjectNotNull(json, "total"));
        this.disabled = new ParkingLotOccupancyTotalOrDisabled(JsonUtils.optJsonObjectNotNull(json, "disabled"));
    }

    public ParkingLotOccupancy(ParkingLotOccupancyTotalOrDisabled total, ParkingLotOccupancyTotalOrDisabled disabled) {
        this.total = total;
        this.disabled = disabled;
    }

    public ParkingLotOccupancyTotalOrDisabled getTotal() {
        return total;
    }

    public void setTotal(ParkingLotOccupancyTotalOrDisabled total) {
        this.total = total;
    }

    public ParkingLotOccupancyTotalOrDisabled getDisabled() {
        return disabled;
    }

    public void setDisabled(ParkingLotOccupancyTotalOrDisabled disabled) {
        this.disabled = disabled;
    }

}
