/*
 * Runs the app against a fake backend and reads the action-menu content provider through the app's
 * ContentResolver, as the TV would. No header rows come back before sign-in, or at setup step 3.
 * After step 5 the test checks the headers, device types, activities and hub rows. It then checks
 * that a user's saved order and visibility survive a hub state refresh, and that the fetched
 * endpoint states are stored. The rows helper turns each cursor row into a "key=value" string, so
 * whole result lists can be compared with assertEquals.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.ActionMenuModel;
import com.jalnovia.harmony.model.LampState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The action menu content provider as the TV queries it by the manifest's authority, and the
 * stored action menu and device states it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionMenuProviderTest {
    /**
     * Every query path is appended to this base, so it must name the provider authority in the
     * manifest.
     */
    private static final String BASE = "content://com.jalnovia.harmony.sony.provider.UserConfigProvider/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** Each row as "key=value" of the two columns named. */
    private List<String> rows(String path, String selection, String key, String value) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor; the loop expects a non-null cursor for these
        // paths.
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, selection, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow(key)) + "=" + c.getString(c.getColumnIndexOrThrow(value)));
            }
        }
        return rows;
    }

    private List<String> menu(String selection) {
        // item_visibility is read as a string, so a shown row reads "id=1" and a hidden one
        // "id=0".
        return rows("activities_and_devices", selection, "item_id", "item_visibility");
    }

    @Test
    public void providerServesTheStoredActionMenu() throws Exception {
        AppDriver.startBackend(AppDriver.sampleData());
        assertEquals(Collections.emptyList(), menu("item_type='HEADER'"));

        String token = AppDriver.signInAndLoad("user@example.com", "secret", "10001");
        HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(app);
        // Setting step 3 still yields no headers; the rows appear only once the step is set to 5.
        prefs.setStep(3);
        assertEquals(Collections.emptyList(), menu("item_type='HEADER'"));
        prefs.setStep(5);

        assertEquals(Arrays.asList("Activities=1", "Devices=1"), menu("item_type='HEADER'"));
        // Device types come back in a fixed order, with lock and sensor stored as hidden.
        assertEquals(Arrays.asList("lamp=1", "covering=1", "lock=0", "thermostat=1", "plug=1", "sensor=0"),
                menu("item_type='group_device_control'"));
        assertEquals(Arrays.asList("30000001=1", "30000002=1", "30000003=1"), menu("item_type='group_activity'"));
        assertEquals(Arrays.asList("30000001=Watch TV", "30000002=Listen to Music", "30000003=Play a Game"),
                rows("get_activities", null, "activity_id", "item_name"));
        assertEquals(Collections.singletonList("10001=Living Room"), rows("get_hubs", null, "hub_id", "name"));

        // The user reorders and hides items in the action menu settings, which save them as the
        // screen does; a refresh saves activities and devices again and keeps that choice.
        DatabaseManager db = DatabaseManager.getInstance(app);
        List<ActionMenuModel> activities = db.getActionMenuItems("group_activity", null, null);
        // After reversing, the list is 30000003, 30000002, 30000001, so index 2 hides 30000001.
        Collections.reverse(activities);
        activities.get(2).setVisible(false);
        List<ActionMenuModel> devices = db.getActionMenuItems("group_device_control", null, null);
        // Sorting ids in descending order and numbering from 1 puts plug-tv first, then
        // lamp-floor, then lamp-desk, which is the order expected after the refresh.
        Collections.sort(devices, (a, b) -> b.getId().compareTo(a.getId()));
        for (int i = 0; i < activities.size(); i++) {
            activities.get(i).setOrder(i + 1);
        }
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).setOrder(i + 1);
            // Rows whose id starts with lamp- or plug- are shown; every other device-control row
            // is hidden.
            devices.get(i).setVisible(devices.get(i).getId().matches("lamp-.*|plug-.*"));
        }
        db.saveActionMenuItems(activities, "group_activity");
        db.saveActionMenuItems(devices, "group_device_control");
        prefs.setTypeActionMenu(2);
        HarmonyService.startActionGetHubStateDigest(app, token, "10001");
        // startActionGetHubStateDigest only starts the service. runServices runs it, so the
        // assertions below see the refreshed tables.
        AppDriver.runServices();

        // The hidden 30000001 is absent, and the other two activities come back in their saved
        // order 1 and 2.
        assertEquals(Arrays.asList("30000003=1", "30000002=1"), menu("item_type='group_activity'"));
        assertEquals(Arrays.asList("plug-tv=1", "lamp-floor=1", "lamp-desk=1"),
                menu("item_type='group_device_control' AND category<>'default'"));

        // The device states fetched in the chain are stored and read back; the lamp group takes
        // the state of its member that is on.
        LampState desk = (LampState) db.getEndpointStateById("lamp-desk", "lamp");
        assertTrue(desk.isOn());
        assertEquals(200, desk.getBrightness());
        // A non-zero lastUpdate shows the state was fetched, since 0 means it was never fetched.
        assertTrue(desk.getLastUpdate() > 0);
        assertTrue(db.getLampStateById("all-lamps-group").isOn());

        for (String path : new String[]{"activities_and_devices", "get_activities", "get_hubs"}) {
            // Each path's MIME type is a cursor directory whose vendor subtype ends in the path
            // name.
            assertEquals("vnd.android.cursor.dir/vnd.com.logi.harmony.sony." + path, resolver.getType(Uri.parse(BASE + path)));
        }
    }
}
