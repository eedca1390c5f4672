/*
 * Base for control panel fragments that show endpoint states and keep them current from local
 * broadcasts. While resumed it listens for the UPDATE_STATE action. Each broadcast's state goes to
 * the adapter under its id, and a state with the same id as the one shown replaces it and triggers
 * the subclass's updateUI. Subclasses must assign adapter before the fragment resumes, and set
 * type, endpoint and branding through the setters before onViewCreated reads them.
 */
package com.jalnovia.harmony.ui.fragment.controlpanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.ui.adapter.GroupsAlertAdapter;

public abstract class CommonControlPanelFragment extends Fragment {

    protected String type;

    protected OnUpdateDataListener listener;

    protected GroupsAlertAdapter adapter;

    protected EndPointState state;

    protected Endpoint endpoint;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                EndPointState state = (EndPointState) intent.getSerializableExtra("state");
                String id = intent.getStringExtra("id");
                boolean isUpdated = intent.getBooleanExtra("isUpdated", false);
                // Only states sent with isUpdated are flagged changed, which the blind panel's
                // focus handler reads to skip a fresh request.
                if (isUpdated && state != null) {
                    state.setChanged(true);
                }
                adapter.addState(id, state, isUpdated);
                // Matching ids keeps a broadcast about another endpoint from replacing the state
                // being shown.
                if (CommonControlPanelFragment.this.state != null && state != null && CommonControlPanelFragment.this.state.getId().equals(state.getId())) {
                    CommonControlPanelFragment.this.state = state;
                    updateUI();
                }
            }
        }
    };

    protected boolean branding;

    public abstract void updateUI();

    protected HarmonySharedPreferences mPrefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnUpdateDataListener, or this cast throws
        // ClassCastException.
        listener = (OnUpdateDataListener) activity;
        mPrefs = HarmonySharedPreferences.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so updates arrive only while the fragment is in
        // the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.jalnovia.harmony.UPDATE_STATE"));
    }

    /**
     * Every subclass layout needs a view with id iv_logo, shown only when branding was set
     * beforehand.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        (view.findViewById(R.id.iv_logo)).setVisibility((branding) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public void setBranding(boolean branding) {
        this.branding = branding;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEndpoint(Endpoint e) {
        endpoint = e;
    }
}
