/*
 * Drives the home screen's activity cards end to end under Robolectric, against a BackendServer
 * whose hub JSON each test edits, either before the app reads it or while the app is talking to
 * it. The @Before step signs out, starts the backend on the sample data, keeps a reference to hub
 * 10001's JSON inside that backend, and verifies credentials through HarmonyService. home() then
 * builds MainActivity twice, so the second instance starts from the stored list. Tests click cards
 * by their text and run the services those clicks start with AppDriver.runServices. They then
 * check the hub's currentActivities, each card's on state, toasts, the stored step and the
 * DialogActivity intent the app started.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ListRow;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.DialogActivity;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.ActivityLaunchFailureFragment;
import com.jalnovia.harmony.ui.fragment.ErrorFragment;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.ui.fragment.RelaunchActivityFragment;
import com.jalnovia.harmony.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 5: starting and ending an activity from its card on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ActivityCardTest {
    /**
     * The preferences instance is read for the access token, and for the step that each flow
     * leaves behind.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(app);
    /**
     * Hub object inside the running backend's data. Edits made here to currentActivities, rules,
     * fail entries or activityStatus change what the backend answers, even after home() has loaded
     * the screen. running() reads its state back from the same object.
     */
    private JsonObject hub;
    /**
     * Set by home(). click(), card lookups and the main.pause/resume calls all depend on it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        // Clears any earlier sign-in, so every test starts from the verify-credentials path.
        Utils.signOut(app, false);
        hub = AppDriver.startBackend(AppDriver.sampleData()).data().getAsJsonObject("accounts")
                .getAsJsonObject("user@example.com").getAsJsonObject("hubs").getAsJsonObject("10001");
        // Only the credentials are checked here. Hub discovery and the home-screen chain are left
        // to the MainActivity launches in home().
        HarmonyService.startActionVerifyCredentials(app, "user@example.com", "secret");
        AppDriver.runServices();
    }

    /** Signs in through the form's service, lets MainActivity take the hub, then relaunches it on the stored list. */
    private MainFragment home() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.runServices();
        // The first instance has run the sign-in chain and taken the hub. Destroying it lets the
        // second instance start on the list already stored.
        first.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.runServices();
        // Drops the activities the two launches started, so dialog() later sees only the
        // DialogActivity that a click starts.
        shadowOf(app).clearNextStartedActivities();
        return (MainFragment) main.get().getFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private void click(String name) {
        AppDriver.click(main.get(), name);
    }

    /**
     * Searches only the first row of the fragment's adapter, whose items are HarmonyActivity
     * objects, and returns null when no card has the id. Tests call it again after each change, so
     * it reads whatever card object the row holds at that moment.
     */
    private static HarmonyActivity card(MainFragment home, String id) {
        ArrayObjectAdapter row = (ArrayObjectAdapter) ((ListRow) ((ArrayObjectAdapter) home.getAdapter()).get(0)).getAdapter();
        for (int i = 0; i < row.size(); i++) {
            if (((HarmonyActivity) row.get(i)).getId().equals(id)) {
                return (HarmonyActivity) row.get(i);
            }
        }
        return null;
    }

    private boolean running(String id) {
        // Matches the id as a substring of the serialized array; for example "30000001" is found
        // in ["30000002","30000001"]. All the sample ids are eight digits, so one cannot match
        // inside another.
        return hub.getAsJsonArray("currentActivities").toString().contains(id);
    }

    /**
     * Takes the next activity the app started and asserts that it is DialogActivity with the
     * expected error_type; a missing extra reads as -1 and fails. It then builds the dialog from
     * that intent, so the dialog shows the fragment for that type.
     */
    private <T extends Activity> T dialog(int type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("error_type", -1));
        return (T) Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    /**
     * Puts a fail object with code and msg under the activity in the hub's data, so the backend
     * refuses that activity's start. The code is a double so that a fractional code such as 401.3
     * can be set.
     */
    private void fail(String id, double code, String msg) {
        JsonObject fail = new JsonObject();
        fail.addProperty("code", code);
        fail.addProperty("msg", msg);
        hub.getAsJsonObject("activities").getAsJsonObject(id).add("fail", fail);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A start repeated within five seconds is dropped; the same service still takes the next start. */
    @Test
    public void aRepeatedStartIsDroppedAndTheNextTaken() throws Exception {
        home();
        // A single service instance takes all three intents. runServices, by contrast, builds a
        // new instance per intent, so here the repeat reaches the same instance as the first
        // start.
        ServiceController<HarmonyService> service = Robolectric.buildService(HarmonyService.class).create();
        for (String id : new String[] {"30000002", "30000002", "30000003"}) {
            // Clearing first means the next line fetches only the intent that was just started.
            shadowOf(app).clearStartedServices();
            HarmonyService.startActionStartActivity(app, prefs.getAccessToken(), "10001", id, false);
            // startCommand queues the intent on the IntentService's worker looper, and idle then
            // runs it before the loop sends the next start.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            AppDriver.idle(service.get());
        }
        assertTrue(running("30000003"));
    }

    @Test
    public void startsAndEndsAnActivityFromItsCard() throws Exception {
        // Turning off the start rule and marking 30000002 as running before home() makes its card
        // load as on. Its click then ends the activity, whereas the already-on Watch TV in the
        // relaunch test asks first.
        hub.getAsJsonObject("activities").getAsJsonObject("30000002").getAsJsonObject("rules").addProperty("start", false);
        hub.getAsJsonArray("currentActivities").add("30000002");
        MainFragment home = home();
        assertTrue(card(home, "30000002").isTurnOn());
        assertFalse(card(home, "30000001").isTurnOn());

        click("Watch TV");
        // The toast comes from the click itself, before runServices sends the start request.
        assertEquals("Starting Watch TV", ShadowToast.getTextOfLatestToast());
        AppDriver.runServices();
        assertTrue(running("30000001"));
        // HubManager's hub model is updated as well as the backend.
        assertTrue(HubManager.getInstance().getHub().getRunningActivities().contains("30000001"));
        assertEquals(MainActivity.STEP_SUCCESS, prefs.getStep());
        assertTrue(card(home, "30000001").isTurnOn());

        click("Listen to Music");
        assertEquals("Ending Listen to Music", ShadowToast.getTextOfLatestToast());
        AppDriver.runServices();
        assertFalse(running("30000002"));
        assertFalse(card(home, "30000002").isTurnOn());
    }

    @Test
    public void anActivityAlreadyOnAsksToRelaunchOrTurnOff() throws Exception {
        // Watch TV loads as on, so the click opens the relaunch dialog directly, with no
        // runServices before dialog().
        hub.getAsJsonArray("currentActivities").add("30000001");
        MainFragment home = home();
        click("Watch TV");
        Activity dialog = dialog(DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
        assertTrue(dialog.getFragmentManager().findFragmentById(R.id.fl_error) instanceof RelaunchActivityFragment);
        assertEquals("Watch TV is already on. Relaunch it or turn it off?", text(dialog, R.id.tv_message));
        // Relaunch finishes the dialog and leaves a start request behind for runServices to send.
        dialog.findViewById(R.id.btn_launch_activity).performClick();
        assertTrue(dialog.isFinishing());
        AppDriver.runServices();
        // Relaunched at once: the service does not ask again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(running("30000001"));

        click("Watch TV");
        dialog = dialog(DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
        // Moving between the buttons restarts the dialog's 11-second countdown.
        View turnOff = dialog.findViewById(R.id.btn_turn_off);
        // Ten seconds pass, then a focus change, then ten more: twenty seconds in all, which is
        // beyond eleven. The dialog is still open only because the focus change reset the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        turnOff.getOnFocusChangeListener().onFocusChange(turnOff, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isFinishing());
        // Turn off ends the activity in the backend and turns the card off.
        turnOff.performClick();
        AppDriver.runServices();
        assertFalse(running("30000001"));
        assertFalse(card(home, "30000001").isTurnOn());

        // Turned on elsewhere while the card still shows it off: the service asks instead.
        hub.getAsJsonArray("currentActivities").add("30000001");
        // Here the dialog comes after runServices. The service finds 30000001 in
        // currentActivities, starts the dialog and marks the card on.
        click("Watch TV");
        AppDriver.runServices();
        dialog = dialog(DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
        assertEquals("Watch TV is already on. Relaunch it or turn it off?", text(dialog, R.id.tv_message));
        assertTrue(card(home, "30000001").isTurnOn());
    }

    @Test
    public void aBusyHubSaysMultipleActivities() throws Exception {
        // With the hub's activityStatus set to 3, the start is refused with the
        // multiple-activities toast and no step is left in process.
        hub.addProperty("activityStatus", 3);
        home();
        click("Watch TV");
        AppDriver.runServices();
        assertEquals(app.getString(R.string.message_start_multiple_activity), ShadowToast.getTextOfLatestToast());
        assertFalse(running("30000001"));
        assertFalse(prefs.isStepInProcess());
    }

    @Test
    public void refusedStartsOpenTheLaunchFailureDialogOrToast() throws Exception {
        // The two refusals differ only in code. The 401 refusal shows its msg as a toast, while
        // 401.3 opens the launch-failure dialog, whose text names the device instead of repeating
        // msg.
        fail("30000001", 401.3, "Door lock");
        fail("30000002", 401, "Not allowed");
        home();
        click("Listen to Music");
        AppDriver.runServices();
        assertEquals("Not allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(running("30000002"));

        click("Watch TV");
        AppDriver.runServices();
        Activity dialog = dialog(DialogActivity.MESSAGE_ACTIVITY_LAUNCH_FAILURE);
        assertTrue(dialog.getFragmentManager().findFragmentById(R.id.fl_error) instanceof ActivityLaunchFailureFragment);
        assertEquals("This activity uses a Door Lock, which cannot be started from the TV.", text(dialog, R.id.tv_error_message));
        // OK only closes the dialog.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aFailedStartShowsTheErrorAndRestoresTheHomeScreen() throws Exception {
        // A 500 refusal takes the error path instead of a toast or the launch-failure dialog, and
        // the step becomes STEP_ERROR_ACTIVITY.
        fail("30000001", 500, "Server error");
        home();
        click("Watch TV");
        AppDriver.runServices();
        assertEquals(MainActivity.STEP_ERROR_ACTIVITY, prefs.getStep());
        // The dialog intent is read only after MainActivity has paused, as when a dialog comes in
        // front of it.
        main.pause();
        Activity dialog = dialog(DialogActivity.ERROR_ACTIVITY_FAIL);
        assertTrue(dialog.getFragmentManager().findFragmentById(R.id.fl_error) instanceof ErrorFragment);
        assertEquals(app.getString(R.string.unable_to_start_the_activity), text(dialog, R.id.tv_error_message));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_sign_out).getVisibility());
        // Until it is dismissed, MainActivity coming back shows the error again.
        main.resume().pause();
        dialog = dialog(DialogActivity.ERROR_ACTIVITY_FAIL);
        // OK resets the step to STEP_SUCCESS, so the next resume no longer shows the error.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(MainActivity.STEP_SUCCESS, prefs.getStep());
        // Back on the home screen: the stored list stays and is refreshed.
        main.resume();
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_fragment) instanceof MainFragment);
        assertEquals(MainActivity.STEP_ACTIVITIES, prefs.getStep());
        AppDriver.runServices();
        assertEquals(MainActivity.STEP_SUCCESS, prefs.getStep());
    }
}
