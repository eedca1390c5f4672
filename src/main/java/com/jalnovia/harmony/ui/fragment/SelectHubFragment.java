/*
 * Shows discovered hubs in a sorted list and reports the chosen hub to the hosting activity, which
 * must implement OnHubSelectedListener. While the fragment is resumed, a 30-second timer asks
 * HarmonyService to refresh the hub list and then restarts itself. Each new list passed to
 * setDiscoveredHubs restarts the countdown, is sorted and refreshes the adapter. A hub is chosen
 * by releasing Enter or the centre key on the list. setDiscoveredHubs must be given a non-null
 * list before onActivityCreated, which sorts it and builds the adapter.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.Hub;
import com.jalnovia.harmony.ui.adapter.SelectHubAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SelectHubFragment extends ListFragment implements View.OnKeyListener {

	public static final String TAG = SelectHubFragment.class.getName();

    /**
     * Sorted in place each time it is set and again when the adapter is built.
     */
    private ArrayList<Hub> mDiscoveredHubs;
    private OnHubSelectedListener mListener;
    private SelectHubAdapter mAdapter;

    private CountDownTimer timer;

    public SelectHubFragment() {
        // Required empty public constructor
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.select_items_fragment, container, false);

		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		tvTitle.setText(getString(R.string.selhub_title));
		TextView tvInstr = (TextView) view.findViewById(R.id.instruction);
		tvInstr.setText(getString(R.string.selhub_instr));

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        // A new timer is made on every resume, and onPause cancels the one made on the last
        // resume.
        timer = new CountDownTimer(30000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                // This check ends the refresh loop once the fragment is hidden or paused;
                // otherwise it sends an update request and restarts, so requests go out every
                // 30000 ms.
                if (isVisible() && isResumed()) {
                    HarmonyService.startActionUpdateHubs(Harmony.getInstance(), HarmonySharedPreferences
                            .getInstance(Harmony.getInstance()).getAccessToken());
                    timer.start();
                }
            }
        };
        timer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Restarting the timer means a refresh request goes out only after 30 seconds pass with no new
     * list. Before onActivityCreated the adapter is null, so the list is only stored.
     */
    public void setDiscoveredHubs(ArrayList<Hub> discoveredHubs) {
        mDiscoveredHubs = discoveredHubs;
        if (timer != null) {
            timer.cancel();
            timer.start();
        }

        // Sorts in place by Hub's natural ordering, so the caller's list is reordered too.
        Collections.sort(mDiscoveredHubs);
        if (mAdapter != null) {
            mAdapter.setDiscoveredHubs(mDiscoveredHubs);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Needs a list from setDiscoveredHubs by this point, because Collections.sort on null
        // throws NullPointerException.
        Collections.sort(mDiscoveredHubs);
        mAdapter = new SelectHubAdapter(mDiscoveredHubs);

        setListAdapter(mAdapter);
        getListView().setOnKeyListener(this);
    }

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
            mListener = (OnHubSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHubSelectedListener");
        }
	}

	@Override
	public void onDetach() {

		super.onDetach();
		mListener = null;
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (ListView.class.isInstance(v)) {
            ListView listView = (ListView) v;

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Reports on key release, using the row highlighted by key focus, and returns
                    // false so the key is not consumed.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (mListener != null) {
                            int position = listView.getSelectedItemPosition();
                            Hub selectedHub = mAdapter.getItem(position);
                            mListener.onHubSelected(selectedHub);
                        }
                    }
                    break;
            }
        }
        return false;
    }

	/**
	 * This interface must be implemented by activities that contain this fragment to
	 * allow an interaction in this fragment to be communicated to the activity and
	 * potentially other fragments contained in that activity.
	 */
	public interface OnHubSelectedListener {

		void onHubSelected(Hub hub);
	}

}
