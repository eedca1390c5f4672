/*
 * Keeps the app's Harmony data in SQLite through one HarmonyDbHelper: hubs, activities, endpoint
 * groups, the action-menu rows in activities_and_devices, scenes, and state rows for each endpoint
 * type. Bulk saves delete a table's rows and reinsert the given list inside one transaction. The
 * activity and group saves then rebuild their action-menu rows on the same handle, keeping the
 * stored order and visibility. Reads run a query, map each cursor row through a model builder and
 * close the cursor. saveEndpointState upserts one device's state, then works out the state of
 * every group that lists that device and announces each group change with a local UPDATE_STATE
 * broadcast. A group's member ids are stored as one string joined by ;;;, which the readers split
 * and the state propagation matches with instr.
 */
package com.jalnovia.harmony.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.core.database.HarmonyDbHelper;
import com.jalnovia.harmony.model.AbstractEndpoint;
import com.jalnovia.harmony.model.ActionMenuModel;
import com.jalnovia.harmony.model.CoveringState;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.model.Hub;
import com.jalnovia.harmony.model.HubData;
import com.jalnovia.harmony.model.LampState;
import com.jalnovia.harmony.model.PlugState;
import com.jalnovia.harmony.model.Response;
import com.jalnovia.harmony.model.Scene;
import com.jalnovia.harmony.model.SceneState;
import com.jalnovia.harmony.model.SensorState;
import com.jalnovia.harmony.model.ThermostatState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Most methods get their own database handle from dbHelper on each call. Only getActionMenuItems
 * with a non-null handle, and the two private menu writers, work on a handle passed in, so they
 * run inside the caller's transaction.
 */
public class DatabaseManager {

    /**
     * The only source of database handles; it is created once per DatabaseManager, so separate
     * instances hold separate helpers.
     */
    private HarmonyDbHelper dbHelper;

    /**
     * Set lazily by getInstance and never cleared.
     */
    private static DatabaseManager instance;

    /**
     * Synchronized so that two first callers cannot both build an instance. The Context from the
     * first call is the one kept; contexts passed on later calls are ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }

        return instance;
    }

    /**
     * Public, so callers can also build instances outside getInstance, each with its own helper.
     */
    public DatabaseManager(Context context) {
        dbHelper = new HarmonyDbHelper(context);
    }

