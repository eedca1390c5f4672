/*
 * Holds a lamp's power, brightness, color and color mode, and turns them into either a JSON
 * command or a database row. The setters for on, brightness and color also merge each change into
 * the params JSON string, so generateJsonForRequest sends only those pending keys once and then
 * clears them. With nothing pending it sends the full state instead. The color setter encodes the
 * ARGB int according to the current mode, so setMode must run before setColor for a new mode to
 * take effect. init and generateContentValuesForDB use the same column names, and the Builder
 * supplies the starting values.
 */
package com.jalnovia.harmony.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class LampState extends EndPointState {

    /**
     * JSON text of changes waiting to be sent; when null or empty, generateJsonForRequest builds a
     * full snapshot instead.
     */
    private String params;

    private boolean on;

    private int brightness;

    private String mode;

    private int status;

    /**
     * Packed ARGB color int, read with the android.graphics.Color helpers.
     */
    private int color;

    public int getColor() {
        return color;
    }

    /**
     * Stores the color and, only when mode is non-empty, queues a "color" object holding the mode
     * plus the color encoded for that mode; an unrecognized mode queues just {"mode": ...}.
     */
    public void setColor(int color) {
        this.color = color;
        if (!TextUtils.isEmpty(mode)) {
            try {
                JSONObject data = new JSONObject();
                data.put("mode", mode);
                if ("hs".equals(mode) || "hueSat".equals(mode)) {
                    float[] hsv = new float[3];
                    // colorToHSV gives hue in 0..360 and saturation in 0..1, so opaque pure red
                    // yields hue 0 and sat 1; the value component is not sent.
                    Color.colorToHSV(color, hsv);

                    JSONObject hs = new JSONObject();
                    hs.put("hue", hsv[0]);
                    hs.put("sat", hsv[1]);
                    data.put("hueSat", hs);
                } else if ("xy".equals(mode)) {
                    float[] xy = PHUtilities.calculateXY(color, " ");
                    JSONObject xJson = new JSONObject();
                    // Rounds to four decimals: 0.675634 becomes 6756.34, rounds to 6756, then
                    // divides back to 0.6756.
                    xJson.put("x", Math.round(xy[0] * 10000.0) / 10000.0);
                    xJson.put("y", Math.round(xy[1] * 10000.0) / 10000.0);
                    data.put("xy", xJson);
                } else if ("rgb".equals(mode)) {
                    JSONObject rgb = new JSONObject();
                    // Each channel is an int in 0..255.
                    rgb.put("r", Color.red(color));
                    rgb.put("g", Color.green(color));
                    rgb.put("b", Color.blue(color));
                    data.put("rgb", rgb);
                }
                addParameter("color", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        addParameter("on", on);
    }

    /**
     * Parses the pending JSON, sets one key and writes the result back, so successive setter calls
     * accumulate and a repeated key keeps only its latest value; if parsing fails, params stays as
     * it was.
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

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        addParameter("brightness", brightness);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        // Changes only the field and queues nothing, so a mode change reaches a request only
        // through a later setColor or a full snapshot.
        this.mode = mode;
    }

    public int getStatus() {
        return status;
    }

    /**
     * params is not copied, so a built state starts with no pending changes.
     */
    private LampState(Builder builder) {
        this.id = builder.id;
        this.on = builder.on;
        this.brightness = builder.brightness;
        this.mode = builder.mode;
        this.status = builder.status;
        this.color = builder.color;
        this.lastUpdate = builder.lastUpdate;
    }

    @Override
    public JSONObject generateJsonForRequest() throws JSONException {
        JSONObject json;
        if (!TextUtils.isEmpty(params)) {
            json = new JSONObject(params);
            params = null;
        } else {
            json = new JSONObject();
            // Brightness is always included, including the Builder default of -1 when no
            // brightness was given.
            json.put("brightness", brightness);
            if (!TextUtils.isEmpty(mode)) {
                JSONObject data = new JSONObject();
                data.put("mode", mode);
                if ("hs".equals(mode) || "hueSat".equals(mode)) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);

                    JSONObject hs = new JSONObject();
                    hs.put("hue", hsv[0]);
                    hs.put("sat", hsv[1]);
                    data.put("hueSat", hs);
                } else if ("xy".equals(mode)) {
                    float[] xy = PHUtilities.calculateXY(color, " ");
                    JSONObject xJson = new JSONObject();
                    xJson.put("x", Math.round(xy[0] * 10000.0) / 10000.0);
                    xJson.put("y", Math.round(xy[1] * 10000.0) / 10000.0);
                    data.put("xy", xJson);
                } else if ("rgb".equals(mode)) {
                    JSONObject rgb = new JSONObject();
                    rgb.put("r", Color.red(color));
                    rgb.put("g", Color.green(color));
                    rgb.put("b", Color.blue(color));
                    data.put("rgb", rgb);
                }
                json.put("color", data);
            }
            json.put("on", on);
        }
        return json;
    }

    @Override
    public ContentValues generateContentValuesForDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lamp_id", getId());
        contentValues.put("brightness", getBrightness());
        contentValues.put("status", getStatus());
        contentValues.put("mode", getMode());
        contentValues.put("color", getColor());
        contentValues.put("last_update", lastUpdate);
        // Stored as 1 or 0; init maps it back with == 1.
        contentValues.put("is_on", isOn() ? 1 : 0);
        return contentValues;
    }

    @Override
    public EndPointState init(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("lamp_id"));
        on = cursor.getInt(cursor.getColumnIndex("is_on")) == 1;
        brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        mode = cursor.getString(cursor.getColumnIndex("mode"));
        color = cursor.getInt(cursor.getColumnIndex("color"));
        lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        return this;
    }

    public static class Builder {

        private long lastUpdate;

        public long getLastUpdate() {
            return lastUpdate;
        }

        public Builder setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }

        private int color;

        public int getColor() {
            return color;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        private int status;

        public int getStatus() {
            return status;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        private String id;

        public String getId() {
            return id;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        private boolean on;

        public boolean isOn() {
            return on;
        }

        public Builder setOn(boolean on) {
            this.on = on;
            return this;
        }

        /**
         * -1 when no brightness was given.
         */
        private int brightness = -1;

        public int getBrightness() {
            return brightness;
        }

        public Builder setBrightness(int brightness) {
            this.brightness = brightness;
            return this;
        }

        /**
         * Defaults to xy color encoding.
         */
        private String mode = "xy";

        public String getMode() {
            return mode;
        }

        public Builder setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public LampState build() {
            return new LampState(this);
        }

    }

}
