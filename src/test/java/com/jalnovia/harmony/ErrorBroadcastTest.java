/*
 * Robolectric tests of the app's ERROR broadcast. Each test sends an Intent with error_type and
 * only_ok extras and idles the main looper so the receiver runs. It then builds the DialogActivity
 * that was started and checks its fragment, message and buttons. The @Before method signs in
 * against the test backend and sets the success step, so every test starts signed in;
 * nothingWhileSignedOut signs out again to show the broadcast is then ignored. The last two tests
 * follow the dialog's choices back into MainActivity and the hub discovery it runs.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.ui.DialogActivity;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.ErrorFragment;
import com.jalnovia.harmony.ui.fragment.LoginFragment;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.ui.fragment.TransparentErrorFragment;
import com.jalnovia.harmony.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the ERROR broadcast opens DialogActivity, whose choices lead back to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ErrorBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences instance the app reads, so steps set or checked here are the ones
     * MainActivity and the dialog see.
     */
    private final HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(app);

    @Before
    public void signIn() throws Exception {
        Utils.signOut(app, false);
        AppDriver.startBackend(AppDriver.sampleData());
        HarmonyService.startActionVerifyCredentials(app, "user@example.com", "secret");
        AppDriver.runServices();
        // Marks the flow finished; the hub-offline tests later check that the dialog's choices
        // move this step to STEP_LOGIN or STEP_HUBS.
        prefs.setStep(MainActivity.STEP_SUCCESS);
    }

    /** Sends the ERROR broadcast as the services do and returns the dialog it opens, or null. */
    private Activity error(int type, boolean onlyOk) {
        Intent error = new Intent("com.jalnovia.harmony.ERROR").putExtra("error_type", type).putExtra("only_ok", onlyOk);
        app.sendBroadcast(error);
        // The broadcast is delivered on the main looper, so idling it lets the receiver run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest unread started-activity intent, which here is the one this broadcast
        // caused.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The dialog must receive the same error type it was sent.
        assertEquals(type, intent.getIntExtra("error_type", 0));
        // setup() runs create, start and resume, so the dialog's fragment and views exist for
        // assertShows.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    private static void assertShows(Activity dialog, Class<? extends Fragment> cls, String message, int signOut) {
        // The error content sits in the fl_error container, and its fragment class tells the
        // opaque ErrorFragment from TransparentErrorFragment.
        Fragment fragment = dialog.getFragmentManager().findFragmentById(R.id.fl_error);
        assertEquals(cls, fragment.getClass());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_error_message)).getText().toString());
        // A signOut of 0 skips the check of the sign-out button's visibility.
        if (signOut != 0) {
            assertEquals(signOut, dialog.findViewById(R.id.btn_sign_out).getVisibility());
        }
    }

    @Test
    public void eachErrorTypeOpensItsMessage() {
        assertShows(error(1, false), ErrorFragment.class, app.getString(R.string.unable_to_start_the_activity), View.GONE);
        assertShows(error(2, false), ErrorFragment.class, app.getString(R.string.your_harmony_hub_is_offline), View.VISIBLE);
        // With only_ok true, the same hub-offline message hides the sign-out button.
        assertShows(error(2, true), ErrorFragment.class, app.getString(R.string.your_harmony_hub_is_offline), View.GONE);
        assertShows(error(4, false), ErrorFragment.class, app.getString(R.string.error_generic), View.VISIBLE);
        assertShows(error(6, false), TransparentErrorFragment.class, app.getString(R.string.message_internet_connection), 0);
        // Type 7's text is compared as a literal, not as a string resource.
        assertShows(error(7, false), TransparentErrorFragment.class, "Unable to change the status of device.", 0);
        Activity transparent = error(6, false);
        transparent.findViewById(R.id.btn_ok).performClick();
        assertTrue(transparent.isFinishing());

        // Type 5 opens no dialog; its message arrives only as a toast.
        assertNull(error(5, false));
        assertEquals(app.getString(R.string.message_start_multiple_activity), ShadowToast.getTextOfLatestToast());
        // Without a type the dialog only toasts and closes.
        Activity unknown = error(-1, false);
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }

    /** Without a network the refresh ends with the connection error; back online, the next start refreshes again. */
    @Test
    public void noConnectionEndsTheRefresh() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before being cleared so it can be restored for the second
        // launch.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.runServices();
        // Error type 6 is the connection error, the same type shown above with
        // message_internet_connection.
        assertEquals(6, shadowOf(app).getNextStartedActivity().getIntExtra("error_type", 0));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the network back, the new MainActivity starts HarmonyService for the refresh.
        assertEquals(HarmonyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void nothingWhileSignedOut() {
        Utils.signOut(app, false);
        // Clears earlier toasts, so a null latest toast proves that neither broadcast produced
        // one.
        ShadowToast.reset();
        assertNull(error(2, false));
        assertNull(error(5, false));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void hubOfflineSignOutLeadsToLogin() {
        Activity dialog = error(2, false);
        dialog.findViewById(R.id.btn_sign_out).performClick();
        assertTrue(dialog.isFinishing());
        // Signing out from the dialog clears the stored access token.
        assertEquals(null, prefs.getAccessToken());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_sign_out", false));
        // The is_sign_out extra makes MainActivity open on the login form and set STEP_LOGIN.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_fragment) instanceof LoginFragment);
        assertEquals(MainActivity.STEP_LOGIN, prefs.getStep());
    }

    @Test
    public void hubOfflineOkOrBackLeadsBackToHubDiscovery() throws Exception {
        Activity dialog = error(2, false);
        // Back and OK must both close the dialog and set STEP_HUBS.
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        assertEquals(MainActivity.STEP_HUBS, prefs.getStep());
        // Restores the success step so the OK path is checked from the same state as the back
        // path.
        prefs.setStep(MainActivity.STEP_SUCCESS);
        dialog = error(2, false);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());
        // OK starts no activity itself; only the step change sends the next MainActivity to hub
        // discovery.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.STEP_HUBS, prefs.getStep());
        // MainActivity, shown again, discovers the hubs and takes the only one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.runServices();
        // The sample data has a single hub, 10001, which is taken without a choice.
        assertEquals("10001", HubManager.getInstance().getHub().getId());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_fragment) instanceof MainFragment);
        assertEquals(MainActivity.STEP_SUCCESS, prefs.getStep());
    }
}
