/*
 * State of one covering endpoint: position and status, plus the id and last update time inherited
 * from EndPointState. It is built through the nested Builder and converted to a JSON request body,
 * to a ContentValues row, and back from a Cursor row via init. The column names in
 * generateContentValuesForDB and init must stay the same.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class CoveringState extends EndPointState {

    private int position;
    private int status;

    /**
     * Copies every Builder field, including id and lastUpdate, which are inherited from
     * EndPointState.
     */
    public CoveringState(Builder builder) {
        id = builder.id;
        position = builder.position;
        status = builder.status;
        lastUpdate = builder.lastUpdate;
    }

    public int getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("position", position);
        return params;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        ContentValues cv = new ContentValues();
        // The id is stored under blind_id, and init reads these same four columns back.
        cv.put("blind_id", id);
        cv.put("position", position);
        cv.put("status", status);
        cv.put("last_update", lastUpdate);
        return cv;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("blind_id"));
        position = cursor.getInt(cursor.getColumnIndex("position"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        return this;
    }

    public boolean isOpen() {
        // Any nonzero position counts as open, so 0 is the only closed value.
        return position != 0;
    }

    public static class Builder {

        public long lastUpdate;
        private String id;
        private int position;
        private int status;

        public Builder() {

        }

        public long getLastUpdate() {
            return lastUpdate;
        }

        public Builder setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }

        public int getPosition() {
            return position;
        }

        public Builder setPosition(int position) {
            this.position = position;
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

        public CoveringState build() {
            return new CoveringState(this);
        }
    }


}
