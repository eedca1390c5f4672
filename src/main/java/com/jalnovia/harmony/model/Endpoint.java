/*
 * Models one controllable device group, built through the nested Builder, with an id, name, type,
 * category, member endpoint ids, a state object and a bit set of capabilities. Capability bits are
 * added by OR-ing flag masks, either in the Builder or on the endpoint itself, and read back one
 * bit at a time with the isSupport methods. Instances move between Android components as
 * Parcelables, and writeToParcel and the Parcel constructor share one field order. Each endpoint
 * can also turn itself into an ActionMenuModel, and generateDefaultListGroups supplies a fixed
 * starter list of six menu groups.
 */
package com.jalnovia.harmony.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Equality uses only the id, so two endpoints with the same id but different names or caps count
 * as equal.
 */
public class Endpoint extends AbstractEndpoint implements Comparable<Endpoint>, Parcelable {

    public static final String KEY_JSON_ENDPOINTS = "endpoints";
    public static final String KEY_JSON_ENDPOINT_TYPE = "endpointType";
    public static final String KEY_JSON_IMAGE = "image";
    public static final String KEY_JSON_NAME = "name";
    public static final String KEY_JSON_TYPE = "type";

    protected String type;
    protected String category;
    /**
     * Ids of member endpoints. This is null when none were set, and also after a parcel round trip
     * of an empty array.
     */
    private String[] endpoints;

    private EndPointState state;
    /**
     * Capability bit set built from the masks below. Each flag setter can only add a bit; only
     * setCaps can remove one, because it replaces the whole value.
     */
    private short caps;
    /**
     * Each capability has its own bit, so several fit in one short; for example, TEMP plus XY
     * gives 0x0004 | 0x0008 = 0x000C.
     */
    static private final short HUE_SAT    = 0x0001;
    static private final short BATTERY    = 0x0002;
    static private final short TEMP       = 0x0004;
    static private final short XY         = 0x0008;
    static private final short DIM_UP_DOWN= 0x0010;
    static private final short DIM_LEVEL  = 0x0020;

    /**
     * Copies each builder field by reference, so the endpoints array is shared with the builder
     * rather than copied.
     */
    protected Endpoint(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.type = builder.type;
        this.endpoints = builder.endpoints;
        this.isVisible = builder.isVisible;
        this.position = builder.position;
        this.category = builder.category;
        this.state = builder.state;
        this.caps = builder.caps;
    }

    /**
     * Replaces every capability bit at once, unlike the flag setters, which only add bits.
     */
    public void setCaps(short caps) {
        this.caps = caps;
    }

    /**
     * Passing false ORs in 0, which leaves the bit as it was; it does not clear DIM_LEVEL.
     */
    public void setDimLevel(boolean isDimLevel) {
        this.caps = (short) (this.caps | (isDimLevel ? DIM_LEVEL : 0));
    }
    public void setDimUpDown(boolean isDimUpDown) {
        this.caps = (short) (this.caps | (isDimUpDown ? DIM_UP_DOWN : 0));
    }
    public void setXY(boolean isXY) {
        this.caps = (short) (this.caps | (isXY ? XY : 0));
    }
    public void setTemp(boolean isTemp) {
        this.caps = (short) (this.caps | (isTemp ? TEMP : 0));
    }
    public void setBattery(boolean isBattery) {
        this.caps = (short) (this.caps | (isBattery ? BATTERY : 0));
    }
    public void setHueSat(boolean isHueSat) {
        this.caps = (short) (this.caps | (isHueSat ? HUE_SAT : 0));
    }

    public short getCaps() {
        return caps;
    }

