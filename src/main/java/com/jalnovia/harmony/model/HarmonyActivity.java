/*
 * Models a hub activity: an id, name, numeric type, image, and flags for selection, visibility,
 * start, end, AV and turned-on state. Instances are made through the nested Builder, which also
 * reads them back from a Parcel, so writeToParcel and Builder(Parcel) form one serialization pair.
 * getActivityType maps the numeric type to the HarmonyActivityType enum, which supplies an icon;
 * for custom activities it also uses the localized name. Each activity can turn itself into an
 * ActionMenuModel in the activity category.
 */
package com.jalnovia.harmony.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalnovia.harmony.R;

/**
 * Equality uses the id, while compareTo orders by name.
 */
public class HarmonyActivity extends AbstractEndpoint implements Comparable<HarmonyActivity>, Parcelable {

    /**
     * Raw type code matched against HarmonyActivityType codes; 5 is the custom code.
     */
    private int type;
    private String image;
    private boolean isSelected;
    private boolean start;
    private boolean end;
    private boolean isAv;
    private boolean isTurnOn;

    private HarmonyActivity(Builder builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.position = builder.position;
        this.name = builder.name;
        this.image = builder.image;
        this.isSelected = builder.isSelected;
        this.isVisible = builder.isVisible;
        this.start = builder.start;
        this.end = builder.end;
        this.isAv = builder.isAv;
        this.isTurnOn = builder.isTurnOn;
    }

    public int getType() {
        return type;
    }

    /**
     * Resolves the display kind in two passes. A custom activity (type 5) whose name matches,
     * ignoring case, one of the localized light, good-night, blinds or thermostat names gets that
     * specific kind. Otherwise the first enum constant with the same numeric code wins. For
     * example, type 5 named like the good-night string returns GOOD_NIGHT, but type 5 with any
     * other name returns CUSTOM, because CUSTOM is declared before the other constants that share
     * code 5. A null context yields UNKNOWN even for known types.
     */
    public HarmonyActivityType getActivityType(Context context) {
        if (context == null) return HarmonyActivityType.UNKNOWN;

        if (this.type == HarmonyActivityType.CUSTOM.getActivityType() && this.name != null) {
            // The names come from string resources, so matching follows the device locale.
            String thermoffName = context.getString(R.string.activity_name_thermostat_off);
            String thermcoolName = context.getString(R.string.activity_name_thermostat_cool);
            String thermwarmName = context.getString(R.string.activity_name_thermostat_warm);

            String dimlightsName = context.getString(R.string.activity_name_lights_dim);
            String turnoffName = context.getString(R.string.activity_name_lights_off);
            String turnonName = context.getString(R.string.activity_name_lights_on);
            String allturnoffName = context.getString(R.string.activity_name_all_lights_off);
            String allturnonName = context.getString(R.string.activity_name_all_lights_on);
            String brightlightsName = context.getString(R.string.activity_name_lights_bright);
            String goodnightName = context.getString(R.string.activity_name_good_night);

            String openblindsName = context.getString(R.string.activity_name_blinds_open);
            String halfopenblindsName = context.getString(R.string.activity_name_blinds_halfway);
            String closeblindsName = context.getString(R.string.activity_name_blinds_close);

            if (dimlightsName.equalsIgnoreCase(this.name) ||
                    turnoffName.equalsIgnoreCase(this.name) ||
                    turnonName.equalsIgnoreCase(this.name) ||
                    brightlightsName.equalsIgnoreCase(this.name) ||
                    allturnoffName.equalsIgnoreCase(this.name) ||
                    allturnonName.equalsIgnoreCase(this.name))
                return HarmonyActivityType.LIGHTS;
            else if (goodnightName.equalsIgnoreCase(this.name))
                return HarmonyActivityType.GOOD_NIGHT;
            else if ((openblindsName.equalsIgnoreCase(this.name) ||
                    halfopenblindsName.equalsIgnoreCase(this.name)))
                return HarmonyActivityType.BLINDS_OPEN;
            else if (closeblindsName.equalsIgnoreCase(this.name))
                return HarmonyActivityType.BLINDS_CLOSED;
            else if (thermoffName.equalsIgnoreCase(this.name) ||
                    thermcoolName.equalsIgnoreCase(this.name) ||
                    thermwarmName.equalsIgnoreCase(this.name))
                return HarmonyActivityType.THERMOSTAT;
        }
        // values() returns constants in declaration order, so among constants that share a code,
        // the earliest declared is returned.
        for (HarmonyActivityType activityType : HarmonyActivityType.values()) {
            if (this.type == activityType.getActivityType()) {
                return activityType;
            }
        }

        // Reached only for codes that no constant uses, such as 0 or 16.
        return HarmonyActivityType.UNKNOWN;
    }

    public String getImage() {
        return image;
    }

    /**
     * Selection can change after build, unlike most other fields.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }
    public boolean isStart() { return start; }
    public boolean isEnd() { return end; }
    public void setTurnOn(boolean turnOn) {
        isTurnOn = turnOn;
    }

    public boolean isAv() { return isAv; }
    public boolean isTurnOn() {
        return isTurnOn;
    }

    /**
     * The data string ends with this activity's id, and the category is always activity, whatever
     * the fields hold.
     */
    @Override
    public ActionMenuModel generateActionMenuItem() {
        return new ActionMenuModel.Builder()
                .setId(this.id)
                .setName(this.name)
                .setType("group_activity")
                .setAction("com.jalnovia.harmony.ACTIVITY_SELECTED")
                .setData("logi://tv.media-hub.example/activity/" + this.id)
                .setVisible(this.isVisible)
                .setOrder(this.position)
                .setCategory("activity")
                .build();
    }


