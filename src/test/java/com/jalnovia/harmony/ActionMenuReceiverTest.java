/*
 * Sends the TV's menu-choice broadcasts to the app's receiver and follows what each one causes,
 * before and after sign-in. Without sign-in a chosen activity only updates the card. Signed in, it
 * starts the activity, opens the relaunch dialog when the activity is already running, or ends an
 * activity whose rules forbid starting it. A device row opens the control panel for its type.
 * AppDriver runs the queued services and broadcasts, so each step's effects are checked after an
 * explicit drain.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.model.ActionMenuModel;
import com.jalnovia.harmony.ui.ActionMenuActivity;
import com.jalnovia.harmony.ui.DialogActivity;
import com.jalnovia.harmony.ui.fragment.RelaunchActivityFragment;
import com.jalnovia.harmony.ui.fragment.controlpanel.LampControlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The TV's action menu choices, broadcast to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class ActionMenuReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the TV's broadcast and hands it to the receiver that the manifest's filter resolves. */
    private void select(String action, String uri) throws Exception {
        // The action is the app's package plus the given suffix, and the data URI carries the
        // activity id or the device row's data.
        Intent intent = new Intent("com.jalnovia.harmony." + action, Uri.parse(uri));
        app.sendBroadcast(intent);
        // deliverBroadcasts hands the sent intent to the receiver for its action, so the receiver
        // has run before select returns.
        AppDriver.deliverBroadcasts(intent.getAction());
    }

    @Test
    public void menuChoicesStartEndAskOrOpenThePanel() throws Exception {
        // "Play a Game" can only be ended.
        AppDriver.startBackend(AppDriver.sampleData().replaceFirst("(\"Play a Game\"[^}]*\"start\": )true", "$1false"));
        select("ACTIVITY_SELECTED", "logi://tv.media-hub.example/activity/30000001");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Without a session the receiver only sends the card update: no service or activity is
        // started.
        assertEquals("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD", sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        AppDriver.signInAndLoad("user@example.com", "secret", "10001");
        select("ACTIVITY_SELECTED", "logi://tv.media-hub.example/activity/30000001");
        // peek leaves the service queued, so runServices below still runs it.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".START_ACTIVITY"));
        assertEquals("Starting Watch TV", ShadowToast.getTextOfLatestToast());
        AppDriver.runServices();
        assertTrue(HubManager.getInstance().getHub().getRunningActivities().contains("30000001"));

        // Now on: the receiver asks through the relaunch dialog.
        select("ACTIVITY_SELECTED", "logi://tv.media-hub.example/activity/30000001");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        // The intent carries error_type 8. DialogActivity built from that same intent shows
        // RelaunchActivityFragment in fl_error.
        assertEquals(8, dialog.getIntExtra("error_type", 0));
        DialogActivity dialogActivity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        assertTrue(dialogActivity.getFragmentManager().findFragmentById(R.id.fl_error) instanceof RelaunchActivityFragment);

        select("ACTIVITY_SELECTED", "logi://tv.media-hub.example/activity/30000003");
        // Its start rule is false, so choosing 30000003 sends END_ACTIVITY instead of starting it.
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith(".END_ACTIVITY"));
        assertEquals("Ending Play a Game", ShadowToast.getTextOfLatestToast());

        // A device row of the action menu opens the panel for its type.
        ActionMenuModel lamp = DatabaseManager.getInstance(app).getActionMenuItems("group_device_control", null, null).get(0);
        // The stored row's data is used as the broadcast URI, just as the TV would send it.
        select("DEVICE_TYPE_SELECTED", lamp.getData());
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionMenuActivity.class.getName(), panel.getComponent().getClassName());
        ActionMenuActivity activity = Robolectric.buildActivity(ActionMenuActivity.class, panel).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.rl_content) instanceof LampControlFragment);
    }
}
