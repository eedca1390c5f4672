/*
 * Holds a plug's on flag, status and last update time, set at construction through the nested
 * Builder. The request body it produces always carries only the on flag. It also maps to a
 * database row keyed by plug_id, which init reads back using the same column names.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugState extends EndPointState {

    private boolean on;

    private int status;

    /**
     * Only changes the field; the next generateJsonForRequest picks it up because that method
     * reads on directly.
     */
    public void setOn(boolean on) {
        this.on = on;
    }

    private PlugState(Builder builder) {
        this.id = builder.id;
        this.on = builder.on;
        this.status = builder.status;
        this.lastUpdate = builder.lastUpdate;
    }

    public boolean isOn() {
        return on;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("on", on);
        return json;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("plug_id", getId());
        contentValues.put("status", getStatus());
        // Stored as 1 or 0; init reads it back as true only for 1.
        contentValues.put("is_on", isOn() ? 1 : 0);
        contentValues.put("last_update", getLastUpdate());
        return contentValues;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("plug_id"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        on = cursor.getInt(cursor.getColumnIndex("is_on")) == 1;
        return this;
    }

    /**
     * Collects the values for the private constructor; unset fields keep Java defaults: a null id,
     * 0 for status and time, and off.
     */
    public static class Builder {

        private String id;

        private int status;

        private long lastUpdate;

        private boolean on;

        public boolean isOn() {
            return on;
        }

        public Builder setOn(boolean on) {
            this.on = on;
            return this;
        }

        public int getStatus() {
            return status;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public String getId() {
            return id;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public PlugState build() {
            return new PlugState(this);
        }

        public Builder setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }
    }

}