    @Override
    public String getActionMenuType() {
        return "group_activity";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HarmonyActivity that = (HarmonyActivity) o;
        return this.id.equals(that.id);
    }

    @Override
    public String toString() {
        return String.format("{id: %s, name: %s, type: %d", id, name, type);
    }

    /**
     * A null argument places this activity after it. Otherwise names compare with
     * String.compareTo, which is case-sensitive, so uppercase names come before lowercase ones.
     */
    @Override
    public int compareTo(HarmonyActivity harmonyActivity) {
        if(harmonyActivity == null)
            return 1;
        return name.compareTo(harmonyActivity.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match Builder(Parcel) exactly; the six booleans are written as 1 or 0
     * ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.position);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeInt(this.isSelected ? 1 : 0);
        dest.writeInt(this.isVisible ? 1 : 0);
        dest.writeInt(this.start ? 1 : 0);
        dest.writeInt(this.end ? 1 : 0);
        dest.writeInt(this.isAv ? 1 : 0);
        dest.writeInt(this.isTurnOn ? 1 : 0);
    }

    /**
     * Pairs each type code with its icon drawable. Codes 1 to 15 each belong to one constant, the
     * five home-control kinds reuse code 5, and UNKNOWN uses 100.
     */
    public enum HarmonyActivityType {
        WATCH_TV(1, R.drawable.activity_watch_tv),
        WATCH_DVD(2, R.drawable.activity_watch_movie),
        PLAY_GAME(3, R.drawable.activity_play_game),
        LISTEN_TO_MUSIC(4, R.drawable.activity_sonos),
        CUSTOM(5, R.drawable.activity_custom),
        SURF_WEB(6, R.drawable.activity_cloud),
        WATCH_NETFLIX(7, R.drawable.activity_netflix),
        MAKE_VIDEO_CALL(8, R.drawable.activity_skype),
        WATCH_APPLE_TV(9, R.drawable.activity_appletv),
        WATCH_ROKU(10, R.drawable.activity_roku),
        PCTV(11, R.drawable.activity_pctotv),
        SMART_TV(12, R.drawable.activity_hdtv),
        WATCH_FIRE_TV(13, R.drawable.activity_firetv),
        LISTEN_TO_SONOS(14, R.drawable.activity_sonos),
        WATCH_NETFLIX_ALT(15, R.drawable.activity_netflix),
        /**
         * These refer to CUSTOM, which is allowed only because CUSTOM is declared above them;
         * moving them above CUSTOM would make an illegal forward reference.
         */
        LIGHTS(CUSTOM.getActivityType(), R.drawable.hc_lights),
        GOOD_NIGHT(CUSTOM.getActivityType(), R.drawable.hc_goodnight),
        BLINDS_OPEN(CUSTOM.getActivityType(), R.drawable.hc_blinds_open),
        BLINDS_CLOSED(CUSTOM.getActivityType(), R.drawable.hc_blinds_closed),
        THERMOSTAT(CUSTOM.getActivityType(), R.drawable.hc_thermostat),

        UNKNOWN(100, R.drawable.activity_custom);

        private int activityType;
        private int activityIconResource;

        private HarmonyActivityType(int type, int drawableResource) {
            this.activityType = type;
            this.activityIconResource = drawableResource;
        }

        public int getActivityType() {
            return this.activityType;
        }

        public int getActivityIconResource() {
            return this.activityIconResource;
        }
    }

    /**
     * Rebuilds an activity by reading the parcel into a Builder and calling build().
     */
    public static final Parcelable.Creator  CREATOR = new Parcelable.Creator() {
        @Override
        public HarmonyActivity createFromParcel(Parcel source) {
            return new Builder(source).build();
        }

        @Override
        public HarmonyActivity[] newArray(int size) {
            return new HarmonyActivity[size];
        }
    };

    public static class Builder {
        private String id;
        private int type;
        private int position;
        private String name;
        private String image;
        private boolean isSelected;
        private boolean isVisible;
        private boolean start;
        private boolean end;
        public boolean isAv;
        public boolean isTurnOn;

        public Builder() {
        }

        /**
         * Reads in the exact order writeToParcel writes, and any int other than 1 reads as false.
         */
        public Builder(Parcel in) {
            this.id = in.readString();
            this.type = in.readInt();
            this.position = in.readInt();
            this.name = in.readString();
            this.image = in.readString();
            this.isSelected = in.readInt() == 1;
            this.isVisible = in.readInt() == 1;
            this.start = in.readInt() == 1;
            this.end = in.readInt() == 1;
            this.isAv = in.readInt() == 1;
            this.isTurnOn = in.readInt() == 1;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setVisible(boolean isVisible) {
            this.isVisible = isVisible;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setEnd(boolean end) {
            this.end = end;
            return this;
        }

        public Builder setStart(boolean start) {
            this.start = start;
            return this;
        }

        public Builder setAv(boolean isAv) {
            this.isAv = isAv;
            return this;
        }

        public Builder setTurnOn(boolean isTurnOn) {
            this.isTurnOn = isTurnOn;
            return this;
        }

        /**
         * Copies the builder's fields into a new activity, so changing the builder afterwards does
         * not affect activities already built.
         */
        public HarmonyActivity build() {
            return new HarmonyActivity(this);
        }
    }

    public static final String KEY_JSON_IMAGE = "image";
    public static final String KEY_JSON_TYPE = "type";
    public static final String KEY_JSON_IS_AV = "isAV";
    public static final String KEY_JSON_RULES = "rules";
    public static final String KEY_JSON_NAME = "name";
    public static final String KEY_JSON_RULES_START = "start";
    public static final String KEY_JSON_RULES_END = "end";
}
