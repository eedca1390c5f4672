/*
 * Creates and versions the local SQLite database for the hub list, activity and menu items,
 * endpoint groups, scenes, and cached state for lamps, thermostats, plugs, sensors, blinds and
 * scenes. Each CREATE statement is built when the class loads, by joining column names from
 * HarmonyReaderContract with the type-suffix constants below. Each of the eleven tables also has a
 * matching DROP statement. SQLiteOpenHelper calls onCreate on first open, and calls onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION. Both of those drop every
 * table and rebuild it through onCreate, so any version change discards all cached rows instead of
 * migrating them.
 */
package com.jalnovia.harmony.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnovia.harmony.core.database.HarmonyReaderContract.ActionMenuSony;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.BlindStateEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.LampStateEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.ListActivitiesEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.ListEndpointEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.ListHubsEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.PlugStateEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.SceneStateEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.ScenesEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.SensorStateEntry;
import com.jalnovia.harmony.core.database.HarmonyReaderContract.ThermostatStateEntry;

/**
 * The database file is not opened by the constructor; SQLiteOpenHelper opens it and runs the
 * version callbacks on the first getWritableDatabase or getReadableDatabase call.
 */
public class HarmonyDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 17;
    /**
     * File name given to SQLiteOpenHelper; all eleven tables live in this single file.
     */
    public static final String DATABASE_NAME = "Harmony.db";
    /**
     * The leading space lets a suffix be appended straight after a column name, so "hub_id" +
     * TEXT_TYPE gives "hub_id TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * REAL columns keep fractional values, which the thermostat temperatures rely on.
     */
    private static final String REAL_TYPE = " REAL";
    /**
     * No space is needed after the comma, so the result reads "_id INTEGER PRIMARY KEY ,hub_id
     * TEXT,status TEXT", which SQLite accepts.
     */
    private static final String COMMA_SEP = ",";
    /**
     * Expands to "CREATE TABLE list_hubs_data (_id INTEGER PRIMARY KEY ,hub_id TEXT,...,user
     * TEXT)". In SQLite, INTEGER PRIMARY KEY makes _id an alias for the rowid, so an insert
     * without _id gets the next id. No other column has a constraint, so two rows with the same
     * hub_id can coexist.
     */
    private static final String SQL_CREATE_LIST_HUBS_ENTRY =
            "CREATE TABLE " + ListHubsEntry.TABLE_NAME + " (" +
                    ListHubsEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    ListHubsEntry.HUB_ID + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.STATUS + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.EMAIL + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.MESSAGE + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.MSG + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.CODE + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.NAME + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.FW + TEXT_TYPE + COMMA_SEP +
                    ListHubsEntry.USER + TEXT_TYPE + ")";

    /**
     * Flag columns such as is_selected, av and is_turn_on are INTEGER because SQLite has no
     * boolean type, so callers store 0 or 1. The item_order and item_visibility columns are
     * INTEGER so they compare numerically.
     */
    private static final String SQL_CREATE_LIST_ACTIVITIES_ENTRY =
            "CREATE TABLE " + ListActivitiesEntry.TABLE_NAME + " (" +
                    ListActivitiesEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    ListActivitiesEntry.ACTIVITY_ID + TEXT_TYPE + COMMA_SEP +
                    ListActivitiesEntry.TYPE + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.IS_SELECTED + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.NAME + TEXT_TYPE + COMMA_SEP +
                    ListActivitiesEntry.IMAGE + TEXT_TYPE + COMMA_SEP +
                    ListActivitiesEntry.ITEM_ACTION + TEXT_TYPE + COMMA_SEP +
                    ListActivitiesEntry.ITEM_TYPE + TEXT_TYPE + COMMA_SEP +
                    ListActivitiesEntry.ITEM_DATA + TEXT_TYPE + COMMA_SEP +
                    ListActivitiesEntry.ITEM_VISIBILITY + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.START + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.END + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.IS_AV + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.IS_TURN_ON + INTEGER_TYPE + COMMA_SEP +
                    ListActivitiesEntry.ITEM_ORDER + INTEGER_TYPE + ")";

    /**
     * Despite its name, this constant builds the ListEndpointEntry table, "list_groups_data". Here
     * group_id is INTEGER, while the ids in the other tables are TEXT, and the endpoints column
     * holds a single TEXT value per row.
     */
    private static final String SQL_CREATE_LIST_GROUPS_ENTRY =
            "CREATE TABLE " + ListEndpointEntry.TABLE_NAME + " (" +
                    ListEndpointEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    ListEndpointEntry.GROUP_ID + INTEGER_TYPE + COMMA_SEP +
                    ListEndpointEntry.TYPE + TEXT_TYPE + COMMA_SEP +
                    ListEndpointEntry.NAME + TEXT_TYPE + COMMA_SEP +
                    ListEndpointEntry.CATEGORY + TEXT_TYPE + COMMA_SEP +
                    ListEndpointEntry.POSITION + INTEGER_TYPE + COMMA_SEP +
                    ListEndpointEntry.IS_VISIBLE + INTEGER_TYPE + COMMA_SEP +
                    ListEndpointEntry.CAPS + INTEGER_TYPE + COMMA_SEP +
                    ListEndpointEntry.ENDPOINTS + TEXT_TYPE + ");";

    /**
     * This builds the "activities_and_devices" table. It shares the item_name, item_type,
     * item_action, item_data, item_visibility and item_order column names with list_activities,
     * but the two are separate tables.
     */
    private static final String SQL_CREATE_ACTION_MENU_ENTRY =
            "CREATE TABLE " + ActionMenuSony.TABLE_NAME + " (" +
                    ActionMenuSony._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    ActionMenuSony.ITEM_ID + INTEGER_TYPE + COMMA_SEP +
                    ActionMenuSony.ITEM_NAME + TEXT_TYPE + COMMA_SEP +
                    ActionMenuSony.ITEM_TYPE + TEXT_TYPE + COMMA_SEP +
                    ActionMenuSony.ITEM_ACTION + TEXT_TYPE + COMMA_SEP +
                    ActionMenuSony.ITEM_DATA + TEXT_TYPE + COMMA_SEP +
                    ActionMenuSony.CATEGORY + TEXT_TYPE + COMMA_SEP +
                    ActionMenuSony.ITEM_VISIBILITY + INTEGER_TYPE + COMMA_SEP +
                    ActionMenuSony.ITEM_ORDER + INTEGER_TYPE + ");";

    /**
     * Brightness, color and last_update are INTEGER, and is_on and status are stored as integers
     * as well. lamp_id is TEXT, with no uniqueness constraint.
     */
    private static final String SQL_CREATE_LAMP_STATE_ENTRY =
            "CREATE TABLE " + LampStateEntry.TABLE_NAME + " (" +
                    LampStateEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    LampStateEntry.LAMP_ID + TEXT_TYPE + COMMA_SEP +
                    LampStateEntry.BRIGHTNESS + INTEGER_TYPE + COMMA_SEP +
                    LampStateEntry.MODE + TEXT_TYPE + COMMA_SEP +
                    LampStateEntry.STATUS + INTEGER_TYPE + COMMA_SEP +
                    LampStateEntry.ON + INTEGER_TYPE + COMMA_SEP +
                    LampStateEntry.LAST_UPDATE + INTEGER_TYPE + COMMA_SEP +
                    LampStateEntry.COLOR + INTEGER_TYPE + ");";

    /**
     * The three temperature columns are REAL, so a value such as 21.5 is kept exactly, not
     * truncated. The presence value goes into a column named "home".
     */
    private static final String SQL_CREATE_THERMOSTAT_ENTRY =
            "CREATE TABLE " + ThermostatStateEntry.TABLE_NAME + " (" +
                    ThermostatStateEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    ThermostatStateEntry.THERMOSTAT_ID + TEXT_TYPE + COMMA_SEP +
                    ThermostatStateEntry.STATE + TEXT_TYPE + COMMA_SEP +
                    ThermostatStateEntry.HEAT_TARGET_TEMP + REAL_TYPE + COMMA_SEP +
                    ThermostatStateEntry.COOL_TARGET_TEMP + REAL_TYPE + COMMA_SEP +
                    ThermostatStateEntry.PRESENCE + TEXT_TYPE + COMMA_SEP +
                    ThermostatStateEntry.STATUS + INTEGER_TYPE + COMMA_SEP +
                    ThermostatStateEntry.AMBIENT_TEMP + REAL_TYPE + COMMA_SEP +
                    ThermostatStateEntry.MODE + TEXT_TYPE + COMMA_SEP +
                    ThermostatStateEntry.FAN_MODE + TEXT_TYPE + COMMA_SEP +
                    ThermostatStateEntry.DISPLAY_MODE + TEXT_TYPE + COMMA_SEP +
                    ThermostatStateEntry.LAST_UPDATE + INTEGER_TYPE + COMMA_SEP +
                    ThermostatStateEntry.HOLD + INTEGER_TYPE + ");";

    /**
     * This plug table and the sensor and blind tables that follow all share the id TEXT,
     * last_update INTEGER and status INTEGER pattern, and each adds one value column.
     */
    private static final String SQL_CREATE_PLUG_STATE_ENTRY =
            "CREATE TABLE " + PlugStateEntry.TABLE_NAME + " (" +
                    PlugStateEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    PlugStateEntry.ON + INTEGER_TYPE + COMMA_SEP +
                    PlugStateEntry.PLUG_ID + TEXT_TYPE + COMMA_SEP +
                    PlugStateEntry.LAST_UPDATE + INTEGER_TYPE + COMMA_SEP +
                    PlugStateEntry.STATUS + INTEGER_TYPE + ");";

    private static final String SQL_CREATE_SENSOR_STATE_ENTRY =
            "CREATE TABLE " + SensorStateEntry.TABLE_NAME + " (" +
                    SensorStateEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    SensorStateEntry.STATE + INTEGER_TYPE + COMMA_SEP +
                    SensorStateEntry.SENSOR_ID + TEXT_TYPE + COMMA_SEP +
                    SensorStateEntry.LAST_UPDATE + INTEGER_TYPE + COMMA_SEP +
                    SensorStateEntry.STATUS + INTEGER_TYPE + ");";

    private static final String SQL_CREATE_BLIND_STATE_ENTRY =
            "CREATE TABLE " + BlindStateEntry.TABLE_NAME + " (" +
                    BlindStateEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    BlindStateEntry.STATUS + INTEGER_TYPE + COMMA_SEP +
                    BlindStateEntry.BLIND_ID + TEXT_TYPE + COMMA_SEP +
                    BlindStateEntry.LAST_UPDATE + INTEGER_TYPE + COMMA_SEP +
                    BlindStateEntry.POSITION + INTEGER_TYPE + ");";

    /**
     * Creates the table named "scene", which holds scene on/off state. It is separate from the
     * "scenes" table built next, which holds scene name and image.
     */
    private static final String SQL_CREATE_SCENE_STATE_ENTRY =
            "CREATE TABLE " + SceneStateEntry.TABLE_NAME + " (" +
                    SceneStateEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    SceneStateEntry.SCENE_ID + TEXT_TYPE + COMMA_SEP +
                    SceneStateEntry.STATUS + INTEGER_TYPE + COMMA_SEP +
                    SceneStateEntry.IS_ON + INTEGER_TYPE + ");";

    /**
     * The column "endpointType" is camel case, unlike the others; SQLite matches column names
     * without regard to case.
     */
    private static final String SQL_CREATE_SCENE_ENTRY =
            "CREATE TABLE " + ScenesEntry.TABLE_NAME + " (" +
                    ScenesEntry._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    ScenesEntry.SCENE_ID + TEXT_TYPE + COMMA_SEP +
                    ScenesEntry.ENDPOINT_TYPE + TEXT_TYPE + COMMA_SEP +
                    ScenesEntry.NAME + TEXT_TYPE + COMMA_SEP +
                    ScenesEntry.IMAGE + TEXT_TYPE + ");";

    /**
     * IF EXISTS lets onUpgrade run even on a database where a table was never created, for example
     * one from an older schema.
     */
    private static final String SQL_DELETE_HUBS_ENTRY =
            "DROP TABLE IF EXISTS " + ListHubsEntry.TABLE_NAME;
    private static final String SQL_DELETE_ACTIVITIES_ENTRY =
            "DROP TABLE IF EXISTS " + ListActivitiesEntry.TABLE_NAME;
    private static final String SQL_DELETE_GROUPS_ENTRY =
            "DROP TABLE IF EXISTS " + ListEndpointEntry.TABLE_NAME;
    private static final String SQL_DELETE_ACTION_MENU_SONY =
            "DROP TABLE IF EXISTS " + ActionMenuSony.TABLE_NAME;
    private static final String SQL_DELETE_LAMP_STATE_ENTRY =
            "DROP TABLE IF EXISTS " + LampStateEntry.TABLE_NAME;
    private static final String SQL_DELETE_PLUG_STATE_ENTRY =
            "DROP TABLE IF EXISTS " + PlugStateEntry.TABLE_NAME;
    private static final String SQL_DELETE_THERMOSTAT_ENTRY =
            "DROP TABLE IF EXISTS " + ThermostatStateEntry.TABLE_NAME;
    private static final String SQL_DELETE_SENSOR_STATE_ENTRY =
            "DROP TABLE IF EXISTS " + SensorStateEntry.TABLE_NAME;
    private static final String SQL_DELETE_BLIND_STATE_ENTRY =
            "DROP TABLE IF EXISTS " + BlindStateEntry.TABLE_NAME;
    private static final String SQL_DELETE_SCENE_ENTRY =
            "DROP TABLE IF EXISTS " + ScenesEntry.TABLE_NAME;
    private static final String SQL_DELETE_SCENE_STATE_ENTRY =
            "DROP TABLE IF EXISTS " + SceneStateEntry.TABLE_NAME;
    /**
     * Kept only so getContext can return it; the same Context is also handed to the superclass.
     */
    private Context context;

    public HarmonyDbHelper(Context context) {
        // A null cursor factory gives the default cursors. The version passed here is what
        // SQLiteOpenHelper compares with the stored one to choose among onCreate, onUpgrade and
        // onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so if any statement throws, all tables
     * created so far are rolled back and the version is not recorded.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of creation does not matter, because no table references another.
        db.execSQL(SQL_CREATE_LIST_HUBS_ENTRY);
        db.execSQL(SQL_CREATE_LIST_ACTIVITIES_ENTRY);
        db.execSQL(SQL_CREATE_LIST_GROUPS_ENTRY);
        db.execSQL(SQL_CREATE_ACTION_MENU_ENTRY);
        db.execSQL(SQL_CREATE_LAMP_STATE_ENTRY);
        db.execSQL(SQL_CREATE_THERMOSTAT_ENTRY);
        db.execSQL(SQL_CREATE_PLUG_STATE_ENTRY);
        db.execSQL(SQL_CREATE_SENSOR_STATE_ENTRY);
        db.execSQL(SQL_CREATE_BLIND_STATE_ENTRY);
        db.execSQL(SQL_CREATE_SCENE_STATE_ENTRY);
        db.execSQL(SQL_CREATE_SCENE_ENTRY);
    }

    /**
     * oldVersion and newVersion are ignored. Going from 16 to 17 and from 3 to 17 both end with
     * the same empty schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_HUBS_ENTRY);
        db.execSQL(SQL_DELETE_ACTIVITIES_ENTRY);
        db.execSQL(SQL_DELETE_GROUPS_ENTRY);
        db.execSQL(SQL_DELETE_ACTION_MENU_SONY);
        db.execSQL(SQL_DELETE_LAMP_STATE_ENTRY);
        db.execSQL(SQL_DELETE_THERMOSTAT_ENTRY);
        db.execSQL(SQL_DELETE_PLUG_STATE_ENTRY);
        db.execSQL(SQL_DELETE_SENSOR_STATE_ENTRY);
        db.execSQL(SQL_DELETE_BLIND_STATE_ENTRY);
        db.execSQL(SQL_DELETE_SCENE_STATE_ENTRY);
        db.execSQL(SQL_DELETE_SCENE_ENTRY);
        // This must come after the drops, or each CREATE TABLE would fail because the table still
        // exists.
        onCreate(db);
    }

    /**
     * The default SQLiteOpenHelper.onDowngrade throws an exception. Delegating here means that
     * when an older build meets a newer stored version, for example 17 stored with 16 requested,
     * it wipes and recreates the schema instead of failing to open.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns the Context passed to the constructor.
     */
    public Context getContext() {
        return context;
    }
}
