package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the endpoint states (lamp, plug, sensor, covering, lock, thermostat, scene): id, time of
 * the last fetch, pending request params and the changed flag. Serializable so a state can travel
 * in Intent extras and Endpoint parcels; Cloneable so one state can be copied to group members.
 */
public abstract class EndPointState implements Serializable, Cloneable {

    /**
     * Changing this value makes states serialized with the current one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    protected String id;

    /**
     * Epoch milliseconds of the last state fetch; 0 means never fetched.
     */
    protected long lastUpdate;

    /**
     * Serialized JSON object of fields queued since the last request; null or empty means nothing
     * is pending.
     */
    protected String params;

    /**
     * True when the state was changed locally or confirmed by the hub, so it should not be
     * replaced by a fetched one.
     */
    private boolean changed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Drops the pending params, so the next request sends a full snapshot.
     */
    public void clearParams() {
        params = null;
    }

    /**
     * Shallow copy; every subclass field is a primitive or a String.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy keeps this state's id, lastUpdate, params and changed flag; callers that need
        // them reset must do it on the copy.
        return super.clone();
    }

    public abstract JSONObject generateJsonForRequest() throws JSONException;

    /**
     * init reads back the row these values write, so both must use the same columns.
     */
    public abstract ContentValues generateContentValuesForDB();

    /**
     * Fills this state from the current cursor row and returns it.
     */
    public abstract EndPointState init(Cursor cursor);
}
