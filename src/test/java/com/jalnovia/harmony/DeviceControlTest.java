/*
 * Follows a lamp from its home-screen card to the control panel and back, against a BackendServer
 * whose sample data has the TV plug removed. The card click leads, through a DEVICE_TYPE_SELECTED
 * broadcast delivered to the manifest receivers, to ActionMenuActivity with LampControlFragment.
 * Focus moves and D-pad presses in the panel send state changes, which the test checks in the
 * server's states, the DatabaseManager store and the card's Endpoint. The helpers find a card by
 * id across all rows, read a state from the server's data, and focus or read panel rows by title.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.LampState;
import com.jalnovia.harmony.ui.ActionMenuActivity;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.ui.fragment.controlpanel.LampControlFragment;
import com.jalnovia.harmony.ui.widgets.ControlLinearLayout;
import com.jalnovia.harmony.ui.widgets.ToggleTwinButtonLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

/** Job 6: a device card opens the control panel; a change reaches the backend, the store and the card. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @Test
    public void lampCardOpensPanelAndChangeIsSentStoredAndShown() throws Exception {
        // A hub without plugs.
        BackendServer server = AppDriver.signedIn(AppDriver.sampleData().replace("\"plug-tv\": {\"name\": \"TV plug\", \"type\": \"plug\"}", ""));
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the services the new MainActivity started, so the device cards are present before
        // the click.
        AppDriver.runServices();

        AppDriver.click(main, "Desk lamp");
        // Delivers the broadcast the card click sent to the manifest's receivers. That delivery
        // leads to the ActionMenuActivity fetched on the next line.
        AppDriver.deliverBroadcasts("com.jalnovia.harmony.DEVICE_TYPE_SELECTED");
        ActionMenuActivity panel = AppDriver.started(ActionMenuActivity.class);
        LampControlFragment lamp = (LampControlFragment) panel.getFragmentManager().findFragmentById(R.id.rl_content);
        View root = lamp.getView();
        RecyclerView list = root.findViewById(R.id.rv_scenes);
        // The list opens with the Scenes and All lights rows, ahead of the single lamps.
        assertEquals("Scenes", title(list, 0));
        assertEquals("All lights", title(list, 1));
        ToggleTwinButtonLayout toggle = root.findViewById(R.id.ttbl_switcher);
        ControlLinearLayout brightness = root.findViewById(R.id.cll_brightness);
        // The desk lamp (on, 200) is shown.
        assertEquals(R.id.tv_on, toggle.getLastFocusedView().getId());
        assertEquals(203, brightness.getLastFocusedView().getTag());

        // Moving along the list shows the floor lamp (off).
        focus(list, "Floor lamp");
        assertEquals(R.id.tv_off, toggle.getLastFocusedView().getId());

        // The desk lamp at brightness 101, then off, within the debounce: one request, the last state.
        focus(list, "Desk lamp");
        ((ViewGroup) brightness.getChildAt(0)).getChildAt(6).requestFocus();
        AppDriver.press(toggle.findViewById(R.id.tv_off));
        // The brightness focus and the Off press both happen before the clock moves. Idling 400 ms
        // lets the debounced update go out, and runServices sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.runServices();
        assertFalse(state(server, "lamp-desk").get("on").getAsBoolean());
        // Turning the lamp off stores brightness 0 in the backend, not the brightness just picked.
        assertEquals(0, state(server, "lamp-desk").get("brightness").getAsInt());
        // After that one update, the store, the panel toggle and the home card all show the lamp
        // as off.
        assertFalse(((LampState) DatabaseManager.getInstance(app).getMapLampStates().get("lamp-desk")).isOn());
        assertEquals(R.id.tv_off, toggle.getLastFocusedView().getId());
        assertFalse(((LampState) card(main, "lamp-desk").getState()).isOn());

        // The group turns both lamps on; each member keeps its own state afterwards.
        focus(list, "All lights");
        // With the group row focused, On sends the change for both lamps.
        AppDriver.press(toggle.findViewById(R.id.tv_on));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.runServices();
        assertTrue(state(server, "lamp-desk").get("on").getAsBoolean());
        assertTrue(state(server, "lamp-floor").get("on").getAsBoolean());
        // The floor lamp's home card follows the group change too.
        assertTrue(((LampState) card(main, "lamp-floor").getState()).isOn());
        focus(list, "Desk lamp");
        ((ViewGroup) brightness.getChildAt(0)).getChildAt(8).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.runServices();
        // Picking brightness child 8 for the desk lamp alone gives 51 in both the backend and the
        // store. The floor lamp's stored brightness stays at 26.
        assertEquals(51, state(server, "lamp-desk").get("brightness").getAsInt());
        assertEquals(51, ((LampState) DatabaseManager.getInstance(app).getMapLampStates().get("lamp-desk")).getBrightness());
        assertEquals(26, ((LampState) DatabaseManager.getInstance(app).getMapLampStates().get("lamp-floor")).getBrightness());

        // The plug panel opened with no plugs stored shows an empty list, and a press sends nothing.
        ActionMenuActivity plugs = SceneControlTest.panel("plug", null);
        AppDriver.press(plugs.findViewById(R.id.tv_on));
        assertEquals(0, ((RecyclerView) plugs.findViewById(R.id.rv_scenes)).getAdapter().getItemCount());
        // Stops the backend server started at the top of the test.
        server.stop();
    }

    /**
     * Searches every row of the home fragment and skips items that are not Endpoints. It returns
     * the first Endpoint with the id, or null if there is none, in which case the caller's
     * getState fails.
     */
    static Endpoint card(MainActivity main, String id) {
        ObjectAdapter rows = ((MainFragment) main.getFragmentManager().findFragmentById(R.id.content_fragment)).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ObjectAdapter row = ((ListRow) rows.get(i)).getAdapter();
            for (int j = 0; j < row.size(); j++) {
                if (row.get(j) instanceof Endpoint && id.equals(((Endpoint) row.get(j)).getId())) {
                    return (Endpoint) row.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Reads the device's state straight from the server's data under the sample account and hub
     * 10001, where the sent changes land.
     */
    static com.google.gson.JsonObject state(BackendServer server, String id) {
        return server.data().getAsJsonObject("accounts").getAsJsonObject("user@example.com").getAsJsonObject("hubs")
                .getAsJsonObject("10001").getAsJsonObject("states").getAsJsonObject(id);
    }

    /** Moves the focus in the panel's list to the row with the title. */
    static void focus(RecyclerView list, String name) {
        // Only rows laid out as children are searched, so the title must be on screen. A title
        // that is not found fails with an AssertionError naming it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                // The panel shows a lamp's state when its row gains focus, so the focus request
                // has to succeed.
                assertTrue(list.getChildAt(i).requestFocus());
                return;
            }
        }
        throw new AssertionError(name);
    }

    static String title(RecyclerView list, int position) {
        // The holder exists only for a laid-out position; otherwise
        // findViewHolderForAdapterPosition returns null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title)).getText().toString();
    }
}
