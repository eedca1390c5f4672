/*
 * Lock state with no fields of its own: it returns null for both the request JSON and the database
 * row, and init leaves the object unchanged.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class LockState extends EndPointState {

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        return null;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        return null;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        return this;
    }

}
