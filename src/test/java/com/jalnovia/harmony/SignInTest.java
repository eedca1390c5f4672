/*
 * Exercises the sign-in form, reached from the first-start screen, against a local backend. signIn
 * fills the two fields and clicks sign in, returning the form's error text; signInThroughBackend
 * also runs the queued service work so the backend's answer reaches the form. The form's own
 * checks must fail before any service starts, and two extra accounts, one locked and one in an
 * error state, are added to the sample data to draw the backend's other refusals. The second test
 * opens the login help and follows its button into the in-app browser.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.BrowserFragment;
import com.jalnovia.harmony.ui.fragment.HelpLoginFragment;
import com.jalnovia.harmony.ui.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Job 2: the sign-in form, its checks, the backend's answers and the login help. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signIn() throws Exception {
        JsonObject data = JsonParser.parseString(AppDriver.sampleData()).getAsJsonObject();
        JsonObject accounts = data.getAsJsonObject("accounts");
        // Both extra accounts are signed in with their own password, so their refusals come from
        // the account state, not from the credentials.
        accounts.add("locked@example.com", JsonParser.parseString("{\"password\":\"p\",\"state\":\"locked\",\"hubs\":{}}"));
        accounts.add("broken@example.com", JsonParser.parseString("{\"password\":\"p\",\"state\":\"error\",\"hubs\":{}}"));
        BackendServer server = AppDriver.startBackend(data.toString());
        HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFirstStart();
        // The server is stopped in finally, so a failed assertion does not leave it running.
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(activity, R.id.btn_login);
            assertTrue(shown(activity) instanceof LoginFragment);

            // The form's own checks, in order; nothing reaches the service.
            assertEquals(activity.getString(R.string.login_empty_email), signIn(activity, "", ""));
            assertEquals(activity.getString(R.string.login_invalid_email), signIn(activity, "user@", "secret"));
            assertEquals(activity.getString(R.string.login_empty_password), signIn(activity, "user@example.com", ""));
            // peek returns null, so none of the three attempts queued a service call.
            assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());

            EditText password = activity.findViewById(R.id.login_password);
            // Two clicks: the first shows the password as plain text, the second hides it again.
            click(activity, R.id.show_password);
            assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            click(activity, R.id.show_password);
            assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

            // The backend's refusals come back to the form with their message.
            assertEquals(activity.getString(R.string.invalid_email_pwd), signInThroughBackend(activity, "user@example.com", "wrong"));
            assertEquals(activity.getString(R.string.locked_account_code_423), signInThroughBackend(activity, "locked@example.com", "p"));
            assertEquals(activity.getString(R.string.internal_server_error_500), signInThroughBackend(activity, "broken@example.com", "p"));
            // None of the three refusals stores a token.
            assertEquals(null, prefs.getAccessToken());

            // Good credentials: the token is stored and hub discovery follows.
            signIn(activity, "user@example.com", "secret");
            // Runs the sign-in and hub discovery work the click queued.
            AppDriver.runServices();
            assertFalse(prefs.getAccessToken().isEmpty());
            // The first stored hub is the sample account's hub.
            assertEquals("10001", DatabaseManager.getInstance(activity).getHubs().get(0).getId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void loginHelpOpensTheForgotPasswordPage() {
        // Cleared so the activity starts without values stored by another test.
        HarmonySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).clearPrefs();
        HarmonySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).setFirstStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_login);
        click(activity, R.id.btn_help);
        DialogFragment help = (DialogFragment) activity.getFragmentManager().findFragmentByTag(HelpLoginFragment.TAG);
        // This one button both closes the help dialog and opens the browser, as the next two
        // assertions check.
        help.getDialog().findViewById(R.id.btn_fb_gg_login).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag(HelpLoginFragment.TAG) == null);
        assertTrue(shown(activity) instanceof BrowserFragment);
        assertEquals("https://support.vendor.example/how-to-reset-your-password#AndroidTV",
                shadowOf((WebView) activity.findViewById(R.id.wv_browser)).getLastLoadedUrl());
    }

    private static String signInThroughBackend(MainActivity activity, String email, String password) throws Exception {
        signIn(activity, email, password);
        AppDriver.runServices();
        // A refusal must leave the login form showing, so its error view is still there to read.
        assertTrue(shown(activity) instanceof LoginFragment);
        return ((TextView) activity.findViewById(R.id.login_error)).getText().toString();
    }

    private static String signIn(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        click(activity, R.id.login_signin);
        TextView error = activity.findViewById(R.id.login_error);
        // Returns null when the current layout has no error view.
        return error == null ? null : error.getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs pending fragment transactions at once so the next lookup sees the screen the click
        // switched to.
        activity.getFragmentManager().executePendingTransactions();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_fragment);
    }
}
