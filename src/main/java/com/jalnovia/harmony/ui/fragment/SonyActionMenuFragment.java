/*
 * Lets the user choose between the default and a customised action menu and edit its items in a
 * RecyclerView backed by ActionMenuAdapter. The adapter is filled from DatabaseManager with three
 * lists: activity items, all device-control items and the default device-control items. The radio
 * choice is stored in preferences and restored when the view is built. The hosting activity must
 * implement ActionMenuAdapter.OnOver10ItemsListener and is handed to the adapter. onUpdateDatabase
 * numbers the activity and device lists by position, saves them and sends an update broadcast; it
 * runs when the adapter asks and on every pause.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.ActionMenuModel;
import com.jalnovia.harmony.ui.adapter.ActionMenuAdapter;
import com.jalnovia.harmony.utils.Utils;

import java.util.List;

public class SonyActionMenuFragment extends Fragment implements View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener,
        ActionMenuAdapter.OnUpdateDatabaseListener {

    /**
     * onCheckedChanged stores these values in preferences; on restore, any stored value other than
     * 2 selects the default option.
     */
    public static final int TYPE_ACTION_MENU_DEFAULT = 1;
    public static final int TYPE_ACTION_MENU_CUSTOMIZED = 2;

    private RadioButton rbOption1;
    private RadioButton rbOption2;

    private RecyclerView rvItems;

    private ActionMenuAdapter adapter;
    private ActionMenuAdapter.OnOver10ItemsListener listener;

    private HarmonySharedPreferences mPrefs;

    public static SonyActionMenuFragment newInstance() {
        return new SonyActionMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = HarmonySharedPreferences.getInstance(activity);
        // The cast throws ClassCastException when the activity lacks the interface.
        listener = (ActionMenuAdapter.OnOver10ItemsListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sony_action_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rvItems = (RecyclerView) view.findViewById(R.id.rv_items);
        rvItems.setNestedScrollingEnabled(false);
        adapter = new ActionMenuAdapter(listener);
        adapter.setUpdateDatabaseListener(this);

        // Get List of Activities
        adapter.setHarmonyActivities(DatabaseManager.getInstance(getActivity()).getActionMenuItems("group_activity", null, null));
        // Get List All Devices
        adapter.setAllGroups(DatabaseManager.getInstance(getActivity()).getActionMenuItems("group_device_control", null, null));
        // Get List of Default Devices
        adapter.setDefaultDevices(DatabaseManager.getInstance(getActivity()).getActionMenuItems("group_device_control",
                "default", null));

        rvItems.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rvItems.setHasFixedSize(true);
        // Keeps up to 100 item views built off-screen instead of rebinding them as they scroll
        // back.
        rvItems.setItemViewCacheSize(100);

        adapter.setLlm(llm);
        // Starts in default mode; the RadioGroup check call below fires onCheckedChanged when it
        // picks a different button than the one already checked, which switches to customised when
        // the stored type is 2.
        adapter.setCustomized(false);
        rbOption1 = (RadioButton) view.findViewById(R.id.rb_option_1);
        rbOption2 = (RadioButton) view.findViewById(R.id.rb_option_2);
        rbOption1.setOnFocusChangeListener(this);
        rbOption2.setOnFocusChangeListener(this);
        ((RadioGroup) rbOption1.getParent()).setOnCheckedChangeListener(this);
        ((RadioGroup) rbOption1.getParent()).check(mPrefs.getTypeActionMenu() == TYPE_ACTION_MENU_CUSTOMIZED ? R.id.rb_option_2 : R.id.rb_option_1);

        // The layout manager is attached after being handed to the adapter and after the radio
        // state is set.
        rvItems.setLayoutManager(llm);
        rvItems.setOnFocusChangeListener(this);
        rvItems.setFocusable(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause writes the current order back, so edits are kept when the screen is left.
        onUpdateDatabase();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Moving focus onto an unchecked radio button checks it, which fires onCheckedChanged,
            // so key navigation alone changes the menu type.
            if (!((RadioButton)v).isChecked()) {
                ((RadioButton)v).setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Locks on the adapter's class object, which excludes only other code that synchronizes on
        // the same class.
        synchronized (ActionMenuAdapter.class) {
            if (checkedId == R.id.rb_option_1) {
                adapter.setIdRadioButton(R.id.rb_option_1);
                adapter.setCustomized(false);
                mPrefs.setTypeActionMenu(TYPE_ACTION_MENU_DEFAULT);
            } else if (checkedId == R.id.rb_option_2) {
                adapter.setIdRadioButton(R.id.rb_option_2);
                adapter.setCustomized(true);
                mPrefs.setTypeActionMenu(TYPE_ACTION_MENU_CUSTOMIZED);
            }
        }
    }

    @Override
    public void onUpdateDatabase() {

        List<ActionMenuModel> items = adapter.getHarmonyActivities();
        for (int i = 0; i < items.size(); i++) {
            ActionMenuModel item = items.get(i);
            // Order is 1-based, so the first item gets 1 and the third gets 3.
            item.setOrder(i + 1);
        }
        DatabaseManager.getInstance(getActivity()).saveActionMenuItems(items, "group_activity");

        items = adapter.getAllGroups();
        for (int i = 0; i < items.size(); i++) {
            ActionMenuModel item = items.get(i);
            item.setOrder(i + 1);
        }
        // Only the activity list and the all-device list are saved; the default-device list loaded
        // in onViewCreated is not written here.
        DatabaseManager.getInstance(getActivity()).saveActionMenuItems(items, "group_device_control");

        // Trigger Broadcast
        Utils.sendBroadcastUpdateCard(getActivity());
    }

}
