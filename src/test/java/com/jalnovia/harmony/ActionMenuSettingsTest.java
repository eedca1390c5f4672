/*
 * Walks the action-menu settings screen with eleven activities, checking what it stores through
 * DatabaseManager and the preferences and what it tells the TV card. It covers the ten-item
 * warning, switching to the customised type, hiding an item, and reordering by focusing two order
 * handles. It also covers reopening with the stored type, rebinding a reused row, and the warning
 * returning under the default type. The helpers at the end read the group_activity rows fresh from
 * the database on each call, so every assertion sees saved state rather than what the screen
 * shows.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.ActionMenuModel;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.Alert10ActivitiesFragmentDialog;
import com.jalnovia.harmony.ui.fragment.SonyActionMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h2400dp")
public class ActionMenuSettingsTest {

    @Test
    public void actionMenuStoresTypeOrderAndVisibilityTellsTheCardAndWarnsOnTheEleventhItem() throws Exception {
        // Eleven activities: the first caching shows ten of them.
        JsonObject data = JsonParser.parseString(AppDriver.sampleData()).getAsJsonObject();
        JsonObject activities = data.getAsJsonObject("accounts").getAsJsonObject("user@example.com")
                .getAsJsonObject("hubs").getAsJsonObject("10001").getAsJsonObject("activities");
        // Adds activities 4 to 11, with ids 30000004 to 30000011, to the three sample activities,
        // giving eleven in all.
        for (int i = 4; i <= 11; i++) {
            activities.add(String.valueOf(30000000 + i), JsonParser.parseString(
                    "{\"name\": \"Activity " + i + "\", \"image\": \"\", \"type\": 1, \"isAV\": true, \"rules\": {\"start\": true, \"end\": true}}"));
        }
        MainActivity activity = AppDriver.openHomeScreen(data.toString());
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.click(activity, activity.getString(R.string.action_menu));
        View view = ((SonyActionMenuFragment) activity.getFragmentManager().findFragmentById(R.id.content_fragment)).getView();
        RadioButton customised = (RadioButton) view.findViewById(R.id.rb_option_2);
        // On first open the default type is the checked one, and the Devices heading is shown.
        assertTrue(((RadioButton) view.findViewById(R.id.rb_option_1)).isChecked());
        assertNotNull(AppDriver.find(view, "Devices"));

        // The eleventh is warned of and stays hidden.
        CheckBox eleventh = (CheckBox) AppDriver.find(view, "Activity 11");
        // Activity 11 starts unticked because the first caching showed only ten activities.
        assertFalse(eleventh.isChecked());
        eleventh.performClick();
        // Idles the main looper so the dialog's fragment transaction commits before it is looked
        // up by TAG.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(Alert10ActivitiesFragmentDialog.TAG));
        assertFalse(eleventh.isChecked());
        // Both the check box and the stored row stay hidden after the warning.
        assertFalse(item("Activity 11").isVisible());

        // Customised: stored, and its groups shown.
        customised.performClick();
        // Runs 100 ms of looper time, so delayed work from the radio click finishes before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SonyActionMenuFragment.TYPE_ACTION_MENU_CUSTOMIZED, HarmonySharedPreferences.getInstance(app).getTypeActionMenu());
        assertNotNull(AppDriver.find(view, "Groups & Devices"));

        // Hiding an item stores it and tells the card.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        ((CheckBox) AppDriver.find(view, "Watch TV")).performClick();
        assertFalse(item("Watch TV").isVisible());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD", sent.get(sent.size() - 1).getAction());
        // Hiding the item sends at least one new broadcast, and the last one is UPDATE_CARD.
        assertTrue(sent.size() > broadcasts);

        // Picking the first row's handle and dropping it on the second swaps their stored order.
        String first = menu().get(0).getName();
        String second = menu().get(1).getName();
        orderHandle(view, first).requestFocus();
        orderHandle(view, second).requestFocus();
        assertEquals(second, menu().get(0).getName());
        assertEquals(first, menu().get(1).getName());

        // Opened again, the stored type is the checked one.
        activity.getFragmentManager().popBackStackImmediate();
        AppDriver.click(activity, activity.getString(R.string.action_menu));
        view = activity.getFragmentManager().findFragmentById(R.id.content_fragment).getView();
        assertTrue(((RadioButton) view.findViewById(R.id.rb_option_2)).isChecked());
        assertNotNull(AppDriver.find(view, "Groups & Devices"));

        // A row holder that showed a ticked activity, bound again for a hidden group, leaves the activity ticked.
        RecyclerView list = view.findViewById(R.id.rv_items);
        // blind is the adapter position of the Window blind row. Binding the Activity 4 holder
        // there mimics RecyclerView reusing a row.
        int blind = list.findContainingViewHolder(AppDriver.find(view, "Window blind")).getAdapterPosition();
        list.getAdapter().bindViewHolder(list.findContainingViewHolder(AppDriver.find(view, "Activity 4")), blind);
        assertTrue(item("Activity 4").isVisible());

        // Nine activities and a group ticked, then the default menu opened again: a tenth activity is warned of.
        ((CheckBox) AppDriver.find(view, "Desk lamp")).performClick();
        ((RadioButton) view.findViewById(R.id.rb_option_1)).performClick();
        activity.getFragmentManager().popBackStackImmediate();
        AppDriver.click(activity, activity.getString(R.string.action_menu));
        view = activity.getFragmentManager().findFragmentById(R.id.content_fragment).getView();
        ((CheckBox) AppDriver.find(view, "Watch TV")).performClick();
        // Watch TV was hidden earlier; ticking it under the default type is refused with the
        // warning, so it stays hidden.
        assertFalse(item("Watch TV").isVisible());
    }

    private static View orderHandle(View view, String name) {
        // The handle is looked up in the parent of the view that shows the name, so that view and
        // iv_order must share a parent.
        return ((View) AppDriver.find(view, name).getParent()).findViewById(R.id.iv_order);
    }

    private static List<ActionMenuModel> menu() {
        // Reads the group_activity rows from the database on every call, with no further filter.
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getActionMenuItems("group_activity", null, null);
    }

    /**
     * Returns the first stored activity with exactly this name, or null when none matches; a
     * following isVisible() call then throws.
     */
    private static ActionMenuModel item(String name) {
        for (ActionMenuModel model : menu()) {
            if (model.getName().equals(name)) {
                return model;
            }
        }
        return null;
    }
}
