/*
 * Robolectric tests of hub discovery after sign-in, each run against its own test backend that is
 * stopped in a finally block. The signIn helper resets preferences and the database, signs in
 * through the login form and runs the services this starts. The tests then inspect which fragment
 * MainActivity shows and which hub id is stored. The second test builds an account with three
 * hubs, one of them offline. It checks the list order and status markers, the sign-out on back,
 * and choosing a hub with the D-pad.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.LoginFragment;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.ui.fragment.SelectHubFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Job 3: hub discovery after sign-in, one hub taken by itself, several listed, back signs out. */
@RunWith(RobolectricTestRunner.class)
public class HubsTest {

    @Test
    public void oneHubIsTakenByItself() throws Exception {
        BackendServer server = AppDriver.startBackend(AppDriver.sampleData());
        try {
            MainActivity activity = signIn("user@example.com");
            // The sample data gives this account one hub, 10001, which is stored without a choice.
            assertEquals("10001", HarmonySharedPreferences.getInstance(activity).getSelectedHubId());
            assertTrue(shown(activity) instanceof MainFragment);
        } finally {
            server.stop();
        }
    }

    @Test
    public void severalHubsAreListedAndTheChosenOneIsStored() throws Exception {
        JsonObject data = JsonParser.parseString(AppDriver.sampleData()).getAsJsonObject();
        JsonObject user = data.getAsJsonObject("accounts").getAsJsonObject("user@example.com");
        JsonObject hubs = user.getAsJsonObject("hubs");
        // Removes 10001 and uses it as the template for three renamed deep copies, so the hubs
        // share its contents but not the object.
        JsonObject hub = hubs.remove("10001").getAsJsonObject();
        String[][] names = {{"20001", "Kitchen"}, {"20002", "Bedroom"}, {"20003", "Garage"}};
        for (String[] idName : names) {
            JsonObject copy = hub.deepCopy();
            copy.addProperty("name", idName[1]);
            hubs.add(idName[0], copy);
        }
        // Marks Garage offline, the hub expected last in the list.
        hubs.getAsJsonObject("20003").addProperty("online", false);
        data.getAsJsonObject("accounts").add("multi@example.com", user);
        BackendServer server = AppDriver.startBackend(data.toString());
        try {
            MainActivity activity = signIn("multi@example.com");
            assertTrue(shown(activity) instanceof SelectHubFragment);
            ListView list = activity.findViewById(android.R.id.list);
            // Online hubs first by name, then the hub that gave no response, marked offline.
            String[] expected = {"Bedroom", "Kitchen", "Garage"};
            for (int i = 0; i < expected.length; i++) {
                // getView with a null convertView builds each row from the adapter, independent of
                // what is laid out.
                View row = list.getAdapter().getView(i, null, list);
                assertEquals(expected[i], ((TextView) row.findViewById(R.id.hub_name)).getText().toString());
                // Only the offline row at index 2 shows its status marker, and the others keep it
                // INVISIBLE.
                assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.hub_status).getVisibility());
            }

            // Back from the list signs out and brings back the filled form; signing in lists them again.
            activity.onBackPressed();
            // Commits the change back to the login form before the fragment is checked.
            activity.getFragmentManager().executePendingTransactions();
            assertTrue(shown(activity) instanceof LoginFragment);
            assertNull(HarmonySharedPreferences.getInstance(activity).getAccessToken());
            // Signing out also empties the stored hubs.
            assertTrue(DatabaseManager.getInstance(activity).getHubs().isEmpty());
            // The form keeps the earlier email and password, so a click on sign-in alone repeats
            // the login.
            activity.findViewById(R.id.login_signin).performClick();
            AppDriver.runServices();
            assertTrue(shown(activity) instanceof SelectHubFragment);

            list = activity.findViewById(android.R.id.list);
            list.requestFocus();
            // Index 1 in the sorted list is Kitchen, hub 20001, which the D-pad center key-up
            // picks.
            list.setSelection(1);
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            AppDriver.runServices();
            assertEquals("20001", HarmonySharedPreferences.getInstance(activity).getSelectedHubId());
            assertTrue(shown(activity) instanceof MainFragment);
        } finally {
            server.stop();
        }
    }

    /** Fresh install past the intro: signs in through the form and runs what that starts. */
    private static MainActivity signIn(String email) throws Exception {
        HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Clears preferences and the database so that each call starts as a fresh install,
        // whatever an earlier test left behind.
        prefs.clearPrefs();
        prefs.setFirstStart();
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).clearDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_login).performClick();
        // Attaches the login fragment now so that the form fields exist.
        activity.getFragmentManager().executePendingTransactions();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
        activity.findViewById(R.id.login_signin).performClick();
        AppDriver.runServices();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_fragment);
    }
}
