/*
 * Describes the access limits of a parking lot: whether it serves disabled drivers, whether LPG
 * vehicles may enter, and the maximum vehicle width, height and length. It is filled at once from
 * arguments or from a JSON object whose keys match the field names.
 */
package com.tk.ibb.izmirtrafik.model;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

public class ParkingLotAccessibility {
    private boolean disabled;
    private boolean lpgAllowed;
    private float maxWidth;
    private float maxHeight;
    private float maxLength;

    /**
     * Leaves both flags false and all three limits at 0.0f, Java's field defaults, until setters
     * are called.
     */
    public ParkingLotAccessibility() {
    }

    public ParkingLotAccessibility(boolean disabled, boolean lpgAllowed, float maxWidth, float maxHeight, float maxLength) {
        this.disabled = disabled;
        this.lpgAllowed = lpgAllowed;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.maxLength = maxLength;
    }

    /**
     * Reads the two booleans and three floats through JsonUtils with keys identical to the field
     * names; the limits are stored as read, with no range check.
     */
    public ParkingLotAccessibility(JsonObject json){
        this.disabled = JsonUtils.optBooleanNotNull(json, "disabled");
        this.lpgAllowed = JsonUtils.optBooleanNotNull(json, "lpgAllowed");
        this.maxWidth = JsonUtils.optFloatNotNull(json, "maxWidth");
        this.maxHeight = JsonUtils.optFloatNotNull(json, "maxHeight");
        this.maxLength = JsonUtils.optFloatNotNull(json, "maxLength");
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getLpgAllowed() {
        return lpgAllowed;
    }

    public void setLpgAllowed(boolean lpgAllowed) {
        this.lpgAllowed = lpgAllowed;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public float getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(float maxLength) {
        this.maxLength = maxLength;
    }
}