    /**
     * Returns null, and leaves the table untouched, when the list is null or empty. Otherwise the
     * result has one entry per input hub, in order: -1 for a hub with no id or no name, else the
     * value insert returned (a row id, or -1 if the insert failed). Example: [valid, nameless,
     * valid] gives [rowA, -1, rowB].
     */
    public List<Long> saveHubs(List<Hub> hubs) {
        List<Long> result = null;

        if (hubs != null && !hubs.isEmpty()) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The delete and the inserts share one transaction, so an exception part-way rolls
            // back to the previous hub rows instead of leaving the table half filled.
            database.beginTransaction();

            result = new ArrayList<>(hubs.size());

            try {
                // Every stored hub is removed first, because the given list is the complete new
                // set rather than an update.
                database.delete("list_hubs_data", null, null);

                for (Hub hub : hubs) {
                    // A skipped hub still takes a slot in result, so indices line up with the
                    // input list.
                    if (TextUtils.isEmpty(hub.getId()) || TextUtils.isEmpty(hub.getName())) {
                        result.add(-1L);
                        continue;
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("hub_id", hub.getId());
                    cv.put("status", hub.getStatus());
                    cv.put("name", hub.getName());
                    cv.put("email", hub.getEmail());
                    cv.put("message", hub.getMessage());

                    // Response and its data are optional; when either is absent, its columns (msg,
                    // code, fw, user) are not put and keep their column defaults.
                    if (hub.getResponse() != null) {
                        Response response = hub.getResponse();
                        cv.put("msg", response.getMsg());
                        cv.put("code", response.getCode());

                        if (response.getData() != null) {
                            HubData hubData = response.getData();

                            cv.put("fw", hubData.getFw());
                            cv.put("user", hubData.getUser());
                        }
                    }

                    result.add(database.insert("list_hubs_data", null, cv));
                }

                // Reached only when no exception was thrown. endTransaction in finally then
                // commits; without this call it rolls back.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        return result;
    }

    /**
     * Upserts one activity keyed by activity_id, without clearing the table or touching the action
     * menu. The return value has two meanings: when a row already existed it is the number of rows
     * update changed, otherwise it is insert's new row id (or -1 on failure). It is -1, with no
     * write, when activity is null or has no id or name.
     */
    public long saveActivity(HarmonyActivity activity) {
        long id = -1L;

        if (activity != null && !TextUtils.isEmpty(activity.getId())
                && !TextUtils.isEmpty(activity.getName())) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Unlike saveActivities, this does not put item_action, item_data or item_type. An
            // update keeps their stored values, and an insert leaves them at the column defaults.
            ContentValues cv = new ContentValues();
            cv.put("activity_id", activity.getId());
            cv.put("image", activity.getImage());
            cv.put("item_name", activity.getName());
            cv.put("is_selected", activity.isSelected() ? 1 : 0);
            cv.put("item_visibility", activity.isVisible() ? 1 : 0);
            cv.put("start", activity.isStart() ? 1 : 0);
            cv.put("end", activity.isEnd() ? 1 : 0);
            cv.put("av", activity.isEnd() ? 1 : 0);
            cv.put("is_turn_on", activity.isTurnOn() ? 1 : 0);
            cv.put("type", activity.getType());
            cv.put("item_order", activity.getPosition());

            id = database.update("list_activities", cv,
                    "activity_id=?", new String[]{activity.getId()});
            // update reports zero rows when no row has this id, which is the cue to insert
            // instead.
            if (id == 0) {
                id = database.insert("list_activities", null, cv);
            }
        }

        return id;
    }

    /**
     * Replaces the whole activity table and then the activity entries of the action menu, all in
     * one transaction. Returns null without writing for a null or empty list. Otherwise there is
     * one entry per activity, in order: -1 for an activity with no id or name, and insert's result
     * for the rest.
     */
    public List<Long> saveActivities(List<HarmonyActivity> activities) {
        List<Long> result = null;

        if (activities != null && !activities.isEmpty()) {
            result = new ArrayList<>();

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues cv;

            database.beginTransaction();

            try {
                // Clears every activity before reinserting, so activities missing from the list
                // disappear, and so do their menu entries once the refresh below runs.
                database.delete("list_activities", null, null);

                for (HarmonyActivity activity : activities) {
                    if (TextUtils.isEmpty(activity.getId()) || TextUtils.isEmpty(activity.getName())) {
                        result.add(-1L);
                        continue;
                    }

                    cv = new ContentValues();
                    cv.put("activity_id", activity.getId());
                    cv.put("image", activity.getImage());
                    cv.put("item_name", activity.getName());
                    cv.put("is_selected", activity.isSelected() ? 1 : 0);
                    cv.put("type", activity.getType());
                    // Each row also stores the broadcast action, a per-activity URI and the menu
                    // item type. item_data is the fixed URI prefix on the next line followed by
                    // the activity id.
                    cv.put("item_action", "com.jalnovia.harmony.ACTIVITY_SELECTED");
                    cv.put("item_data", "logi://androidtv.harmony.example/activity/" + activity.getId());
                    cv.put("item_type", "group_activity");
                    cv.put("item_order", activity.getPosition());
                    cv.put("item_visibility", activity.isVisible() ? 1 : 0);
                    cv.put("start", activity.isStart() ? 1 : 0);
                    cv.put("end", activity.isEnd() ? 1 : 0);
                    cv.put("av", activity.isEnd() ? 1 : 0);
                    cv.put("is_turn_on", activity.isTurnOn() ? 1 : 0);

                    result.add(database.insert("list_activities", null, cv));
                }

                // Runs on the same handle, so its reads see this transaction and its writes commit
                // or roll back together with the activity rows. It receives the whole list,
                // including the activities skipped above.
                saveActionMenuItems(activities, database, "group_activity");

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        return result;
    }

    /**
     * Replaces the menu rows whose item_type equals type and whose category is not "default" with
     * the given items, in one transaction. Each item is inserted with its own getType(), which
     * need not equal type. Stored order and visibility are not merged here; the items are written
     * exactly as given.
     */
    public void saveActionMenuItems(List<ActionMenuModel> items, String type) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            // In SQL, category<>'default' is not true when category is NULL, so rows with no
            // category survive this delete, as do the default rows.
            db.delete("activities_and_devices",
                    "item_type=? AND category<>?",
                    new String[]{type, "default"});

            for (ActionMenuModel amm : items) {
                ContentValues cv = new ContentValues();

                cv.put("item_id", amm.getId());
                cv.put("item_name", amm.getName());
                cv.put("item_type", amm.getType());
                cv.put("item_action", amm.getAction());
                cv.put("item_data", amm.getData());
                cv.put("item_visibility", amm.isVisible() ? 1 : 0);
                cv.put("item_order", amm.getOrder());
                cv.put("category", amm.getCategory());

                db.insert("activities_and_devices", null, cv);
            }

            // Reached only when no exception was thrown, so a failed insert loop leaves the
            // previous menu rows in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the menu rows of one item type, ordered by item_order ascending. With a category, only
     * visible rows of that category come back. With a null or empty category, every non-default
     * row of the type comes back, visible or hidden. The db parameter lets a caller inside a
     * transaction read through its own handle; null falls back to a readable one. Example:
     * ("group_activity", null) returns all non-default activity entries.
     */
    public List<ActionMenuModel> getActionMenuItems(String itemType, String category, SQLiteDatabase db) {
        List<ActionMenuModel> models = new ArrayList<>();

        if (db == null) {
            db = dbHelper.getReadableDatabase();
        }

        StringBuilder selection = new StringBuilder("item_type=?");
        // Both branches fill the second slot, so the array always matches the two placeholders.
        String[] selectionArgs = new String[2];
        selectionArgs[0] = itemType;

        if (!TextUtils.isEmpty(category)) {
            selectionArgs[1] = category;
            selection.append(" AND ").append("category").append("=?");
            // Visibility is filtered only on this branch. The no-category branch also returns
            // hidden rows, which the private saveActionMenuItems needs in order to keep hidden
            // items hidden.
            selection.append(" AND ").append("item_visibility").append("=1");
        } else {
            selectionArgs[1] = "default";
            // As with the delete above, a NULL category does not satisfy <>, so such rows are not
            // returned.
            selection.append(" AND ").append("category").append("<> ?");
        }

        Cursor cursor = db.query("activities_and_devices", null, selection.toString(),
                selectionArgs, null, null, "item_order asc");

        if (cursor != null) {
            try {
                // Each row becomes one ActionMenuModel; an item_visibility of 1 maps to visible,
                // and any other value to hidden.
                while (cursor.moveToNext()) {
                    ActionMenuModel amm = new ActionMenuModel.Builder()
                            .setId(cursor.getString(cursor
                                    .getColumnIndex("item_id")))
                            .setType(cursor.getString(cursor
                                    .getColumnIndex("item_type")))
                            .setName(cursor.getString(cursor
                                    .getColumnIndex("item_name")))
                            .setAction(cursor.getString(cursor
                                    .getColumnIndex("item_action")))
                            .setData(cursor.getString(cursor
                                    .getColumnIndex("item_data")))
                            .setVisible(cursor.getInt(cursor
                                    .getColumnIndex("item_visibility")) == 1)
                            .setOrder(cursor.getInt(cursor
                                    .getColumnIndex("item_order")))
                            .setCategory(cursor.getString(cursor
                                    .getColumnIndex("category")))
                            .build();

                    models.add(amm);
                }
            } finally {
                // Closed in finally, so an exception while building a model does not leave the
                // cursor open.
                cursor.close();
            }
        }

        return models;
    }

    /**
     * Returns the groups of one type, with no state attached, ordered by category descending.
     * Grouping by group_id collapses rows that share an id into one. A null or empty endpoints
     * column gives a null member array; otherwise the column is split on ;;;, so "a;;;b" gives [a,
     * b].
     */
    public List<Endpoint> getEndpointsByType(String type) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ArrayList<Endpoint> result = new ArrayList<>();

        Cursor cursor = database.query("list_groups_data", null,
                "type=?", new String[]{type},
                "group_id", null, "category DESC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String strEndpoints = cursor.getString(cursor.getColumnIndex("endpoints"));
                    Endpoint endpoint = new Endpoint.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("group_id")))
                            .setName(cursor.getString(cursor.getColumnIndex("name")))
                            .setType(cursor.getString(cursor.getColumnIndex("type")))
                            .setEndpoints(TextUtils.isEmpty(strEndpoints) ? null : strEndpoints.split(";;;"))
                            .setPosition(cursor.getInt(cursor.getColumnIndex("position")))
                            .setVisible(cursor.getInt(cursor.getColumnIndex("is_visible")) == 1)
                            .setCategory(cursor.getString(cursor.getColumnIndex("category")))
                            .setCaps(cursor.getShort(cursor.getColumnIndex("caps")))
                            .build();

                    result.add(endpoint);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Rebuilds hubs grouped and ordered by hub_id. The nested Response and HubData are recreated
     * only when the email column is non-null. HubData takes its name and user from the hub's name
     * and email; only fw, msg and code come from their own columns. With a null email the hub has
     * no response at all.
     */
    public ArrayList<Hub> getHubs() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ArrayList<Hub> result = new ArrayList<>();

        Cursor cursor = database.query("list_hubs_data", null, null, null, "hub_id", null, "hub_id");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Hub hub = new Hub();
                    hub.setId(cursor.getString(cursor.getColumnIndex("hub_id")));
                    hub.setName(cursor.getString(cursor.getColumnIndex("name")));
                    hub.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    hub.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                    hub.setEmail(cursor.getString(cursor.getColumnIndex("email")));

                    if (hub.getEmail() != null) {
                        HubData hubData = new HubData();
                        hubData.setName(hub.getName());
                        hubData.setFw(cursor.getString(cursor.getColumnIndex("fw")));
                        hubData.setUser(hub.getEmail());

                        Response response = new Response();
                        response.setData(hubData);
                        response.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
                        response.setCode(cursor.getString(cursor.getColumnIndex("code")));

                        hub.setResponse(response);
                    }

                    result.add(hub);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every activity, grouped by activity_id so a duplicated id appears once, and ordered
     * by that id. Integer flag columns become booleans by comparing with 1.
     */
    public ArrayList<HarmonyActivity> getActivities() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ArrayList<HarmonyActivity> result = new ArrayList<>();

        Cursor cursor = database.query("list_activities", null, null, null,
                "activity_id", null, "activity_id");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    HarmonyActivity activity = new HarmonyActivity.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("activity_id")))
                            .setImage(cursor.getString(cursor.getColumnIndex("image")))
                            .setName(cursor.getString(cursor.getColumnIndex("item_name")))
                            .setType(cursor.getInt(cursor.getColumnIndex("type")))
                            .setIsSelected(cursor.getInt(cursor.getColumnIndex("is_selected")) == 1)
                            .setVisible(cursor.getInt(cursor.getColumnIndex("item_visibility")) == 1)
                            .setEnd(cursor.getInt(cursor.getColumnIndex("end")) == 1)
                            .setStart(cursor.getInt(cursor.getColumnIndex("start")) == 1)
                            .setAv(cursor.getInt(cursor.getColumnIndex("av")) == 1)
                            .setTurnOn(cursor.getInt(cursor.getColumnIndex("is_turn_on")) == 1)
                            .setPosition(cursor.getInt(cursor.getColumnIndex("item_order")))
                            .build();

