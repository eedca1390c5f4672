package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalnovia.harmony.ui.ActionMenuActivity;
import com.jalnovia.harmony.ui.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendServer;

/** The thermostat and plug panels, the device dialog for codes 583/584, and when a panel closes. */
@RunWith(RobolectricTestRunner.class)
public class PanelRulesTest {

    @Test
    public void thermostatAndPlugChangesRefusalsAndClosing() throws Exception {
        // The blind and the floor lamp answer no state, so none is cached for them.
        BackendServer server = AppDriver.signedIn(AppDriver.sampleData().replace(
                "\"plug-tv\": {\"name\": \"TV plug\", \"type\": \"plug\"", "\"plug-tv\": {\"name\": \"TV plug\", \"type\": \"plug\", \"fail\": {\"code\": 583}")
                .replace("\"blind-window\": {\"status\": 0", "\"blind-window\": {\"status\": 1")
                .replace("\"lamp-floor\": {\"status\": 0", "\"lamp-floor\": {\"status\": 1"));

        // Thermostat: heat target, fan and hold changed, sent once after the last change.
        ActionMenuActivity panel = SceneControlTest.panel("thermostat", "thermo-hall");
        // Every panel view looked up below sits under rl_content.
        View root = panel.findViewById(R.id.rl_content);
        assertEquals("Heat", text(root, R.id.tv_thermostat_mode));
        assertEquals("21°", text(root, R.id.tv_temperature_1));
        // One press each: the heat target goes from 21 to 22, the fan turns on and hold turns on.
        for (int id : new int[]{R.id.iv_next_temp_1, R.id.iv_next_fan, R.id.iv_next_hold}) {
            AppDriver.press(root.findViewById(id));
        }
        assertEquals("22°", text(root, R.id.tv_temperature_1));
        assertEquals("On", text(root, R.id.tv_state_hold));
        // The change is sent once, after the last press. 400 ms of looper time lets that send go
        // out before the services run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.runServices();
        assertEquals(22, DeviceControlTest.state(server, "thermo-hall").get("heatTargetTemp").getAsInt());
        assertEquals("on", DeviceControlTest.state(server, "thermo-hall").get("fanMode").getAsString());
        assertTrue(DeviceControlTest.state(server, "thermo-hall").get("hold").getAsBoolean());

        // The panel closes 30 seconds after the last change, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // 29.4 s after the last press the panel is still open; 31.4 s after it, the panel is
        // finishing.
        assertFalse(panel.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(panel.isFinishing());

        // Plug: the backend refuses with 583, the device dialog names the plug.
        panel = SceneControlTest.panel("plug", "plug-tv");
        AppDriver.press(panel.findViewById(R.id.tv_on));
        // Lets the plug's send go out; the backend answers it with code 583.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.runServices();
        DialogActivity dialog = AppDriver.started(DialogActivity.class);
        // The device dialog message carries the plug's name.
        assertNotNull(AppDriver.find(dialog.getWindow().getDecorView(), "Unable to change the status of TV plug."));

        // Without a cached state, closing the blind and switching the lamp on are still sent.
        AppDriver.press(SceneControlTest.panel("covering", "blind-window").findViewById(R.id.tv_off));
        AppDriver.press(SceneControlTest.panel("lamp", "lamp-floor").findViewById(R.id.tv_on));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.runServices();
        // Position 0 is what closing the blind sends.
        assertEquals(0, DeviceControlTest.state(server, "blind-window").get("position").getAsInt());
        assertTrue(DeviceControlTest.state(server, "lamp-floor").get("on").getAsBoolean());

        // The close extra and an unknown type close the panel at once.
        assertTrue(Robolectric.buildActivity(ActionMenuActivity.class, SceneControlTest.panelIntent("lamp")
                .putExtra(ActionMenuActivity.EXTRA_CLOSE, true)).setup().get().isFinishing());
        // A panel type with no layout, such as "sensor", finishes in setup.
        assertTrue(Robolectric.buildActivity(ActionMenuActivity.class, SceneControlTest.panelIntent("sensor")).setup().get().isFinishing());
        server.stop();
    }

    /**
     * Reads a view's text under the given root, as shown on screen.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
