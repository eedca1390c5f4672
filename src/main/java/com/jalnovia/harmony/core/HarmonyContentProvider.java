/*
 * Exposes read-only data from the app's database to other apps over three URIs: a combined
 * activities-and-devices list, an activity list and hub details. query first requires a stored
 * access token and a setup step of activities or success; otherwise every URI returns an empty
 * cursor with the Sony item columns. For the combined list, selections that mention device-control
 * groups or headers get rows built in memory, and any other selection reads the
 * activities_and_devices table limited to visible items. Insert, update and delete all throw, and
 * getType maps each URI to its MIME type.
 */
package com.jalnovia.harmony.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.jalnovia.harmony.core.database.HarmonyDbHelper;
import com.jalnovia.harmony.model.ActionMenuModel;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.SonyActionMenuFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HarmonyContentProvider extends ContentProvider {

    /**
     * location where data is exposed to clients. Must be unique among all ContentProviders
     */
    static final String AUTHORITY = "com.jalnovia.harmony.sony.provider.UserConfigProvider";

    /**
     * relative path to users data
     */
    public static final String PATH_ACT_AND_DEV = "activities_and_devices";

    /**
     * relative path for fetching activities
     */
    public static final String PATH_GET_ACTIVITIES = "get_activities";

    /**
     * relative path for fetching hubs
     */
    public static final String PATH_GET_HUBS = "get_hubs";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.logi.harmony.sony.activities_and_devices";

    /**
     * The MIME type for fetching activities
     */
    public static final String CONTENT_GET_ACTIVITIES = "vnd.android.cursor.dir/vnd.com.logi.harmony.sony.get_activities";

    /**
     * The MIME type for fetching hubs information
     */
    public static final String CONTENT_GET_HUBS = "vnd.android.cursor.dir/vnd.com.logi.harmony.sony.get_hubs";

    // integer values used in content URI for Cursor
    private static final int ACTIVITIES_AND_DEVICES = 1;
    private static final int ACTIVITIES = 2;
    private static final int HUBS = 3;

    /**
     * URIs that were not registered match as NO_MATCH; query answers them with an empty cursor and
     * getType with an exception.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String TAG = HarmonyContentProvider.class.getName();

    // db table columns for view by Sony
    private static final String[] projectionsForSony = new String[]{
            "item_id",
            "item_name",
            "item_type",
            "item_order",
            "item_data",
            "item_visibility",
            "item_action"
    };

    /**
     * Fixed column lists for the activities and hubs tables; query uses these instead of any
     * projection the caller passes.
     */
    private static final String[] projActivities = {
            "item_order",
            "item_data",
            "item_visibility",
            "item_action",
            "item_type",
            "item_name",
            "activity_id",
            "_id",
            "image",
            "is_selected",
            "type"
    };

    private static final String[] projHubs = {
            "_id",
            "hub_id",
            "status",
            "message",
            "email",
            "msg",
            "code",
            "name",
            "fw",
            "user",
    };

    static {
        // Paths are matched exactly, with no wildcard, so a URI with an extra segment such as an
        // id gives NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, PATH_ACT_AND_DEV, ACTIVITIES_AND_DEVICES);
        sUriMatcher.addURI(AUTHORITY, PATH_GET_ACTIVITIES, ACTIVITIES);
        sUriMatcher.addURI(AUTHORITY, PATH_GET_HUBS, HUBS);
    }

    private HarmonyDbHelper dbHelper;

    private static HashMap sActsAndDevsProjectionMap;

    public HarmonyContentProvider() {
    }

    /**
     * Writing is not supported: delete, insert and update each throw
     * UnsupportedOperationException.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String mimeType;
        switch (sUriMatcher.match(uri)) {
            case ACTIVITIES_AND_DEVICES:
                mimeType = CONTENT_TYPE;
                break;
            case ACTIVITIES:
                mimeType = CONTENT_GET_ACTIVITIES;
                break;
            case HUBS:
                mimeType = CONTENT_GET_HUBS;
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
        return mimeType;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // TODO: Implement this to handle requests to insert a new row.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // Initialise db
        dbHelper = new HarmonyDbHelper(getContext());
        return (dbHelper != null);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        // Use an SQLite Query Builder to simplify constructing the database query.
        SQLiteQueryBuilder queryBuilder;
        Cursor cursor = null;

        Log.d(TAG, "uri = " + uri.toString() + " selection = " + selection +
                " args = " + Arrays.toString(selectionArgs) + " order = " + sortOrder);

        queryBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the selection on its own before running the query,
        // rejecting one that would change the query's structure.
        queryBuilder.setStrict(true);

        HarmonySharedPreferences sp = HarmonySharedPreferences.getInstance(getContext());
        // check for current hub authorisation state
        if (TextUtils.isEmpty(sp.getAccessToken()) || !(sp.getStep() == MainActivity.STEP_ACTIVITIES || sp.getStep() == MainActivity.STEP_SUCCESS)) {
            return new MatrixCursor(projectionsForSony);
        }

        switch (sUriMatcher.match(uri)) {
            case ACTIVITIES_AND_DEVICES:
                // Only in the default action-menu type does a selection mentioning
                // group_device_control get rows built from the default group list instead of the
                // table. A group is visible when at least one endpoint has the group's id as its
                // type, so a group with zero endpoints gets item_visibility 0. The selection text
                // is only searched, never applied, and selectionArgs are ignored.
                if (HarmonySharedPreferences.getInstance(getContext()).getTypeActionMenu() == SonyActionMenuFragment.TYPE_ACTION_MENU_DEFAULT &&
                        (!TextUtils.isEmpty(selection) &&
                                selection.contains("group_device_control"))) {
                    List<ActionMenuModel> listGroups = Endpoint.generateDefaultListGroups();
                    cursor = new MatrixCursor(projectionsForSony);
                    boolean isVisible;
                    for (ActionMenuModel group : listGroups) {
                        isVisible = (DatabaseManager.getInstance(getContext())
                                .getEndpointsByType(group.getId()).size() > 0);
                        ((MatrixCursor) cursor).addRow(new Object[]{
                                group.getId(),
                                group.getName(),
                                group.getType(),
                                group.getOrder(),
                                group.getData(),
                                isVisible ? 1 : 0,
                                group.getAction()
                        });
                    }
                    // Make sure that potential listeners are getting notified
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } else if (!TextUtils.isEmpty(selection) &&
                        (selection.contains("group_header")
                                || selection.contains("HEADER"))) {
                    // Two fixed header rows: Activities at order 0 and Devices at order 1, both
                    // visible, each carrying the broadcast action for its selection. The word
                    // HEADER anywhere in the selection, even inside an unrelated clause, is enough
                    // to reach this branch.
                    cursor = new MatrixCursor(projectionsForSony);
                    // just create table
                    ((MatrixCursor) cursor).addRow(new Object[]{
                            "Activities", "Activities", "HEADER", 0, 0, 1, "com.jalnovia.harmony.ACTIVITY_SELECTED"
                    });
                    ((MatrixCursor) cursor).addRow(new Object[]{
                            "Devices", "Devices", "HEADER", 1, 0, 1, "com.jalnovia.harmony.DEVICE_TYPE_SELECTED"
                    });
                    // Make sure that potential listeners are getting notified
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } else {
                    // The caller's selection is wrapped in parentheses so that an OR inside it
                    // still returns only visible rows. Example: "item_type=? OR item_type=?" with
                    // args ["a","b"] becomes "(item_type=? OR item_type=?) AND item_visibility=?"
                    // with args ["a","b","1"]. copyOf adds one null slot, which the next step
                    // fills with "1". All columns are returned, sorted by item_order unless the
                    // caller gives a sort order.
                    queryBuilder.setTables("activities_and_devices");
                    // visible items from users configuration
                    selection = TextUtils.isEmpty(selection) ? "item_visibility=?"
                            : "(" + selection + ") AND item_visibility=?";
                    // if no arguments
                    selectionArgs = (selectionArgs == null)
                            ? new String[]{"1"}
                            : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                    // append value to list
                    selectionArgs[selectionArgs.length - 1] = "1";

                    // query user's config from db
                    cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            TextUtils.isEmpty(sortOrder) ? "item_order" : sortOrder);
                    // Make sure that potential listeners are getting notified
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case ACTIVITIES:
                // The caller's selection, arguments and sort order pass through unchanged. There
                // is no visibility filter here, and a null sort order leaves the database's own
                // row order.
                queryBuilder.setTables("list_activities");
                // query activities list from db
                cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
                        projActivities,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case HUBS:
                // The same pass-through query, run against the hubs table with its fixed column
                // list.
                queryBuilder.setTables("list_hubs_data");
                // query hubs information from db
                cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
                        projHubs,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                // Unknown URIs get an empty cursor here, unlike getType, which throws for them.
                cursor = new MatrixCursor(projectionsForSony);

        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // TODO: Implement this to handle requests to update one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
