/*
 * Walks the home screen's settings row through refresh, about, help and sign out against the
 * sample backend. Each step starts from MainFragment: after a step that pushes a screen,
 * popBackStackImmediate with MainFragment's name and flag 0 returns to it without removing it, so
 * the next click finds the settings row again. The help steps share finishHelpOnPage, which opens
 * the dialog, jumps to a page and sends the finish key. Sign out comes last; it empties the token,
 * the database and the aliases and leaves a single back-stack entry.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.adapter.AboutAdapter;
import com.jalnovia.harmony.ui.fragment.AboutFragment;
import com.jalnovia.harmony.ui.fragment.BrowserFragment;
import com.jalnovia.harmony.ui.fragment.ConnectingFragment;
import com.jalnovia.harmony.ui.fragment.HelpScreenFragmentDialog;
import com.jalnovia.harmony.ui.fragment.IntroScreenFragment;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.ui.fragment.SelectActivitiesFragment;
import com.jalnovia.harmony.ui.fragment.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h2400dp")
public class SettingsRowTest {

    @Test
    public void refreshHelpAboutAndSignOut() throws Exception {
        MainActivity activity = AppDriver.openHomeScreen(AppDriver.sampleData());
        FragmentManager fm = activity.getFragmentManager();
        DatabaseManager db = DatabaseManager.getInstance(activity);

        // Refresh fetches activities and devices again.
        db.clearDatabase();
        // The database was emptied just above, so the activity and endpoint counts checked below
        // can only come from a fresh fetch.
        AppDriver.click(activity, activity.getString(R.string.refresh_activities));
        // ConnectingFragment stays on screen until the queued service work runs; MainFragment
        // replaces it afterwards.
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof ConnectingFragment);
        AppDriver.runServices();
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof MainFragment);
        assertEquals(3, db.getActivities().size());
        assertEquals(6, db.getEndpoints().size());

        // About: version, hub account, learn more; the last opens the browser.
        AppDriver.click(activity, activity.getString(R.string.about));
        ListView about = ((AboutFragment) fm.findFragmentById(R.id.content_fragment)).getListView();
        // Expected values of rows 0 to 2: the app version, the signed-in account and the
        // learn-more address.
        String[] values = {"1.0.236", "user@example.com", "vendor.example/remote-tv"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], ((AboutAdapter.AboutItem) about.getItemAtPosition(i)).getValue());
        }
        Thread.sleep(600); // keys within 500 ms of opening are ignored
        about.setSelection(2);
        // Only ACTION_UP is sent; the about list acts on the key's release.
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof BrowserFragment);
        // Flag 0 pops everything above MainFragment while keeping MainFragment itself.
        fm.popBackStackImmediate(MainFragment.class.getName(), 0);

        // Help: the finish key on page 1 plays the demo, on page 3 closes, on page 2 selects activities.
        finishHelpOnPage(activity, 0);
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof VideoFragment);
        fm.popBackStackImmediate(MainFragment.class.getName(), 0);
        finishHelpOnPage(activity, 2);
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof MainFragment);
        finishHelpOnPage(activity, 1);
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof SelectActivitiesFragment);
        // Back from there opens help page 2 (the shadow's back finishes instead of popping).
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HelpScreenFragmentDialog.SELECT_TV_SHORTCUT, pager(activity).getCurrentItem());
        ((HelpScreenFragmentDialog) fm.findFragmentByTag(HelpScreenFragmentDialog.TAG)).dismiss();
        fm.popBackStackImmediate(MainFragment.class.getName(), 0);

        // Sign out clears the token, the database and the aliases, and shows the intro screen.
        ComponentName alias = new ComponentName(activity, "com.jalnovia.harmony.androidtv.WatchTv");
        // Enabled here so sign out has an enabled alias to turn off.
        ApplicationManager.getInstance(activity).enableShortcut("Watch TV", "30000001");
        AppDriver.click(activity, activity.getString(R.string.sign_out));
        assertNull(HarmonySharedPreferences.getInstance(activity).getAccessToken());
        assertTrue(db.getActivities().isEmpty());
        assertTrue(db.getEndpoints().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager().getComponentEnabledSetting(alias));
        assertTrue(fm.findFragmentById(R.id.content_fragment) instanceof IntroScreenFragment);
        // The back stack is cut down to a single entry.
        assertEquals(1, fm.getBackStackEntryCount());
    }

    /**
     * Each call opens a new help dialog, which must start on SELECT_DEVICE_CONTROL with three
     * pages; setCurrentItem without smooth scrolling moves to the page at once, so the key reaches
     * that page's finish action. Whatever that action is, the dialog must be gone afterwards.
     */
    private static void finishHelpOnPage(MainActivity activity, int page) {
        AppDriver.click(activity, activity.getString(R.string.help));
        assertEquals(HelpScreenFragmentDialog.SELECT_DEVICE_CONTROL, pager(activity).getCurrentItem());
        assertEquals(3, pager(activity).getAdapter().getCount());
        pager(activity).setCurrentItem(page, false);
        pager(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(HelpScreenFragmentDialog.TAG));
    }

    /**
     * Looked up again on each call because each help dialog builds its own pager.
     */
    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.getFragmentManager().findFragmentByTag(HelpScreenFragmentDialog.TAG)
                .getView().findViewById(R.id.vp_help_screen);
    }
}