                    result.add(activity);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The loop keeps the last row read, but grouping by activity_id leaves at most one row for the
     * id. The result is therefore that row, or null when nothing matches.
     */
    public HarmonyActivity getActivityById(String id) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        HarmonyActivity activity = null;

        Cursor cursor = database.query("list_activities", null,
                "activity_id=?",
                new String[]{id}, "activity_id", null, "activity_id");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    activity = new HarmonyActivity.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("activity_id")))
                            .setImage(cursor.getString(cursor.getColumnIndex("image")))
                            .setName(cursor.getString(cursor.getColumnIndex("item_name")))
                            .setType(cursor.getInt(cursor.getColumnIndex("type")))
                            .setIsSelected(cursor.getInt(cursor.getColumnIndex("is_selected")) == 1)
                            .setVisible(cursor.getInt(cursor.getColumnIndex("item_visibility")) == 1)
                            .setEnd(cursor.getInt(cursor.getColumnIndex("end")) == 1)
                            .setStart(cursor.getInt(cursor.getColumnIndex("start")) == 1)
                            .setAv(cursor.getInt(cursor.getColumnIndex("av")) == 1)
                            .setTurnOn(cursor.getInt(cursor.getColumnIndex("is_turn_on")) == 1)
                            .setPosition(cursor.getInt(cursor.getColumnIndex("item_order")))
                            .build();
                }
            } finally {
                cursor.close();
            }
        }

        return activity;
    }

    /**
     * Like getEndpointsByType, but for all types, with one row per _id, and with each endpoint's
     * stored state attached. The state comes from the table for its type (lamp, thermostat,
     * sensor, plug or covering); other types get no state set here. When the table has no row for
     * the id, the lookup returns null. Each lookup runs a separate query while this cursor is
     * still open.
     */
    public ArrayList<Endpoint> getEndpoints() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Endpoint> endpoints = new ArrayList<>();

        Cursor cursor = db.query("list_groups_data", null,
                null, null, "_id", null,
                "category DESC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String strEndpoints = cursor.getString(cursor.getColumnIndex("endpoints"));

                    Endpoint endpoint = new Endpoint.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("group_id")))
                            .setName(cursor.getString(cursor.getColumnIndex("name")))
                            .setType(cursor.getString(cursor.getColumnIndex("type")))
                            .setEndpoints(TextUtils.isEmpty(strEndpoints) ? null : strEndpoints.split(";;;"))
                            .setPosition(cursor.getInt(cursor.getColumnIndex("position")))
                            .setVisible(cursor.getInt(cursor.getColumnIndex("is_visible")) == 1)
                            .setCategory(cursor.getString(cursor.getColumnIndex("category")))
                            .setCaps(cursor.getShort(cursor.getColumnIndex("caps")))
                            .build();

                    // A group row is looked up by its own group id, so it finds the group-level
                    // row that saveEndpointState writes into the same state table.
                    if ("lamp".equals(endpoint.getType())) {
                        endpoint.setState(getLampStateById(endpoint.getId()));
                    } else if ("thermostat".equals(endpoint.getType())) {
                        endpoint.setState(getThermostatStateById(endpoint.getId()));
                    } else if ("sensor".equals(endpoint.getType())) {
                        endpoint.setState(getSensorStatesById(endpoint.getId()));
                    } else if ("plug".equals(endpoint.getType())) {
                        endpoint.setState(getPlugStatesById(endpoint.getId()));
                    } else if ("covering".equals(endpoint.getType())) {
                        endpoint.setState(getBlindStateById(endpoint.getId()));
                    }

                    endpoints.add(endpoint);
                }
            } finally {
                cursor.close();
            }
        }

        return endpoints;
    }

    /**
     * Replaces all group rows and then the device-control menu entries, in one transaction. Unlike
     * saveHubs there is no empty check: an empty list clears the table, and the menu refresh then
     * hides every default entry. The result has one entry per group, with -1 for skipped ones.
     */
    public List<Long> saveGroups(List<Endpoint> endpoints) {
        List<Long> result = new ArrayList<>();

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv;

        database.beginTransaction();

        try {
            database.delete("list_groups_data", null, null);

            for (Endpoint group : endpoints) {
                // Skips groups with no id or name, and thermostats in the "groups" category. For
                // any group that has an id and a name, getCategory() is dereferenced, and
                // getType() is too when the category is "groups"; a null there throws and rolls
                // the whole save back.
                if (TextUtils.isEmpty(group.getId()) || TextUtils.isEmpty(group.getName())
                        || (group.getCategory().equals("groups") && group.getType().equals("thermostat"))) {
                    result.add(-1L);
                    continue;
                }

                cv = new ContentValues();

                cv.put("group_id", group.getId());
                cv.put("name", group.getName());
                cv.put("type", group.getType());
                cv.put("is_visible", group.isVisible() ? 1 : 0);
                cv.put("position", group.getPosition());
                cv.put("category", group.getCategory());
                cv.put("caps", group.getCaps());

                // Members are joined with ;;; and the trailing separator is removed, so [a, b]
                // becomes "a;;;b". A null or empty array stores an empty string, which
                // getEndpoints reads back as a null member array.
                StringBuilder sb = new StringBuilder();
                if (group.getEndpoints() != null && group.getEndpoints().length > 0) {
                    for (String endpoint : group.getEndpoints()) {
                        sb.append(endpoint).append(";;;");
                    }

                    // Removes the last three characters, which is the ;;; appended after the final
                    // member.
                    sb.delete(sb.length() - 3, sb.length());
                }

                cv.put("endpoints", sb.toString());

                result.add(database.insert("list_groups_data", null, cv));
            }

            // Receives the full list, skipped groups included, and runs in this transaction, so
            // the menu rows and group rows commit together.
            saveActionMenuItems(endpoints, database, "group_device_control");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Rebuilds the non-default menu rows of one item type from the given endpoints, on the
     * caller's handle and transaction. Each endpoint's generated item is looked up among the
     * stored rows with indexOf, so ActionMenuModel.equals decides what counts as the same item. A
     * match passes on its stored order and visibility; a new item keeps the values it was
     * generated with. Stored rows with no counterpart in the list are dropped.
     */
    private void saveActionMenuItems(List<? extends AbstractEndpoint> endpoints, SQLiteDatabase db, String type) {
        List<ActionMenuModel> newItems = new ArrayList<>(endpoints.size());
        ActionMenuModel newItem;

        // Must run before the delete below. The null category also returns hidden rows, so items
        // the user hid stay hidden.
        List<ActionMenuModel> items = getActionMenuItems(type, null, db);
        int index;
        ActionMenuModel item;
        AbstractEndpoint e;

        Set<String> types = new HashSet<>();

        for (int i = 0; i < endpoints.size(); i++) {
            e = endpoints.get(i);
            newItem = e.generateActionMenuItem();
            index = items.indexOf(newItem);

            // keep the user's order and visibility for items already stored
            if (index != -1) {
                item = items.get(index);
                newItem.setOrder(item.getOrder());
                newItem.setVisible(item.isVisible());
            }
            newItems.add(newItem);

            // Only Endpoint instances add a type; other AbstractEndpoint kinds add nothing to the
            // set.
            if (Endpoint.class.isInstance(e)) {
                types.add(((Endpoint) e).getType());
            }
        }

        // Only the device-control refresh rewrites the default rows; the activity path leaves them
        // unchanged.
        if ("group_device_control".equals(type)) {
            updateActionMenu(db, types);
        }

        // The same delete as in the public overload: default rows and rows with a NULL category
        // are kept.
        db.delete("activities_and_devices",
                "item_type=? AND category<>?",
                new String[]{type, "default"});

        // Items are written in list order with their merged order values; reads sort them by
        // item_order.
        for (ActionMenuModel amm : newItems) {
            ContentValues cv = new ContentValues();

            cv.put("item_id", amm.getId());
            cv.put("item_name", amm.getName());
            cv.put("item_type", amm.getType());
            cv.put("item_action", amm.getAction());
            cv.put("item_data", amm.getData());
            cv.put("item_visibility", amm.isVisible() ? 1 : 0);
            cv.put("item_order", amm.getOrder());
            cv.put("category", amm.getCategory());

            db.insert("activities_and_devices", null, cv);
        }
    }

    /**
     * Replaces every row whose category is "default", whatever its item_type, with the list from
     * Endpoint.generateDefaultListGroups. Each entry is visible exactly when its id equals one of
     * the given endpoint types, so the stored visibility of default rows is not kept. Example:
     * types {lamp, plug} make the entries with ids "lamp" and "plug" visible and all the others
     * hidden.
     */
    private void updateActionMenu(SQLiteDatabase db, Set<String> types) {
        List<ActionMenuModel> models = Endpoint.generateDefaultListGroups();

        for (ActionMenuModel amm : models) {
            if (types.contains(amm.getId())) {
                amm.setVisible(true);
            } else {
                amm.setVisible(false);
            }
        }

        db.delete("activities_and_devices",
                "category=?",
                new String[]{"default"});

        for (ActionMenuModel amm : models) {
            ContentValues cv = new ContentValues();

            cv.put("item_id", amm.getId());
            cv.put("item_name", amm.getName());
            cv.put("item_type", amm.getType());
            cv.put("item_action", amm.getAction());
            cv.put("item_data", amm.getData());
            cv.put("item_visibility", amm.isVisible() ? 1 : 0);
            cv.put("item_order", amm.getOrder());
            cv.put("category", amm.getCategory());

            db.insert("activities_and_devices", null, cv);
        }
    }

    /**
     * Returns the row for the id with no state attached, or null when there is none. Unlike
     * getEndpoints, an empty endpoints string is split directly, which gives a one-element array
     * holding an empty string rather than null.
     */
    public Endpoint getEndpointById(String id) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("list_groups_data", null,
                "group_id=?", new String[]{id},
                "group_id", null, "position");
        Endpoint result = null;

        // Only the first row is used; grouping by group_id leaves one row per id.
        if (cursor != null && cursor.moveToNext()) {
            result = new Endpoint.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("group_id")))
                    .setName(cursor.getString(cursor.getColumnIndex("name")))
                    .setType(cursor.getString(cursor.getColumnIndex("type")))
                    .setEndpoints(cursor.getString(cursor.getColumnIndex("endpoints")).split(";;;"))
                    .setPosition(cursor.getInt(cursor.getColumnIndex("position")))
                    .setVisible(cursor.getInt(cursor.getColumnIndex("is_visible")) == 1)
                    .setCategory(cursor.getString(cursor.getColumnIndex("category")))
                    .setCaps(cursor.getShort(cursor.getColumnIndex("caps")))
                    .build();
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Maps plug_id to plug state for every stored row; when two rows share an id, the later one
     * read replaces the earlier.
     */
    public HashMap<String, EndPointState> getMapPlugStates() {
        HashMap<String, EndPointState> result = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("plug_state", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    PlugState ps = new PlugState.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("plug_id")))
                            .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                            .setOn(cursor.getInt(cursor.getColumnIndex("is_on")) == 1)
                            .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                            .build();

                    result.put(ps.getId(), ps);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The first matching row, or null when the plug has no stored state.
     */
    public PlugState getPlugStatesById(String plugId) {
        PlugState result = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("plug_state", null,
                "plug_id=?", new String[]{plugId}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            result = new PlugState.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("plug_id")))
                    .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                    .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                    .setOn(cursor.getInt(cursor.getColumnIndex("is_on")) == 1)
                    .build();
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Maps sensor_id to sensor state; the state column becomes a boolean by comparing with 1.
     */
    public HashMap<String, SensorState> getMapSensorStates() {
        HashMap<String, SensorState> result = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("sensor_state", null, null, null, null, null, null);
        SensorState sensorState;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                sensorState = new SensorState.Builder()
                        .setId(cursor.getString(cursor.getColumnIndex("sensor_id")))
                        .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                        .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                        .setState(cursor.getInt(cursor.getColumnIndex("state")) == 1)
                        .build();

                result.put(sensorState.getId(), sensorState);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The first matching row, or null when the sensor has no stored state.
     */
    public SensorState getSensorStatesById(String sensorId) {
        SensorState result = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("sensor_state", null,
                "sensor_id=?", new String[]{sensorId}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            result = new SensorState.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("sensor_id")))
                    .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                    .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                    .setState(cursor.getInt(cursor.getColumnIndex("state")) == 1)
                    .build();
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Replaces all scene rows in one transaction, with no check on ids or names. Scene state lives
     * in the separate scene table and is not written here.
     */
    public void saveScenes(List<Scene> scenes) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("scenes", null, null);

            ContentValues cv;

            for (Scene scene : scenes) {
                cv = new ContentValues();

                cv.put("name", scene.getName());
                cv.put("endpointType", scene.getEndpointType());
                cv.put("image", scene.getImage());
                cv.put("scene_id", scene.getId());

                db.insert("scenes", null, cv);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each scene's state is read from the scene table by scene id, one extra query per row, and is
     * null for a scene with no state row. The endpoint type comes from the argument, which the
     * where clause guarantees equals the column.
     */
    public List<Scene> getScenesByType(String endpointType) {
        List<Scene> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("scenes", null,
                "endpointType=?", new String[]{endpointType}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("scene_id"));
                Scene scene = new Scene.Builder()
                        .setId(id)
                        .setEndpointType(endpointType)
                        .setName(cursor.getString(cursor.getColumnIndex("name")))
                        .setImage(cursor.getString(cursor.getColumnIndex("image")))
                        .setState(getSceneStateById(id))
                        .build();

                result.add(scene);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * The first scene with the id, with its state attached, or null.
     */
    public Scene getSceneById(String id) {
        Scene scene = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("scenes", null,
                "scene_id=?", new String[]{id}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                scene = new Scene.Builder()
                        .setId(id)
                        .setEndpointType(cursor.getString(cursor.getColumnIndex("endpointType")))
                        .setName(cursor.getString(cursor.getColumnIndex("name")))
                        .setImage(cursor.getString(cursor.getColumnIndex("image")))
                        .setState(getSceneStateById(id))
                        .build();
            }

            cursor.close();
        }

        return scene;
    }

    /**
     * Upserts one endpoint's state, then derives group state for lamps and coverings. type selects
     * the table and key column. bsensor, lock, multi and unknown types map to no table, so nothing
     * is written, the transaction commits empty and 0 is returned. Otherwise the return is
     * update's row count when a row existed, or insert's row id. All writes, including the group
     * rows, share one transaction.
     */
    public long saveEndpointState(EndPointState state, String type) {
        long result = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            // Built before the type is checked, so it is generated even for types with no table.
            ContentValues cv = state.generateContentValuesForDB();
            String tableName = null;
            String stateId = null;

            if ("plug".equals(type)) {
                tableName = "plug_state";
                stateId = "plug_id";
            } else if ("thermostat".equals(type)) {
                tableName = "thermostat_state";
                stateId = "thermostat_id";
            } else if ("lamp".equals(type)) {
                tableName = "lamp_state";
                stateId = "lamp_id";
            } else if ("bsensor".equals(type)) {

            } else if ("covering".equals(type)) {
                tableName = "blind_state";
                stateId = "blind_id";
            } else if ("lock".equals(type)) {

            } else if ("sensor".equals(type)) {
                tableName = "sensor_state";
                stateId = "sensor_id";
            } else if ("multi".equals(type)) {

            }

            if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(stateId)) {
                result = db.update(tableName, cv,
                        stateId + "=?", new String[]{state.getId()});

                // Zero changed rows means the endpoint has no stored state yet.
                if (result == 0) {
                    result = db.insert(tableName, null, cv);
                }

                // groups that contain this endpoint
                Cursor cursor = db.query("list_groups_data",
                        null,
                        "instr(';;;' || endpoints || ';;;', ?) > 0", new String[]{";;;" + state.getId() + ";;;"}, null, null,
                        null);

                // The query above wraps both the stored member string and the id in ;;; so that
                // instr matches whole ids only. For members "a;;;ab" the text searched is
                // ;;;a;;;ab;;;, which contains ;;;a;;; but not ;;;b;;;. A NULL endpoints value
                // makes the concatenation NULL, so that group never matches.
                List<Endpoint> endpoints = new ArrayList<>();

                // The groups are read for every type that has a table, but only the lamp and
                // covering branches below use them.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Endpoint endpoint = new Endpoint.Builder()
                                .setId(cursor.getString(cursor.getColumnIndex("group_id")))
                                .setName(cursor.getString(cursor.getColumnIndex("name")))
                                .setType(cursor.getString(cursor.getColumnIndex("type")))
                                .setEndpoints(cursor.getString(cursor.getColumnIndex("endpoints")).split(";;;"))
                                .setPosition(cursor.getInt(cursor.getColumnIndex("position")))
                                .setVisible(cursor.getInt(cursor.getColumnIndex("is_visible")) == 1)
                                .setCategory(cursor.getString(cursor.getColumnIndex("category")))
                                .setCaps(cursor.getShort(cursor.getColumnIndex("caps")))
                                .build();

                        endpoints.add(endpoint);
                    }
                    cursor.close();
                }

                // Group state rows are stored in the same lamp_state table, keyed by the group id.
                if ("lamp".equals(type)) {
                    LampState lampState = (LampState) state;
                    LampState ls, ls2;

                    for (Endpoint endpoint : endpoints) {
                        ls2 = null;

                        // A lamp turned on makes every containing group on, copying mode,
                        // brightness, color and lastUpdate; status is not set on the builder.
                        if (lampState.isOn()) {
                            ls = new LampState.Builder()
                                    .setOn(true)
                                    .setMode(lampState.getMode())
                                    .setLastUpdate(lampState.getLastUpdate())
                                    .setBrightness(lampState.getBrightness())
                                    .setColor(lampState.getColor())
                                    .setId(endpoint.getId())
                                    .build();

                            // Upserts the group row the same way as the endpoint's own row.
                            cv = ls.generateContentValuesForDB();
                            long idLampState = db.update(tableName, cv,
                                    stateId + "=?", new String[]{endpoint.getId()});

                            if (idLampState == 0) {
                                db.insert(tableName, null, cv);
                            }

                            // A local broadcast so in-app receivers can refresh the group; it is
                            // sent before the transaction ends.
                            Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                            intent.putExtra("id", endpoint.getId());
                            intent.putExtra("state", ls);

                            LocalBroadcastManager.getInstance(Harmony.getInstance())
                                    .sendBroadcast(intent);
                        } else {
                            // A lamp turned off makes a group off only when no other member is on.
                            // Members are checked in order, and the first other member found on
                            // stops the loop and leaves the group row unchanged. On reaching the
                            // last member, the state read for it is written as the group's state
                            // under the group id.
                            for(int i = 0; i < endpoint.getEndpoints().length; i++) {
                                String memberId = endpoint.getEndpoints()[i];

                                // The changed lamp's own row was upserted above, so reading it
                                // here gives its new off state.
                                Cursor cs = db.query(tableName, null,
                                        "lamp_id=?", new String[]{memberId}, null, null, null);

                                if (cs != null) {
                                    if (cs.moveToNext()) {
                                        // init fills the blank state from the cursor's current
                                        // row.
                                        ls2 = new LampState.Builder().build();
                                        ls2.init(cs);
                                    }
                                    cs.close();

                                    // The id check skips the changed lamp itself; the comparison
                                    // ignores case.
                                    if (ls2 != null && ls2.isOn()
                                            && !ls2.getId().equalsIgnoreCase(lampState.getId())) {
                                        break;
                                    }

                                    // ls2 is reset once per group, not once per member, so if the
                                    // last member has no stored row, the state read for an earlier
                                    // member is the one written. Example: members [L1, L2], L2
                                    // just turned off and L1 off. L1 passes the check, then L2's
                                    // state becomes the group's state.
                                    if (ls2 != null
                                            && i == endpoint.getEndpoints().length - 1) {
                                        ls2.setId(endpoint.getId());
                                        cv = ls2.generateContentValuesForDB();
                                        long idLampState = db.update(tableName, cv,
                                                stateId + "=?", new String[]{endpoint.getId()});

                                        if (idLampState == 0) {
                                            db.insert(tableName, null, cv);
                                        }

                                        Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                                        intent.putExtra("id", endpoint.getId());
                                        intent.putExtra("state", ls2);

                                        LocalBroadcastManager.getInstance(Harmony.getInstance())
                                                .sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    }
                } else if ("covering".equalsIgnoreCase(type)) {
                    // Covering groups follow the same pattern. An opened covering gives each
                    // containing group a copy of its state; a closed one closes a group only when
                    // no member is open.
                    CoveringState coveringState = (CoveringState) state;
                    CoveringState cs2;
                    for (Endpoint endpoint : endpoints) {
                        if (coveringState.isOpen()) {
                            // clone may throw CloneNotSupportedException, which is caught below.
                            // The transaction is then not marked successful, so every write made
                            // by this call rolls back, but the method still returns the result
                            // computed above.
                            cs2 = (CoveringState) coveringState.clone();
                            cs2.setId(endpoint.getId());

                            cv = cs2.generateContentValuesForDB();
                            long idCoveringState = db.update(tableName, cv,
                                    stateId + "=?", new String[]{endpoint.getId()});

                            if (idCoveringState == 0) {
                                db.insert(tableName, null, cv);
                            }

                            Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                            intent.putExtra("id", endpoint.getId());
                            intent.putExtra("state", cs2);

                            LocalBroadcastManager.getInstance(Harmony.getInstance())
                                    .sendBroadcast(intent);
                        } else {
                            // Unlike the lamp branch, a member with no stored row is skipped, so
                            // when the last member has none the group is not updated. No member is
                            // excluded by id; the changed covering has just been stored with
                            // isOpen false.
                            for (int i = 0; i < endpoint.getEndpoints().length; i++) {
                                String memberId = endpoint.getEndpoints()[i];

                                Cursor crs = db.query(tableName, null,
                                        "blind_id=?", new String[]{memberId}, null, null, null);

                                if (crs != null && crs.moveToNext()) {
                                    cs2 = new CoveringState.Builder().build();
                                    cs2.init(crs);
                                    crs.close();

                                    // Any open member stops the loop and leaves the group row
                                    // unchanged.
                                    if (cs2.isOpen()) {
                                        break;
                                    }

                                    // Only the last member's state, re-keyed to the group id, is
                                    // written. Example: members [B1, B2] both closed give the
                                    // group B2's state.
                                    if (i == endpoint.getEndpoints().length - 1) {
                                        cs2.setId(endpoint.getId());

                                        cv = cs2.generateContentValuesForDB();
                                        long idCoveringState = db.update(tableName, cv,
                                                stateId + "=?", new String[]{endpoint.getId()});

                                        if (idCoveringState == 0) {
                                            db.insert(tableName, null, cv);
                                        }

                                        Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                                        intent.putExtra("id", endpoint.getId());
                                        intent.putExtra("state", cs2);

                                        LocalBroadcastManager.getInstance(Harmony.getInstance())
                                                .sendBroadcast(intent);
                                    }
                                } else if (crs != null) {
                                    crs.close();
                                }
                            }
                        }
                    }
                }
            }
            // Skipped when the clone fails, so endTransaction below rolls back.
            db.setTransactionSuccessful();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Maps thermostat_id to state for all rows. The home column feeds presence, and display_mode
     * feeds the display unit.
     */
    public HashMap<String, EndPointState> getMapThermostatStates() {
        HashMap<String, EndPointState> result = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("thermostat_state", null,
                null, null, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ThermostatState state = new ThermostatState.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("thermostat_id")))
                            .setState(cursor.getString(cursor.getColumnIndex("state")))
                            .setHeatTargetTemp(cursor.getDouble(cursor.getColumnIndex("heat_target_temp")))
                            .setCoolTargetTemp(cursor.getDouble(cursor.getColumnIndex("cool_target_temp")))
                            .setPresence(cursor.getString(cursor.getColumnIndex("home")))
                            .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                            .setAmbientTemp(cursor.getDouble(cursor.getColumnIndex("ambient_temp")))
                            .setMode(cursor.getString(cursor.getColumnIndex("mode")))
                            .setFanMode(cursor.getString(cursor.getColumnIndex("fan_mode")))
                            .setDisplayUnit(cursor.getString(cursor.getColumnIndex("display_mode")))
                            .setHold(cursor.getInt(cursor.getColumnIndex("hold")))
                            .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                            .build();

                    result.put(state.getId(), state);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * A private lookup used by getEndpoints; returns the first matching row or null.
     */
    private EndPointState getThermostatStateById(String id) {
        ThermostatState result = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("thermostat_state", null,
                "thermostat_id=?",
                new String[]{id}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            result = new ThermostatState.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("thermostat_id")))
                    .setState(cursor.getString(cursor.getColumnIndex("state")))
                    .setHeatTargetTemp(cursor.getDouble(cursor.getColumnIndex("heat_target_temp")))
                    .setCoolTargetTemp(cursor.getDouble(cursor.getColumnIndex("cool_target_temp")))
                    .setPresence(cursor.getString(cursor.getColumnIndex("home")))
                    .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                    .setAmbientTemp(cursor.getDouble(cursor.getColumnIndex("ambient_temp")))
                    .setMode(cursor.getString(cursor.getColumnIndex("mode")))
                    .setFanMode(cursor.getString(cursor.getColumnIndex("fan_mode")))
                    .setDisplayUnit(cursor.getString(cursor.getColumnIndex("display_mode")))
                    .setHold(cursor.getInt(cursor.getColumnIndex("hold")))
                    .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                    .build();
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Every lamp_state row, in whatever order the query returns them, since no ORDER BY sets one.
     * Group rows written by saveEndpointState live in this table too, keyed by group id, so they
     * are included.
     */
    public List<LampState> getLampStates() {
        List<LampState> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("lamp_state", null, null, null, null, null, null);

        LampState ls;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ls = new LampState.Builder()
                        .setId(cursor.getString(cursor.getColumnIndex("lamp_id")))
                        .setOn(cursor.getInt(cursor.getColumnIndex("is_on")) == 1)
                        .setBrightness(cursor.getInt(cursor.getColumnIndex("brightness")))
                        .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                        .setMode(cursor.getString(cursor.getColumnIndex("mode")))
                        .setColor(cursor.getInt(cursor.getColumnIndex("color")))
                        .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                        .build();

                result.add(ls);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The same rows as getLampStates, keyed by id; a later row with the same id replaces an
     * earlier one.
     */
    public HashMap<String, EndPointState> getMapLampStates() {
        HashMap<String, EndPointState> result = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("lamp_state", null, null, null, null, null, null);

        if (cursor != null) {
            try {
                LampState ls;
                while (cursor.moveToNext()) {
                    ls = new LampState.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("lamp_id")))
                            .setOn(cursor.getInt(cursor.getColumnIndex("is_on")) == 1)
                            .setBrightness(cursor.getInt(cursor.getColumnIndex("brightness")))
                            .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                            .setMode(cursor.getString(cursor.getColumnIndex("mode")))
                            .setColor(cursor.getInt(cursor.getColumnIndex("color")))
                            .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                            .build();

                    result.put(ls.getId(), ls);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The first row for the id, which may belong to a lamp or to a lamp group, or null.
     */
    public LampState getLampStateById(String lampId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("lamp_state", null,
                "lamp_id=?", new String[]{lampId}, null, null, null);

        LampState ls = null;
        if (cursor != null && cursor.moveToNext()) {
            ls = new LampState.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("lamp_id")))
                    .setOn(cursor.getInt(cursor.getColumnIndex("is_on")) == 1)
                    .setBrightness(cursor.getInt(cursor.getColumnIndex("brightness")))
                    .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                    .setMode(cursor.getString(cursor.getColumnIndex("mode")))
                    .setColor(cursor.getInt(cursor.getColumnIndex("color")))
                    .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                    .build();
        }
        if (cursor != null) {
            cursor.close();
        }

        return ls;
    }

    /**
     * A generic lookup for the same types that saveEndpointState stores. For a supported type it
     * returns a state object whenever the query yields a cursor: filled by init from the first
     * matching row, or left as the blank builder-made state when no row matches. It returns null
     * for types without a table and when the query returns no cursor. Example: ("x", "lamp") with
     * no row gives a blank LampState, not null.
     */
    public EndPointState getEndpointStateById(String id, String type) {
        EndPointState result = null;
        EndPointState state = null;
        String tableName = null;
        String stateId = null;

        if ("plug".equals(type)) {
            tableName = "plug_state";
            stateId = "plug_id";
            state = new PlugState.Builder().build();
        } else if ("thermostat".equals(type)) {
            tableName = "thermostat_state";
            stateId = "thermostat_id";
            state = new ThermostatState.Builder().build();
        } else if ("lamp".equals(type)) {
            tableName = "lamp_state";
            stateId = "lamp_id";
            state = new LampState.Builder().build();
        } else if ("bsensor".equals(type)) {

        } else if ("covering".equals(type)) {
            tableName = "blind_state";
            stateId = "blind_id";
            state = new CoveringState.Builder().build();
        } else if ("lock".equals(type)) {

        } else if ("sensor".equals(type)) {
            tableName = "sensor_state";
            stateId = "sensor_id";
            state = new SensorState.Builder().build();
        } else if ("multi".equals(type)) {

        }

        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(stateId) && state != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(tableName, null,
                    stateId + "=?", new String[]{id}, null, null, null);

            // Returns result, which is still null at this point.
            if (cursor == null) {
                return result;
            }

            if (cursor.moveToNext()) {
                state.init(cursor);
            }

            cursor.close();

            result = state;
        }

        return result;
    }

    /**
     * Maps blind_id to covering state, reading position, status and last update.
     */
    public HashMap<String, EndPointState> getMapCoveringStates() {
        HashMap<String, EndPointState> result = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("blind_state", null, null, null, null, null, null);

        if (cursor != null) {
            try {
                CoveringState cs;
                while (cursor.moveToNext()) {
                    cs = new CoveringState.Builder()
                            .setId(cursor.getString(cursor.getColumnIndex("blind_id")))
                            .setPosition(cursor.getInt(cursor.getColumnIndex("position")))
                            .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                            .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                            .build();

                    result.put(cs.getId(), cs);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * A private lookup used by getEndpoints for covering endpoints and groups; returns the first
     * matching row or null.
     */
    private EndPointState getBlindStateById(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("blind_state", null,
                "blind_id=?", new String[]{id}, null, null, null);
        CoveringState cs = null;
        if (cursor != null && cursor.moveToNext()) {
            cs = new CoveringState.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("blind_id")))
                    .setPosition(cursor.getInt(cursor.getColumnIndex("position")))
                    .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                    .setLastUpdate(cursor.getLong(cursor.getColumnIndex("last_update")))
                    .build();
        }
        if (cursor != null) {
            cursor.close();
        }

        return cs;
    }

    /**
     * Reads the scene table, which is separate from the scenes table that saveScenes fills;
     * returns null when the scene has no state row.
     */
    public SceneState getSceneStateById(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("scene", null,
                "scene_id=?", new String[]{id}, null, null, null);

        SceneState ss = null;
        if (cursor != null && cursor.moveToNext()) {
            ss = new SceneState.Builder()
                    .setId(cursor.getString(cursor.getColumnIndex("scene_id")))
                    .setOn(cursor.getInt(cursor.getColumnIndex("is_on")) == 1)
                    .setStatus(cursor.getInt(cursor.getColumnIndex("status")))
                    .build();
        }
        if (cursor != null) {
            cursor.close();
        }

        return ss;
    }

    /**
     * Passes the current version as both old and new, so the helper's onUpgrade runs directly with
     * no version change; what gets cleared is whatever that method does.
     */
    public void clearDatabase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        dbHelper.onUpgrade(db, HarmonyDbHelper.DATABASE_VERSION, HarmonyDbHelper.DATABASE_VERSION);
    }

    /**
     * Types with no table have no stored state to delete.
     */
    public void deleteEndpointStateById(String id, String type) {
        // The type-to-table mapping matches the one in saveEndpointState and getEndpointStateById;
        // a new type must be added in all three places.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = null;
        String stateId = null;

        if ("plug".equals(type)) {
            tableName = "plug_state";
            stateId = "plug_id";
        } else if ("thermostat".equals(type)) {
            tableName = "thermostat_state";
            stateId = "thermostat_id";
        } else if ("lamp".equals(type)) {
            tableName = "lamp_state";
            stateId = "lamp_id";
        } else if ("bsensor".equals(type)) {

        } else if ("covering".equals(type)) {
            tableName = "blind_state";
            stateId = "blind_id";
        } else if ("lock".equals(type)) {

        } else if ("sensor".equals(type)) {
            tableName = "sensor_state";
            stateId = "sensor_id";
        } else if ("multi".equals(type)) {

        }

        // Only the endpoint's own state row is removed; groups that list it, and their derived
        // state rows, are left unchanged.
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(stateId)) {
            db.delete(tableName, stateId + "=?", new String[]{id});
        }
    }
}
