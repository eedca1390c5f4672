/*
 * Lists the stored hub activities whose names are in the predefined-name set and lets the user
 * switch each one on or off. A toggle flips the item's selected flag, then enables or disables a
 * shortcut through ApplicationManager and logs an analytics event when enabling. It then saves the
 * item through DatabaseManager and refreshes the list. A footer row follows the items and toggles
 * nothing; choosing it asks the hosting activity, which must implement
 * PredefinedActivitiesListener, to handle predefined activities. Touch clicks and Enter or centre
 * key presses both lead to changeSelection.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EventConstants;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.adapter.SelectActivitiesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectActivitiesFragment extends ListFragment implements View.OnKeyListener {

	public static final String TAG = SelectActivitiesFragment.class.getName();

    /**
     * Set in onAttach by a cast that throws if the activity lacks the interface, and never
     * cleared.
     */
    private PredefinedActivitiesListener listener;

    private SelectActivitiesAdapter adapter;

    public SelectActivitiesFragment() {
        // Required empty public constructor
    }

	public static SelectActivitiesFragment newInstance() {

		return new SelectActivitiesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.select_items_fragment, container, false);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (PredefinedActivitiesListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView listview = getListView();
        final Context context = listview.getContext();

        List<HarmonyActivity> harmonyActivities = DatabaseManager.getInstance(getActivity().getApplicationContext()).getActivities();
        Set<String> predefinedActivityNames = ApplicationManager.getInstance(getActivity().getApplicationContext()).getPredefinedActivityNames();

        ArrayList<HarmonyActivity> predefinedActivity = new ArrayList<HarmonyActivity>();
        // Compares every activity against every name; names in a set are distinct, so each
        // activity is added at most once.
        for (HarmonyActivity activity : harmonyActivities) {
            for (String name : predefinedActivityNames) {
                if (name.equals(activity.getName())) {
                    predefinedActivity.add(activity);
                }
            }
        }

        // Sorts by HarmonyActivity's natural ordering.
        Collections.sort(predefinedActivity);
        adapter = new SelectActivitiesAdapter(predefinedActivity);

        // Add footer view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(android.R.layout.simple_list_item_1, null, false);
        TextView footerText = (TextView) footerView.findViewById(android.R.id.text1);
        footerText.setText(R.string.selact_footer);
        // The footer sits at position adapter.getCount(), one past the last item, which is how
        // onListItemClick tells it apart.
        listview.addFooterView(footerView);

        // The footer is added before setListAdapter, which older platform versions require.
        setListAdapter(adapter);
        listview.setOnKeyListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // With three activities the items are positions 0 to 2 and the footer is position 3, equal
        // to getCount(), so only the footer reaches the listener.
        if (position == adapter.getCount()) {
            if (listener != null) {
                listener.onPredefinedActivities();
            }
        } else {
            changeSelection(position);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (ListView.class.isInstance(v)) {
            ListView listView = (ListView) v;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Acts only on key release, and the position is the row highlighted by key
                    // focus.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        int position = listView.getSelectedItemPosition();
                        // If Predefined Activities is not selected
                        if (position < adapter.getCount()) {
                            // For the footer at getCount() this branch is skipped and false is
                            // returned, so the list's own click handling reaches onListItemClick.
                            changeSelection(position);
                            // Consumed, or the list's own click on release toggles the row back.
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

	/**
	 * The position must point to an adapter item, not the footer. Steps run in order: flip the
	 * flag in memory, update the shortcut, save to the database, then notify the adapter so the
	 * row redraws with the new state.
	 */
	private void changeSelection(int position) {

		HarmonyActivity harmonyActivity = adapter.getItem(position);

        // Change isSelected property
		boolean isSelected = harmonyActivity.isSelected();
		harmonyActivity.setIsSelected(!isSelected);
        Context context = getActivity().getApplicationContext();

        ApplicationManager applicationManager = ApplicationManager.getInstance(context);
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);

        String harmonyActivityName = harmonyActivity.getName();
        String harmonyActivityId = harmonyActivity.getId();

        // If activity is enabled, we enable a shortcut for it
        if (harmonyActivity.isSelected()) {
            applicationManager.enableShortcut(harmonyActivityName, harmonyActivityId);

            // Track activities which was selected by the user
            Map<String, String> eventProperties = new HashMap<String, String>(2);
            eventProperties.put(EventConstants.KeysOfEvents.ACTIVITY_NAME, harmonyActivityName);
            eventProperties.put(EventConstants.KeysOfEvents.ACTIVITY_ID, harmonyActivityId);
            FlurryAgent.logEvent(EventConstants.Events.SELECT_ACTIVITIES_EVENT, eventProperties);
        } else {
            // Disabling needs only the name, and no event is logged.
            applicationManager.disableShortcut(harmonyActivityName);
        }

        // Save changes on DB
        databaseManager.saveActivity(harmonyActivity);

        // Update UI
		adapter.notifyDataSetChanged();
	}

    public interface PredefinedActivitiesListener {
        void onPredefinedActivities();
    }

}
