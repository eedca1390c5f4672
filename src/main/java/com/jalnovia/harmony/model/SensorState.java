/*
 * Holds a sensor's id, boolean state, status and last update time, built through the Builder. It
 * has no setters, so only init overwrites these fields after construction. It produces no request
 * body, because generateJsonForRequest returns null. It maps to and from a database row keyed by
 * sensor_id.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorState extends EndPointState {

    public int getStatus() {
        return status;
    }

    private int status;

    private boolean state;

    public boolean isState() {
        return state;
    }

    public SensorState(Builder builder) {
        this.id = builder.id;
        this.state = builder.state;
        this.status = builder.status;
        this.lastUpdate = builder.lastUpdate;
    }

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        // A sensor state yields no request body.
        return null;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sensor_id", id);
        contentValues.put("status", status);
        // The boolean is put directly, while init reads the column as an int and treats only 1 as
        // true.
        contentValues.put("state", state);
        contentValues.put("last_update", lastUpdate);
        return contentValues;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("sensor_id"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        state = cursor.getInt(cursor.getColumnIndex("state")) == 1;
        return this;
    }

    /**
     * Holds values for the constructor; lastUpdate is also a public field, so it can be assigned
     * without the setter.
     */
    public static class Builder {

        private String id;

        public long lastUpdate;

        private int status;

        private boolean state;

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

        public int getStatus() {
            return status;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public boolean isState() {
            return state;
        }

        public Builder setState(boolean state) {
            this.state = state;
            return this;
        }

        public SensorState build() {
            return new SensorState(this);
        }

    }

}
