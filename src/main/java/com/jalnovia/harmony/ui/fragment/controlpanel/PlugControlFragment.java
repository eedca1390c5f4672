/*
 * Shows a plug control panel: a focusable list of plug endpoints with the all-plugs group moved to
 * the top, plus one on/off switch for the focused plug. onViewCreated asks EndpointStateService
 * for fresh state for each plug whose cached state is missing or over a minute old. It then picks
 * the starting endpoint and state and wires the list and switch. Focus changes replace the
 * inherited endpoint and state and refresh the switch. Toggling sets the PlugState's on flag and
 * reports it through listener.onUpdateHub.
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
import com.jalnovia.harmony.model.PlugState;
import com.jalnovia.harmony.ui.adapter.GroupsAlertAdapter;
import com.jalnovia.harmony.ui.widgets.ToggleTwinButtonLayout;

import java.util.HashMap;
import java.util.List;

public class PlugControlFragment extends CommonControlPanelFragment implements ToggleTwinButtonLayout.OnToggleSwitchListener {

    private ToggleTwinButtonLayout ttblSwitcher;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.plug_control_fragment, container, false);
    }

    @Override
    public void onViewCreated(View viewRoot, Bundle savedInstanceState) {
        super.onViewCreated(viewRoot, savedInstanceState);

        RecyclerView rvScenes =(RecyclerView) viewRoot.findViewById(R.id.rv_scenes);
        LinearLayoutManager llm = new LinearLayoutManager(viewRoot.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new GroupsAlertAdapter();
        List<Endpoint> endpoints = DatabaseManager.getInstance(viewRoot.getContext()).getEndpointsByType(type);

        for (  Endpoint endpoint :  endpoints  ) {
            if (  endpoint.getId().contains("all-plugs-group")   ){
                endpoints.remove(endpoint);
                endpoints.add(0,endpoint);
                break;
            }
        }


        HashMap<String, EndPointState> plugStates = DatabaseManager.getInstance(viewRoot.getContext()).getMapPlugStates();
        // A preset endpoint gets a request with 10 as the last argument. The loop below then
        // requests again, with 0, for every stale plug, so a stale preset endpoint is requested
        // twice. A state counts as stale after 60 * 1000 ms.
        if (endpoint != null && (plugStates.get(endpoint.getId()) == null ||  System.currentTimeMillis() - plugStates.get(endpoint.getId()).getLastUpdate() > 60*1000)) {
            EndpointStateService.startActionGetStateEndpoint(viewRoot.getContext(),  mPrefs.getAccessToken(), mPrefs.getSelectedHubId( ),  endpoint.getId(), endpoint.getType(), 10);
        }
        for(Endpoint endpoint : endpoints){
            if(plugStates.get(endpoint.getId()) == null || (System.currentTimeMillis() - plugStates.get(endpoint.getId()).getLastUpdate() > 60*1000)){
                EndpointStateService.startActionGetStateEndpoint(viewRoot.getContext(),  mPrefs.getAccessToken(), mPrefs.getSelectedHubId( ),  endpoint.getId(), endpoint.getType(),0);
            }
        }
        // With no plugs the endpoint stays null and the list is empty.
        if(endpoint == null && !endpoints.isEmpty()){
            endpoint = endpoints.get(0);
        }
        // When no plug states are cached, the chosen endpoint gets a default off state with status
        // 0, also attached to the endpoint. If the map is non-empty but lacks this id, state
        // becomes null.
        if(plugStates != null && !plugStates.isEmpty() && endpoint != null){
            state = plugStates.get(endpoint.getId());
        }else if(endpoint != null){
            state = new PlugState.Builder().setId(endpoint.getId()).setOn(false).setStatus(0).build();
            endpoint.setState(state);
        }
        adapter.setStates(plugStates);
        adapter.setEndpoints(endpoints);
        adapter.setLlm(llm);
        adapter.setListener(new SonyActionMenuBroadcastReceiver.OnFocusChangedListener() {
            @Override
            public void onFocusChanged(EndPointState state, Endpoint endpoint, View lastFocusView) {
                PlugControlFragment.this.state = state;
                PlugControlFragment.this.endpoint = endpoint;
                ttblSwitcher.setNextLeftFocusView(lastFocusView);
                updateUI();
                if(listener != null){
                    listener.onUpdateTimer();
                }
            }
        });
        rvScenes.setLayoutManager(llm);
        rvScenes.setAdapter(adapter);
        rvScenes.setFocusable(false);
        // With no plugs, endpoint is null and indexOf returns -1.
        adapter.selectPosition((endpoints.indexOf(endpoint)));

         // Assigned only after the focus listener that uses it is registered.
         ttblSwitcher =(ToggleTwinButtonLayout) viewRoot.findViewById(R.id.ttbl_switcher);
        ttblSwitcher.setTextOn("On");
        ttblSwitcher.setTextOff("Off");
        ttblSwitcher.setListener(this);
        updateUI();
    }

    @Override
    public void onToggleSwitchListener(boolean isOn, View currentFocusView,boolean isNeedUpdate) {

        // A null or non-plug state is left unchanged. The update is still forwarded when the
        // widget flagged it and an endpoint exists.
        if(PlugState.class.isInstance(state)){
            if(((PlugState) state).isOn() != isOn){
                isNeedUpdate = true;
            }
            ((PlugState) state).setOn(isOn);
            updateUI();
        }

        if(isNeedUpdate && listener != null && endpoint != null) {
            listener.onUpdateHub(state, endpoint);
        }
        adapter.setNextFocusedRight(currentFocusView);
    }

    @Override
    public void updateUI() {
        if(state != null && PlugState.class.isInstance(state)) {
            ttblSwitcher.setOn(((PlugState)state).isOn());
        }
        adapter.setNextFocusedRight(ttblSwitcher.getLastFocusedView());
    }
}
