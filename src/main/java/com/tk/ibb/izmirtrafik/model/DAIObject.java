/*
 * Groups a DAI current value and trend with current, daily, monthly and yearly sub-objects. The
 * JSON constructor builds every sub-object from its own key, passing each nested object to that
 * type's JSON constructor, so DAICurrent, DAIDaily, DAIMonthly and DAIYearly do the parsing.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class DAIObject {

    /**
     * Trend strings that callers can compare against getTrend() or DAICurrent.getTrend().
     */
    public static final String TREND_DECREASING = "Decreasing";
    public static final String TREND_INCREASING = "Increasing";

    private long current;
    private String trend;
    private DAICurrent currentObject;
    private DAIDaily daily;
    private DAIMonthly monthly;
    private DAIYearly yearly;

    public DAIObject() {
    }

    /**
     * Fills only the sub-objects. current and trend keep their defaults of 0 and null.
     */
    public DAIObject(DAICurrent current, DAIDaily daily, DAIMonthly monthly, DAIYearly yearly) {
        this.currentObject = current;
        this.daily = daily;
        this.monthly = monthly;
        this.yearly = yearly;
    }

    public DAIObject(JsonObject json) {
        // The same "current" key is read twice: as a long here and as a nested object for
        // currentObject two lines below.
        this.current = JsonUtils.optLongNotNull(json,"current");
        this.trend = JsonUtils.optStringNotNull(json,"trend");
        this.currentObject = new DAICurrent(JsonUtils.optJsonObjectNotNull(json,"current"));
        this.daily = new DAIDaily(JsonUtils.optJsonObjectNotNull(json,"daily"));
        this.monthly = new DAIMonthly(JsonUtils.optJsonObjectNotNull(json,"monthly"));
        // yearly is built from the "yearly" object, whose keys become DAIYearly's map keys.
        this.yearly = new DAIYearly(JsonUtils.optJsonObjectNotNull(json,"yearly"));
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public String getTrend() {
        return trend;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }

    public DAICurrent getCurrentObject() {
        return currentObject;
    }

    public void setCurrentObject(DAICurrent current) {
        this.currentObject = current;
    }

    public DAIDaily getDaily() {
        return daily;
    }

    public void setDaily(DAIDaily daily) {
        this.daily = daily;
    }

    public DAIMonthly getMonthly() {
        return monthly;
    }

    public void setMonthly(DAIMonthly monthly) {
        this.monthly = monthly;
    }

    public DAIYearly getYearly() {
        return yearly;
    }

    public void setYearly(DAIYearly yearly) {
        this.yearly = yearly;
    }
}
