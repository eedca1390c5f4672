/*
 * Holds the table and column name constants that HarmonyDbHelper concatenates into its CREATE and
 * DROP statements. Each nested class describes one table and inherits _ID ("_id") from
 * BaseColumns. Renaming a constant here changes the schema, so existing installs only pick up the
 * change after DATABASE_VERSION is raised.
 */
package com.jalnovia.harmony.core.database;

import android.provider.BaseColumns;

/**
 * The nested classes are abstract and contain only constants, so they are referenced by name and
 * never instantiated.
 */
public final class HarmonyReaderContract {
    public HarmonyReaderContract() {
    }

    /**
     * Names for list_hubs_data. Every column, including code and fw, is created as TEXT.
     */
    public static abstract class ListHubsEntry implements BaseColumns {
        public static final String TABLE_NAME = "list_hubs_data";
        public static final String HUB_ID = "hub_id";
        public static final String STATUS = "status";
        public static final String EMAIL = "email";
        public static final String MESSAGE = "message";
        public static final String MSG = "msg";
        public static final String CODE = "code";
        public static final String NAME = "name";
        public static final String FW = "fw";
        public static final String USER = "user";
    }

    /**
     * Names for list_activities, whose columns mix TEXT values and INTEGER flags and ordering.
     */
    public static abstract class ListActivitiesEntry implements BaseColumns {
        public static final String TABLE_NAME = "list_activities";
        public static final String ACTIVITY_ID = "activity_id";
        public static final String TYPE = "type";
        public static final String IS_SELECTED = "is_selected";
        /**
         * NAME maps to "item_name", not "name". It is the same string as ActionMenuSony.ITEM_NAME,
         * while in other tables NAME is "name".
         */
        public static final String NAME = "item_name";
        public static final String IMAGE = "image";
        public static final String ITEM_ACTION = "item_action";
        public static final String ITEM_TYPE = "item_type";
        public static final String ITEM_DATA = "item_data";
        public static final String ITEM_VISIBILITY = "item_visibility";
        public static final String START = "start";
        public static final String END = "end";
        public static final String IS_AV = "av";
        public static final String IS_TURN_ON = "is_turn_on";
        public static final String ITEM_ORDER = "item_order";
    }

    /**
     * Names for endpoint groups, stored in the table "list_groups_data"; the table name does not
     * follow the class name.
     */
    public static abstract class ListEndpointEntry implements BaseColumns {
        public static final String TABLE_NAME = "list_groups_data";
        public static final String GROUP_ID = "group_id";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String CATEGORY = "category";
        public static final String POSITION = "position";
        public static final String IS_VISIBLE = "is_visible";
        public static final String CAPS = "caps";
        public static final String ENDPOINTS = "endpoints";
    }

    /**
     * Names for the "activities_and_devices" table. Its item_* names repeat those in
     * ListActivitiesEntry but refer to a different table.
     */
    public static abstract class ActionMenuSony implements BaseColumns {
        public static final String TABLE_NAME = "activities_and_devices";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_TYPE = "item_type";
        public static final String ITEM_ACTION = "item_action";
        public static final String ITEM_DATA = "item_data";
        public static final String CATEGORY = "category";
        public static final String ITEM_VISIBILITY = "item_visibility";
        public static final String ITEM_ORDER = "item_order";
    }

    /**
     * Names for the "scenes" table of scene names and images. Its state is kept separately in
     * SceneStateEntry's "scene" table.
     */
    public static abstract class ScenesEntry implements BaseColumns {
        public static final String TABLE_NAME = "scenes";
        public static final String SCENE_ID = "scene_id";
        public static final String ENDPOINT_TYPE = "endpointType";
        public static final String NAME = "name";
        public static final String IMAGE = "image";
    }

    public static abstract class LampStateEntry implements BaseColumns {
        /**
         * Names for lamp_state. Each row is found by lamp_id, which is not declared unique.
         */
        public static final String TABLE_NAME = "lamp_state";
        public static final String LAMP_ID = "lamp_id";
        public static final String BRIGHTNESS = "brightness";
        public static final String MODE = "mode";
        public static final String STATUS = "status";
        /**
         * ON and IS_ON are "is_on" in the lamp, plug and scene state tables alike, so code that
         * reads the column by its string works with any of them.
         */
        public static final String ON = "is_on";
        /**
         * "last_update" and "status" are also reused by name across the state tables.
         */
        public static final String LAST_UPDATE = "last_update";
        public static final String COLOR = "color";
    }

    /**
     * Names for thermostat_state, whose temperature columns are created as REAL.
     */
    public static abstract class ThermostatStateEntry implements BaseColumns {
        public static final String TABLE_NAME = "thermostat_state";
        public static final String THERMOSTAT_ID = "thermostat_id";
        public static final String STATE = "state";
        public static final String HEAT_TARGET_TEMP = "heat_target_temp";
        public static final String COOL_TARGET_TEMP = "cool_target_temp";
        /**
         * PRESENCE is stored under the column name "home", so a query must use this constant or
         * "home", not "presence".
         */
        public static final String PRESENCE = "home";
        public static final String STATUS = "status";
        public static final String AMBIENT_TEMP = "ambient_temp";
        public static final String MODE = "mode";
        public static final String FAN_MODE = "fan_mode";
        public static final String DISPLAY_MODE = "display_mode";
        public static final String LAST_UPDATE = "last_update";
        public static final String HOLD = "hold";
    }

    /**
     * Names for plug_state; is_on is an INTEGER on/off flag.
     */
    public static abstract class PlugStateEntry implements BaseColumns {
        public static final String TABLE_NAME = "plug_state";
        public static final String PLUG_ID = "plug_id";
        public static final String ON = "is_on";
        public static final String LAST_UPDATE = "last_update";
        public static final String STATUS = "status";
    }

    /**
     * Names for sensor_state; here state is an INTEGER, while in thermostat_state the same name is
     * TEXT.
     */
    public static abstract class SensorStateEntry implements BaseColumns {
        public static final String TABLE_NAME = "sensor_state";
        public static final String SENSOR_ID = "sensor_id";
        public static final String STATE = "state";
        public static final String LAST_UPDATE = "last_update";
        public static final String STATUS = "status";
    }

    /**
     * Names for blind_state; position is an INTEGER.
     */
    public static abstract class BlindStateEntry implements BaseColumns {
        public static final String TABLE_NAME = "blind_state";
        public static final String STATUS = "status";
        public static final String LAST_UPDATE = "last_update";
        public static final String BLIND_ID = "blind_id";
        public static final String POSITION = "position";
    }

    public static abstract class SceneStateEntry implements BaseColumns {
        /**
         * The singular "scene" is a different table from ScenesEntry's "scenes", and the two
         * differ by one letter.
         */
        public static final String TABLE_NAME = "scene";
        public static final String SCENE_ID = "scene_id";
        public static final String STATUS = "status";
        public static final String IS_ON = "is_on";
    }
}