    /**
     * Tests a single bit, so other capabilities do not affect the result; caps 0x0021 reports true
     * here and also for isSupportHueSat.
     */
    public boolean isSupportDimLevel() {
        return (this.caps & DIM_LEVEL) != 0;
    }
    public boolean isSupportDimUpDown() {
        return (this.caps & DIM_UP_DOWN) != 0;
    }
    public boolean isSupportXY() {
        return (this.caps & XY) != 0;
    }
    public boolean isSupportTemp() {
        return (this.caps & TEMP) != 0;
    }
    public boolean isSupportBattery() {
        return (this.caps & BATTERY) != 0;
    }
    public boolean isSupportHueSat() {
        return (this.caps & HUE_SAT) != 0;
    }
    public EndPointState getState() {
        return state;
    }

    public void setState(EndPointState state) {
        this.state = state;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the internal array itself, so changes the caller makes show up in this endpoint.
     */
    public String[] getEndpoints() {
        return endpoints;
    }

    public String getCategory() { return category; }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to either side must be
     * made on the other too, or every later field is misread.
     */
    protected Endpoint(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.position = in.readInt();
        this.isVisible = in.readInt() == 1;
        this.category = in.readString();
        // caps travels as an int, and the cast back to short keeps all six defined bits, which sit
        // well below bit 16.
        this.caps = (short) in.readInt();
        this.state = (EndPointState)in.readSerializable();

        // The leading count lets the array be allocated at its final size before readStringArray
        // fills it; a count of 0 leaves endpoints null.
        int len = in.readInt();
        if (len > 0) {
            this.endpoints = new String[len];
            in.readStringArray(this.endpoints);
        }
    }

    @Override
    public String toString() {
        return "Endpoint. id = " + id + " name = " + name + " caps = " +
                caps + " category = " + category + " type = "+ type + ";";
    }

    /**
     * Returns 0 for any argument, so every pair of endpoints orders as equal.
     */
    @Override
    public int compareTo(Endpoint endpoint) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0 ints, and the state goes through Java serialization.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeInt(this.position);
        dest.writeInt(this.isVisible ? 1 : 0);
        dest.writeString(this.category);
        dest.writeInt(this.caps);
        dest.writeSerializable(this.state);

        // Null and empty arrays both write a count of 0 with no array data, and the reader turns
        // that back into null.
        if (this.endpoints == null || this.endpoints.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.endpoints.length);
            dest.writeStringArray(this.endpoints);
        }
    }

    /**
     * Lets Android recreate endpoints from a parcel through the Parcel constructor and allocate
     * typed arrays of them.
     */
    public static final Parcelable.Creator<Endpoint> CREATOR = new Parcelable.Creator<Endpoint>() {
        @Override
        public Endpoint createFromParcel(Parcel source) {
            return new Endpoint(source);
        }

        @Override
        public Endpoint[] newArray(int size) {
            return new Endpoint[size];
        }
    };

    /**
     * The menu item reuses this endpoint's id, visibility, position, name and category. Its data
     * string ends with the type, so an endpoint of type lamp yields data ending in /device/lamp.
     */
    @Override
    public ActionMenuModel generateActionMenuItem() {
        return new ActionMenuModel.Builder()
                .setId(this.id)
                .setVisible(this.isVisible)
                .setOrder(this.position)
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/" + type)
                .setType(getActionMenuType())
                .setName(this.name)
                .setCategory(category)
                .build();
    }

    @Override
    public String getActionMenuType() {
        return "group_device_control";
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a plain Endpoint with
     * the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Endpoint endpoint = (Endpoint) o;
        return this.id.equals(endpoint.id);
    }

    /**
     * Builds a fresh list of six fixed groups on each call, ordered 0 to 5 as lights, blinds,
     * locks, thermostats, plugs and sensors. Locks and sensors start hidden. Each id matches the
     * last part of its data string, the same form generateActionMenuItem builds from an endpoint's
     * type.
     */
    static public List<ActionMenuModel> generateDefaultListGroups() {
        List<ActionMenuModel> groupList = new ArrayList<>();
        groupList.add(new ActionMenuModel.Builder()
                .setId("lamp")
                .setName("LIGHTS")
                .setCategory("default")
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/lamp")
                .setVisible(true)
                .setType("group_device_control")
                .setOrder(0)
                .build());
        groupList.add(new ActionMenuModel.Builder()
                .setId("covering")
                .setName("BLINDS")
                .setCategory("default")
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/covering")
                .setVisible(true)
                .setType("group_device_control")
                .setOrder(1)
                .build());
        groupList.add(new ActionMenuModel.Builder()
                .setId("lock")
                .setName("LOCKS")
                .setCategory("default")
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/lock")
                .setVisible(false)
                .setType("group_device_control")
                .setOrder(2)
                .build());
        groupList.add(new ActionMenuModel.Builder()
                .setId("thermostat")
                .setName("THERMOSTATS")
                .setCategory("default")
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/thermostat")
                .setVisible(true)
                .setType("group_device_control")
                .setOrder(3)
                .build());
        groupList.add(new ActionMenuModel.Builder()
                .setId("plug")
                .setName("PLUGS")
                .setCategory("default")
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/plug")
                .setVisible(true)
                .setType("group_device_control")
                .setOrder(4)
                .build());
        groupList.add(new ActionMenuModel.Builder()
                .setId("sensor")
                .setName("SENSORS")
                .setCategory("default")
                .setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED")
                .setData("logi://tv.media-hub.example/device/sensor")
                .setVisible(false)
                .setType("group_device_control")
                .setOrder(5)
                .build());

        return groupList;
    }

    /**
     * Collects fields for an Endpoint. Strings stay null, visibility false, position 0 and caps 0
     * until set.
     */
    public static class Builder {
        private String id;
        private String name;
        private String category;
        private String type;
        private String[] endpoints;
        private boolean isVisible;
        private int position;
        private EndPointState state;
        private short caps = 0;

        public short getCaps() {
            return caps;
        }

        public Builder setCaps(short caps) {
            this.caps = caps;
            return this;
        }

        /**
         * Like the endpoint's own setter, this only ORs the bit in, so the chain
         * setTemp(true).setXY(true) ends with caps 0x000C.
         */
        public Builder setDimLevel(boolean isDimLevel) {
            this.caps = (short) (this.caps | (isDimLevel ? DIM_LEVEL : 0));
            return this;
        }
        public Builder setDimUpDown(boolean isDimUpDown) {
            this.caps = (short) (this.caps | (isDimUpDown ? DIM_UP_DOWN : 0));
            return this;
        }
        public Builder setXY(boolean isXY) {
            this.caps = (short) (this.caps | (isXY ? XY : 0));
            return this;
        }
        public Builder setTemp(boolean isTemp) {
            this.caps = (short) (this.caps | (isTemp ? TEMP : 0));
            return this;
        }
        public Builder setBattery(boolean isBattery) {
            this.caps = (short) (this.caps | (isBattery ? BATTERY : 0));
            return this;
        }
        public Builder setHueSat(boolean isHueSat) {
            this.caps = (short) (this.caps | (isHueSat ? HUE_SAT : 0));
            return this;
        }

        /**
         * Returns nothing, so it cannot be chained; call it on the builder separately before
         * build().
         */
        public void setState(EndPointState state) {
            this.state = state;
        }

        public String getId() {
            return id;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public String getName() {
            return name;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public String getCategory() {
            return category;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public String getType() {
            return type;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public String[] getEndpoints() {
            return endpoints;
        }

        /**
         * Stores the array reference as given, with no copy.
         */
        public Builder setEndpoints(String[] endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        /**
         * A null or empty JSON array leaves any earlier endpoints untouched. Otherwise a new array
         * replaces the old one, and each element is read with optString.
         */
        public Builder setEndpoints(JSONArray array) {
            if (array == null || array.length() == 0) return this;

            this.endpoints = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                this.endpoints[i] = array.optString(i);
            }

            return this;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public Builder setVisible(boolean visible) {
            isVisible = visible;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        /**
         * Each call creates a new Endpoint, but every endpoint built from this builder shares its
         * endpoints array.
         */
        public Endpoint build() {
            return new Endpoint(this);
        }
    }

}
