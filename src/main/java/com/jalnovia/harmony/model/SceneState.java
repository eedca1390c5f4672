/*
 * Holds a scene's id, on flag and status, set through the Builder and afterwards changed only by
 * setOn or init. The request body is just the on flag. The database row holds scene_id, status and
 * is_on, which init reads back by those names.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneState extends EndPointState {

    private boolean on;

    private int status;

    private SceneState(Builder builder) {
        this.id = builder.id;
        this.on = builder.on;
        this.status = builder.status;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        // Always a one-key object, such as {"on":true}.
        JSONObject json = new JSONObject();
        json.put("on", on);
        return json;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("scene_id", getId());
        contentValues.put("status", getStatus());
        // 1 for on and 0 for off, matching the == 1 test in init.
        contentValues.put("is_on", isOn() ? 1 : 0);
        return contentValues;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("scene_id"));
        on = cursor.getInt(cursor.getColumnIndex("is_on")) == 1;
        status = cursor.getInt(cursor.getColumnIndex("status"));
        return this;
    }

    /**
     * Unset fields keep Java defaults: a null id, status 0, and off.
     */
    public static class Builder {

        private String id;

        private int status;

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

        public SceneState build() {
            return new SceneState(this);
        }

    }

}
