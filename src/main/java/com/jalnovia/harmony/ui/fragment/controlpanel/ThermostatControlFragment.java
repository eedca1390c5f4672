/*
 * Shows a thermostat control panel: a focusable list of thermostat endpoints, plus a
 * ThermostatAlertHelper that shows and edits the focused thermostat's state inside this fragment's
 * view. onViewCreated asks for fresh state for uncached or stale thermostats, picks the starting
 * endpoint and state, and wires the list. Only after that does it build the helper. With no
 * thermostats nothing is set up and the helper stays null. Focus changes swap in the new endpoint
 * and state and pass that state to the helper. Edits made in the helper reach
 * listener.onUpdateHub.
 */
package com.jalnovia.harmony.ui.fragment.controlpanel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.receivers.SonyActionMenuBroadcastReceiver;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.ThermostatState;
import com.jalnovia.harmony.ui.adapter.GroupsAlertAdapter;
import com.jalnovia.harmony.utils.ThermostatAlertHelper;

import java.util.HashMap;
import java.util.List;

public class ThermostatControlFragment extends CommonControlPanelFragment {

   /**
    * Null until onViewCreated finds at least one thermostat. The focus listener checks for null,
    * but updateUI dereferences it directly, so updateUI must only run after setup.
    */
   private ThermostatAlertHelper thermostatAlertHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.thermostat_control_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvScenes =(RecyclerView) view.findViewById(R.id.rv_scenes);
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new GroupsAlertAdapter();
        List<Endpoint> endpoints = DatabaseManager.getInstance(view.getContext()).getEndpointsByType(type);
        if(endpoints.size() != 0) {
            HashMap<String, EndPointState> thermostatStates = DatabaseManager.getInstance(view.getContext()).getMapThermostatStates();
            // A state older than 60 * 1000 ms, for example one updated 90 s ago, counts as stale.
            // A stale preset endpoint is requested here with 10 and again in the loop with 0.
            if (endpoint != null && (thermostatStates.get(endpoint.getId()) == null || System.currentTimeMillis() - thermostatStates.get(endpoint.getId()).getLastUpdate() > 60 * 1000)) {
                EndpointStateService.startActionGetStateEndpoint(view.getContext(), mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), endpoint.getId(), endpoint.getType(), 10);
            }
            for (Endpoint endpoint : endpoints) {
                if (thermostatStates.get(endpoint.getId()) == null || (System.currentTimeMillis() - thermostatStates.get(endpoint.getId()).getLastUpdate() > 60 * 1000)) {
                    EndpointStateService.startActionGetStateEndpoint(view.getContext(), mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), endpoint.getId(), endpoint.getType(), 0);
                }
            }
            if (endpoint == null) {
                endpoint = endpoints.get(0);
            }
            // If the map lacks the chosen endpoint's id, state becomes null. If the map is empty,
            // state keeps its earlier value.
            if (thermostatStates != null && !thermostatStates.isEmpty() && endpoint != null) {
                state = thermostatStates.get(endpoint.getId());
            }
            adapter.setStates(thermostatStates);
            adapter.setEndpoints(endpoints);
            adapter.setLlm(llm);
            adapter.setListener(new SonyActionMenuBroadcastReceiver.OnFocusChangedListener() {
                @Override
                public void onFocusChanged(EndPointState state, Endpoint endpoint, View lastFocusView) {
                    ThermostatControlFragment.this.state = state;
                    ThermostatControlFragment.this.endpoint = endpoint;

                    if (listener != null) {
                        listener.onUpdateTimer();
                    }
                    if(thermostatAlertHelper != null) {
                        // The cast accepts null but throws ClassCastException for any state that
                        // is not a ThermostatState.
                        thermostatAlertHelper.setTs((ThermostatState) state);
                        thermostatAlertHelper.setNextFocusLeft(lastFocusView);
                    }
                }
            });
            rvScenes.setLayoutManager(llm);
            rvScenes.setAdapter(adapter);
            rvScenes.setFocusable(false);
            adapter.selectPosition((endpoints.indexOf(this.endpoint)));
            // The list's right focus always points at the next-mode control, whatever endpoint is
            // focused.
            adapter.setNextFocusedRight(view.findViewById(R.id.iv_next_mode));

            // The root view must be a ViewGroup. The helper starts with the possibly null state
            // chosen above.
            thermostatAlertHelper = new ThermostatAlertHelper((ViewGroup) view, (ThermostatState)state);
            thermostatAlertHelper.setListener(new ThermostatAlertHelper.OnUpdateStateListener() {
                @Override
                public void onUpdateStateListener(ThermostatState state) {
                    if(listener != null){
                        // endpoint here is the fragment's field, so the edit is reported against
                        // whichever endpoint is focused at that moment.
                        listener.onUpdateHub(state, endpoint);
                    }
                }
            });
        }

    }

    @Override
    public void updateUI() {
        // Passes the current state to the helper. The cast fails for a state that is not a
        // ThermostatState.
        thermostatAlertHelper.setTs((ThermostatState)state);
    }

}
