/*
 * Holds a thermostat's heat and cool targets, ambient temperature, mode, fan mode, hold, presence,
 * display unit and status. The setters for targets, mode, fan mode and hold merge each change into
 * the params JSON string. generateJsonForRequest sends and clears those pending keys, or builds a
 * full snapshot when none are pending. Target temperatures are sent through
 * Utils.fahrenheitToCelsius unless displayUnit names a non-Fahrenheit unit, so the result depends
 * on displayUnit at the time of the call. The Builder creates instances, init and
 * generateContentValuesForDB share one set of column names, and clone drops pending changes from
 * the copy.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalnovia.harmony.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatState extends EndPointState {

    /**
     * Targets are kept in the unit given by the caller or the database; conversion happens only
     * when a request value is built.
     */
    private double heatTargetTemp;

    private double coolTargetTemp;

    private String state;

    private double ambientTemp;

    private String mode;

    private String presence;

    private int status;

    private String fanMode;

    private String displayUnit;

    /**
     * 1 means hold is on and -1 means not set; any other value is sent as false.
     */
    private int hold;

    public double getHeatTargetTemp() {
        // A stored 0 is replaced by 60 and kept, so this getter changes the field;
        // generateContentValuesForDB calls it, so a 0 target is written to the database as 60.
        if (heatTargetTemp == 0) {
            heatTargetTemp = 60;
        }
        return heatTargetTemp;
    }

    public double getCoolTargetTemp() {
        // Same 0-to-60 replacement as the heat target.
        if (coolTargetTemp == 0) {
            coolTargetTemp = 60;
        }
        return coolTargetTemp;
    }

    public String getState() {
        return state;
    }

    public double getAmbientTemp() {
        return ambientTemp;
    }

    public String getMode() {
        return mode;
    }

    public String getPresence() {
        return presence;
    }

    public int getStatus() {
        return status;
    }

    public String getFanMode() {
        return fanMode;
    }

    public int getHold() {
        return hold;
    }

    public String getDisplayUnit() {
        return displayUnit;
    }

    public ThermostatState(Builder builder) {
        this.id = builder.id;
        this.heatTargetTemp = builder.heatTargetTemp;
        this.coolTargetTemp = builder.coolTargetTemp;
        this.state = builder.state;
        this.ambientTemp = builder.ambientTemp;
        this.mode = builder.mode;
        this.presence = builder.presence;
        this.status = builder.status;
        this.fanMode = builder.fanMode;
        this.hold = builder.hold;
        this.lastUpdate = builder.lastUpdate;
        this.displayUnit = builder.displayUnit;
    }

    /**
     * Keeps the given value unchanged in the field but queues a converted one: when displayUnit is
     * null, empty or "fahrenheit" in any case, the value goes through Utils.fahrenheitToCelsius;
     * with any other unit, such as "celsius", 21.5 is queued as 21.5.
     */
    public void setHeatTargetTemp(double heatTargetTemp) {
        this.heatTargetTemp = heatTargetTemp;
        double targetTemp;
        if (!TextUtils.isEmpty(displayUnit) && !"fahrenheit".equalsIgnoreCase(displayUnit)) {
            targetTemp = heatTargetTemp;
        } else {
            targetTemp = Utils.fahrenheitToCelsius(heatTargetTemp);
        }
        addParameter("heatTargetTemp", targetTemp);
    }

    /**
     * Same unit rule as setHeatTargetTemp, queued under coolTargetTemp.
     */
    public void setCoolTargetTemp(double coolTargetTemp) {
        this.coolTargetTemp = coolTargetTemp;
        double targetTemp;
        if (!TextUtils.isEmpty(displayUnit) && !"fahrenheit".equalsIgnoreCase(displayUnit)) {
            targetTemp = coolTargetTemp;
        } else {
            targetTemp = Utils.fahrenheitToCelsius(coolTargetTemp);
        }
        addParameter("coolTargetTemp", targetTemp);
    }

    /**
     * Changes only the field; state is never queued or sent.
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Queues the lowercased mode, so "Heat/Cool" becomes "heat/cool"; mode must not be null.
     */
    public void setMode(String mode) {
        this.mode = mode;
        addParameter("mode", mode.toLowerCase());
    }

    public void setFanMode(String fanMode) {
        this.fanMode = fanMode;
        addParameter("fanMode", fanMode.toLowerCase());

    }

    /**
     * hold is an int locally but is queued as a boolean that is true only for 1.
     */
    public void setHold(int hold) {
        this.hold = hold;
        addParameter("hold", hold == 1);
    }

    /**
     * Parses the pending JSON, puts one key and serializes it back; a repeated key keeps its
     * latest value, and a parse failure leaves params unchanged.
     */
    private void addParameter(String key, Object value) {
        try {
            JSONObject json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            json.put(key, value);
            params = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        JSONObject json;
        if (!TextUtils.isEmpty(params)) {
            json = new JSONObject(params);
            params = null;
        } else {
            json = new JSONObject();
            double fahrenheitToCelsiusHeatTemp;
            double fahrenheitToCelsiusCoolTemp;
            if (!TextUtils.isEmpty(displayUnit) && !"fahrenheit".equalsIgnoreCase(displayUnit)) {
                fahrenheitToCelsiusHeatTemp = heatTargetTemp;
                fahrenheitToCelsiusCoolTemp = coolTargetTemp;
            } else {
                fahrenheitToCelsiusHeatTemp = Utils.fahrenheitToCelsius(heatTargetTemp);
                fahrenheitToCelsiusCoolTemp = Utils.fahrenheitToCelsius(coolTargetTemp);
            }
            json.put("heatTargetTemp", fahrenheitToCelsiusHeatTemp);
            json.put("coolTargetTemp", fahrenheitToCelsiusCoolTemp);
            json.put("mode", mode.toLowerCase());
            if (hold != -1) {
                json.put("hold", hold == 1);
            }
            if (!TextUtils.isEmpty(fanMode)) {
                json.put("fanMode", fanMode.toLowerCase());
            }
        }
        return json;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("thermostat_id", getId());
        contentValues.put("state", getState());
        contentValues.put("heat_target_temp", getHeatTargetTemp());
        contentValues.put("cool_target_temp", getCoolTargetTemp());
        contentValues.put("home", getPresence());
        contentValues.put("status", getStatus());
        contentValues.put("ambient_temp", getAmbientTemp());
        contentValues.put("mode", getMode());
        contentValues.put("fan_mode", getFanMode());
        // The display unit goes in the display_mode column and presence in home; init reads both
        // back from the same names.
        contentValues.put("display_mode", getDisplayUnit());
        // hold is stored as the raw int, so -1 survives a round trip through init.
        contentValues.put("hold", getHold());
        contentValues.put("last_update", getLastUpdate());
        return contentValues;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("thermostat_id"));
        state = cursor.getString(cursor.getColumnIndex("state"));
        heatTargetTemp = cursor.getDouble(cursor.getColumnIndex("heat_target_temp"));
        coolTargetTemp = cursor.getDouble(cursor.getColumnIndex("cool_target_temp"));
        presence = cursor.getString(cursor.getColumnIndex("home"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        ambientTemp = cursor.getDouble(cursor.getColumnIndex("ambient_temp"));
        mode = cursor.getString(cursor.getColumnIndex("mode"));
        fanMode = cursor.getString(cursor.getColumnIndex("fan_mode"));
        displayUnit = cursor.getString(cursor.getColumnIndex("display_mode"));
        hold = cursor.getInt(cursor.getColumnIndex("hold"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ThermostatState thermostatState = (ThermostatState) super.clone();
        thermostatState.params = null;
        return thermostatState;
    }

    public static class Builder {

        private String id;

        private double heatTargetTemp;

        private double coolTargetTemp;

        private String state;

        private double ambientTemp;

        private String mode;

        private String presence;

        private int status;

        private String fanMode;

        private String displayUnit;

        /**
         * -1 means no hold value, which keeps hold out of the snapshot request.
         */
        private int hold = -1;

        private long lastUpdate;

        public long getLastUpdate() {
            return lastUpdate;
        }

        public Builder setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }

        public String getId() {
            return id;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public double getHeatTargetTemp() {
            return heatTargetTemp;
        }

        public Builder setHeatTargetTemp(double heatTargetTemp) {
            this.heatTargetTemp = heatTargetTemp;
            return this;
        }

        public double getCoolTargetTemp() {
            return coolTargetTemp;
        }

        public Builder setCoolTargetTemp(double coolTargetTemp) {
            this.coolTargetTemp = coolTargetTemp;
            return this;
        }

        public String getState() {
            return state;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public double getAmbientTemp() {
            return ambientTemp;
        }

        public Builder setAmbientTemp(double ambientTemp) {
            this.ambientTemp = ambientTemp;
            return this;
        }

        public String getMode() {
            return mode;
        }

        public Builder setMode(String mode) {
            // Any mode containing a slash is normalized, so "heat/cool" and "Cool/Heat" both
            // become "Heat/Cool"; a null mode throws here.
            if (mode.contains("/")) {
                this.mode = "Heat/Cool";
            } else {
                this.mode = mode;
            }
            return this;
        }

        public String getPresence() {
            return presence;
        }

        public Builder setPresence(String presence) {
            this.presence = presence;
            return this;
        }

        public int getStatus() {
            return status;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public String getFanMode() {
            return fanMode;
        }

        public Builder setFanMode(String fanMode) {
            this.fanMode = fanMode;
            return this;
        }

        public int getHold() {
            return hold;
        }

        public Builder setHold(int hold) {
            this.hold = hold;
            return this;
        }

        public String getDisplayUnit() {
            return displayUnit;
        }

        public Builder setDisplayUnit(String displayUnit) {
            this.displayUnit = displayUnit;
            return this;
        }

        public ThermostatState build() {
            return new ThermostatState(this);
        }

    }

}
