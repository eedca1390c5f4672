/*
 * Robolectric tests of the home screen that MainActivity shows after sign-in, run on a 960 by 1600
 * dp screen. The first test marks an activity as running in the backend data and signs in through
 * the login form. It then checks the stored activities and device states, the row headers, the
 * activities' on/off flags and the card contents. It ends with a relaunch that shows the stored
 * rows before the service refresh updates them. The second test adds endpoints and states to the
 * backend data and checks what the database holds and which ids the UPDATE_STATE local broadcast
 * reports.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v17.leanback.widget.ListRow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.ServerManager;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** Job 4: the home screen after sign-in, its rows and cards, device states, and a relaunch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h1600dp")
public class HomeScreenTest {

    @Before
    public void signOut() {
        // Each test starts signed out; the first signs in through the form, the second through
        // AppDriver.signedIn.
        Utils.signOut(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void homeScreenShowsTheHubAndRefreshesOnRelaunch() throws Exception {
        JsonObject data = JsonParser.parseString(AppDriver.sampleData()).getAsJsonObject();
        JsonObject hub = data.getAsJsonObject("accounts").getAsJsonObject("user@example.com")
                .getAsJsonObject("hubs").getAsJsonObject("10001");
        // Marks activity 30000001 as running on hub 10001 before the backend starts, so the
        // fetched state has exactly this activity on.
        JsonArray running = new JsonArray();
        running.add("30000001");
        hub.add("currentActivities", running);
        BackendServer server = AppDriver.startBackend(data.toString());
        try {
            // setFirstStart puts the app past the intro so that MainActivity offers the login
            // button.
            HarmonySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).setFirstStart();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.findViewById(R.id.btn_login).performClick();
            // Commits the login fragment transaction now so that its email and password fields can
            // be found.
            activity.getFragmentManager().executePendingTransactions();
            ((EditText) activity.findViewById(R.id.login_email)).setText("user@example.com");
            ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
            activity.findViewById(R.id.login_signin).performClick();
            // Runs the service work that sign-in started, which produces the stored data and
            // screen checked below.
            AppDriver.runServices();

            // Hub state, activities and devices fetched and stored, device states too.
            DatabaseManager db = DatabaseManager.getInstance(activity);
            // The sample data holds three activities, and plug-tv and the thermostat state of
            // thermo-hall must both be stored.
            assertEquals(3, db.getActivities().size());
            assertNotNull(db.getEndpointById("plug-tv"));
            assertNotNull(db.getEndpointStateById("thermo-hall", "thermostat"));
            MainFragment home = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.content_fragment);
            // Rows appear in this fixed order with Activities first, which the activity helper
            // relies on.
            assertEquals(Arrays.asList("Activities", "Lights", "Plugs", "Blinds", "Thermostats", "Settings"), headers(home));
            // 30000001 was marked running above and 30000002 was not.
            assertTrue(activity(home, "30000001").isTurnOn());
            assertFalse(activity(home, "30000002").isTurnOn());

            // Cards drawn from the fetched states.
            View view = activity.getWindow().getDecorView();
            // The thermostat card shows its 21 degree heat target both as main text and in the
            // description.
            assertEquals("21\u00B0", text(card(view, "Hall thermostat"), R.id.tv_main_text));
            assertEquals("Heat to 21\u00B0", text(card(view, "Hall thermostat"), R.id.tv_description));
            // The other devices show an image in place of main text.
            for (String device : new String[] {"Desk lamp", "Floor lamp", "TV plug", "Window blind"}) {
                assertEquals(device, View.GONE, card(view, device).findViewById(R.id.tv_main_text).getVisibility());
                assertEquals(device, View.VISIBLE, card(view, device).findViewById(R.id.iv_main_image).getVisibility());
            }
            // An activity with an empty image shows its type's icon (type 4, music).
            ImageView image = card(view, "Listen to Music").findViewById(R.id.iv_main_image);
            // Polls up to 100 rounds, each a 20 ms real sleep followed by 250 ms of main-looper
            // time, until the card has a drawable. That is about 2 s of real waiting at most
            // before the cast below fails on null.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            // sameAs compares pixels with the decoded activity_sonos resource, not the drawable
            // objects themselves.
            assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.activity_sonos)));

            // Another remote starts an activity; a relaunch shows the stored rows at once, then refreshes.
            ServerManager.ruleHarmonyActivity(HarmonySharedPreferences.getInstance(activity).getAccessToken(), "30000002", "10001", true);
            // The relaunch below relies on sign-in having reached STEP_SUCCESS.
            assertEquals(MainActivity.STEP_SUCCESS, HarmonySharedPreferences.getInstance(activity).getStep());
            // Takes the first activity through pause, stop and destroy so that the second launch
            // is a fresh instance.
            controller.pause().stop().destroy();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            home = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.content_fragment);
            assertEquals(Arrays.asList("Activities", "Lights", "Plugs", "Blinds", "Thermostats", "Settings"), headers(home));
            // Before services run, the rows come from the database, which still has 30000002 off.
            assertFalse(activity(home, "30000002").isTurnOn());
            AppDriver.runServices();
            // Looks the fragment up again after the refresh instead of reusing the earlier
            // reference.
            home = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.content_fragment);
            assertTrue(activity(home, "30000002").isTurnOn());
        } finally {
            server.stop();
        }
    }

    /** Device states: a group takes its own members' states only, stored fetch times stay whole, a type without a table is still reported. */
    @Test
    public void deviceStatesAreStoredAndReported() throws Exception {
        JsonObject data = JsonParser.parseString(AppDriver.sampleData()).getAsJsonObject();
        JsonObject hub = data.getAsJsonObject("accounts").getAsJsonObject("user@example.com")
                .getAsJsonObject("hubs").getAsJsonObject("10001");
        JsonObject endpoints = hub.getAsJsonObject("endpoints");
        JsonObject states = hub.getAsJsonObject("states");
        // "lamp-d" is part of the member id "lamp-desk" but no member of the group.
        endpoints.getAsJsonObject("lamps").add("lamp-d", JsonParser.parseString("{\"name\":\"Reading lamp\",\"type\":\"lamp\"}"));
        states.add("lamp-d", JsonParser.parseString("{\"status\":0,\"on\":true,\"brightness\":100}"));
        // lamp-desk is off while lamp-d is on, so the group reads off only if lamp-d's state is
        // not counted as a member's.
        states.getAsJsonObject("lamp-desk").addProperty("on", false);
        // scene-door has the multi endpoint type under scenes, the type without a table that must
        // still be reported.
        endpoints.getAsJsonObject("scenes").add("scene-door", JsonParser.parseString("{\"name\":\"Lock up\",\"image\":\"\",\"endpointType\":\"multi\"}"));
        states.add("scene-door", JsonParser.parseString("{\"status\":0,\"on\":false}"));
        List<String> updated = new ArrayList<>();
        // Records the id carried by each UPDATE_STATE local broadcast; it is registered before
        // sign-in so that none is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getStringExtra("id"));
            }
        }, new IntentFilter("com.jalnovia.harmony.UPDATE_STATE"));
        // Taken before sign-in, so any fetch time stored in full is at least this value.
        long start = System.currentTimeMillis();
        // Signs in against the edited data and stops the backend at once, since the assertions
        // read only the database and the recorded ids.
        AppDriver.signedIn(data.toString()).stop();

        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(db.getLampStateById("all-lamps-group").isOn());
        // A stored fetch time that was cut short would fall below start and fail here.
        assertTrue(db.getEndpointStateById("blind-window", "covering").getLastUpdate() >= start);
        assertTrue(updated.contains("scene-door"));
    }

    private static List<String> headers(MainFragment home) {
        List<String> names = new ArrayList<>();
        // Each top row is a ListRow, and the header names are collected in adapter order.
        ArrayObjectAdapter rows = (ArrayObjectAdapter) home.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            names.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        }
        return names;
    }

    private static HarmonyActivity activity(MainFragment home, String id) {
        // Row 0 is the Activities row, and its items are HarmonyActivity objects searched by id.
        ArrayObjectAdapter row = (ArrayObjectAdapter) ((ListRow) ((ArrayObjectAdapter) home.getAdapter()).get(0)).getAdapter();
        for (int i = 0; i < row.size(); i++) {
            if (id.equals(((HarmonyActivity) row.get(i)).getId())) {
                return (HarmonyActivity) row.get(i);
            }
        }
        // Fails the test instead of returning null when no card has the id.
        throw new AssertionError("no card for activity " + id);
    }

    /** The card view showing the title, from the views on screen. */
    private static View card(View view, String title) {
        // Depth-first search over the view tree that returns the first match in child order, or
        // null.
        if (view instanceof ViewGroup) {
            View titleView = view.findViewById(R.id.title);
            // findViewById also searches descendants, so the title must be a direct child;
            // otherwise an ancestor such as the decor view would match first.
            if (titleView != null && titleView.getParent() == view && title.equals(((TextView) titleView).getText().toString())) {
                return view;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
