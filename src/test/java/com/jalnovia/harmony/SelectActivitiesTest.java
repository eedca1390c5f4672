/*
 * Drives the home screen's content bar into the list of selectable activities and checks that
 * toggling a row keeps four stores in step: the row's check mark, the launcher alias component,
 * the database selection flag and the shared preference holding the activity id. The key path and
 * the click path are both used on the same row, so a path that toggled twice would leave the row
 * unchanged and fail. The list's last row is a footer that opens the help dialog on the page about
 * activity names.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.HelpScreenFragmentDialog;
import com.jalnovia.harmony.ui.fragment.SelectActivitiesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h2400dp")
public class SelectActivitiesTest {

    @Test
    public void contentBarTogglesThePredefinedActivitiesShortcutsAndItsFooterOpensHelpPage3() throws Exception {
        MainActivity activity = AppDriver.openHomeScreen(AppDriver.sampleData());
        AppDriver.click(activity, activity.getString(R.string.content_bar));
        // The content fragment is swapped in by the click, so it can only be looked up after it.
        ListView list = ((SelectActivitiesFragment) activity.getFragmentManager().findFragmentById(R.id.content_fragment)).getListView();
        // "Play a Game" is no predefined name; the footer follows the two that are, sorted.
        assertEquals(3, list.getCount());
        assertEquals("Listen to Music", ((HarmonyActivity) list.getItemAtPosition(0)).getName());
        assertEquals("Watch TV", ((HarmonyActivity) list.getItemAtPosition(1)).getName());

        // The remote's centre key turns the row on, a click turns it off: each toggles once.
        list.requestFocus();
        // The centre key turns on row 1, Watch TV; the click on the same row right after must turn
        // it off again, so each path toggles exactly once.
        pressCentreOn(list, 1);
        assertWatchTv(list, true);
        list.performItemClick(null, 1, 1);
        assertWatchTv(list, false);
        // Activity 30000002 is still unselected after both toggles, so only the toggled row's flag
        // moved.
        assertFalse(DatabaseManager.getInstance(activity).getActivityById("30000002").isSelected());

        assertNull(activity.getFragmentManager().findFragmentByTag(HelpScreenFragmentDialog.TAG));
        // Position 2 is the footer, placed after the two sorted rows.
        pressCentreOn(list, 2);
        HelpScreenFragmentDialog help = (HelpScreenFragmentDialog) activity.getFragmentManager().findFragmentByTag(HelpScreenFragmentDialog.TAG);
        assertEquals(HelpScreenFragmentDialog.SELECT_ACTIVITY_NAMES,
                ((ViewPager) help.getView().findViewById(R.id.vp_help_screen)).getCurrentItem());
        assertTrue(help.getDialog().isShowing());
    }

    /**
     * The selection is applied through the main looper, so 100 ms of idle time lets it settle
     * before the centre key's down and up events reach the list; the final idle runs whatever the
     * key posted.
     */
    private static void pressCentreOn(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertWatchTv(ListView list, boolean on) {
        ComponentName alias = new ComponentName(list.getContext(), "com.jalnovia.harmony.androidtv.WatchTv");
        // getView with no recycled view builds the row from the adapter's current state, so its
        // check mark reflects the toggle rather than a stale on-screen view.
        assertEquals(on, ((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
        assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                list.getContext().getPackageManager().getComponentEnabledSetting(alias));
        assertEquals(on, DatabaseManager.getInstance(list.getContext()).getActivityById("30000001").isSelected());
        // The preference is keyed by the lower-case name and reads null once the row is turned
        // off.
        assertEquals(on ? "30000001" : null, HarmonySharedPreferences.getInstance(list.getContext()).getHarmonyActivityId("watch tv"));
    }
}
