package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v17.leanback.widget.VerticalGridView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.ui.ActionMenuActivity;
import com.jalnovia.harmony.ui.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Job 7: the scenes grid of the lamp and blind panels starts and ends scenes; refusals and failures are shown. */
@RunWith(RobolectricTestRunner.class)
public class SceneControlTest {

    @Test
    public void scenesGridStartsAndEndsScenes() throws Exception {
        // The replace only works if the sample data contains exactly `"scenes": {`. It puts a
        // "Shade" covering scene first, which sets blind-window to position 0. If the text is not
        // found, the data is unchanged and tile() later fails with AssertionError("Shade").
        String data = AppDriver.sampleData().replace("\"scenes\": {", "\"scenes\": {\"scene-shade\": {\"name\": \"Shade\", "
                + "\"image\": \"\", \"endpointType\": \"covering\", \"apply\": {\"blind-window\": {\"position\": 0}}},");
        BackendServer server = AppDriver.signedIn(data);
        // Later steps edit this hub object to make the hub busy (activityStatus) and to give
        // scene-bright a failure.
        JsonObject hub = server.data().getAsJsonObject("accounts").getAsJsonObject("user@example.com").getAsJsonObject("hubs").getAsJsonObject("10001");

        // The lamp panel opens on its scenes; a press starts "Movie night", the next ends it.
        View movie = tile(panel("lamp", null), "Movie night");
        // This same tile is pressed again to end the scene, and later to test the busy hub.
        AppDriver.press(movie);
        AppDriver.runServices();
        assertTrue(DeviceControlTest.state(server, "scene-movie").get("on").getAsBoolean());
        // Starting the scene also applies its settings: lamp-desk reads brightness 26 while Movie
        // night is on.
        assertEquals(26, DeviceControlTest.state(server, "lamp-desk").get("brightness").getAsInt());
        AppDriver.press(movie);
        AppDriver.runServices();
        // The second press on the same tile ends the scene rather than starting it again.
        assertFalse(DeviceControlTest.state(server, "scene-movie").get("on").getAsBoolean());

        // The blind panel (from the blind's card) moved up to its scenes: the grid starts a scene.
        AppDriver.press(tile(panel("covering", "blind-window"), "Shade"));
        AppDriver.runServices();
        assertTrue(DeviceControlTest.state(server, "scene-shade").get("on").getAsBoolean());
        assertEquals(0, DeviceControlTest.state(server, "blind-window").get("position").getAsInt());

        // A busy hub refuses: nothing is sent, the user is told.
        hub.addProperty("activityStatus", 1);
        // scene-movie was off before this press, so seeing it still off shows that no request went
        // through.
        AppDriver.press(movie);
        AppDriver.runServices();
        assertFalse(DeviceControlTest.state(server, "scene-movie").get("on").getAsBoolean());
        // The refusal is shown only as a toast with this string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_start_multiple_activity), ShadowToast.getTextOfLatestToast());

        // A failure opens the device dialog with the scene's name.
        hub.addProperty("activityStatus", 0);
        // The backend gets a failure for scene-bright with code 500 and message "failed".
        hub.getAsJsonObject("endpoints").getAsJsonObject("scenes").getAsJsonObject("scene-bright")
                .add("fail", com.google.gson.JsonParser.parseString("{\"code\": 500, \"msg\": \"failed\"}"));
        AppDriver.press(tile(panel("lamp", null), "Bright"));
        AppDriver.runServices();
        DialogActivity dialog = AppDriver.started(DialogActivity.class);
        // The dialog text names the scene, not the device.
        assertTrue(AppDriver.find(dialog.getWindow().getDecorView(), "Unable to change the status of Bright.") != null);
        server.stop();
    }

    /** The panel as the receiver opens it, for the type and, as from a card, the stored endpoint. */
    static ActionMenuActivity panel(String type, String endpointId) {
        // The endpoint extra is added only when an id matches. A null endpointId never equals an
        // id, so the lamp panel opens without one.
        Intent intent = panelIntent(type);
        for (Endpoint endpoint : DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getEndpoints()) {
            if (endpoint.getId().equals(endpointId)) {
                intent.putExtra("endpoint", endpoint);
            }
        }
        // setup() takes the activity through create, start and resume, so the grid is bound before
        // tile() looks for it.
        return Robolectric.buildActivity(ActionMenuActivity.class, intent).setup().get();
    }

    static Intent panelIntent(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), ActionMenuActivity.class)
                .putExtra(ActionMenuActivity.EXTRA_CONTROL_PANEL_TYPE, type);
    }

    /**
     * The tile of the scene in the panel's grid, shown with the list's "Scenes" row. The panel's
     * own first focus is taken by a row as it is bound, before it is attached, which only works
     * out of touch mode (a TV); Robolectric's unattached views are in touch mode.
     */
    static View tile(ActionMenuActivity panel, String name) {
        // Focusing the "Scenes" row is what shows the grid. Idling the main looper runs the work
        // this focus posts.
        DeviceControlTest.focus(panel.findViewById(R.id.rv_scenes), "Scenes");
        shadowOf(Looper.getMainLooper()).idle();
        VerticalGridView grid = panel.findViewById(R.id.gv_scenes);
        // The grid stays hidden until the Scenes row has focus.
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Only attached children are searched, so a tile outside the laid-out area is not found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.tv_scene_name)).getText().toString())) {
                // The press target is the tile's background image, not the row.
                return grid.getChildAt(i).findViewById(R.id.iv_scene_bg);
            }
        }
        // The message is the scene name that was not found.
        throw new AssertionError(name);
    }
}
