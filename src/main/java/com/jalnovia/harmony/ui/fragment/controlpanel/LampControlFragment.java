/*
 * Shows a lamp control panel. On the left is a focusable list of lamp endpoints. On the right are
 * an on/off switch, a brightness row and a color row for the focused lamp, or a scene grid while
 * the synthetic "Scenes" entry has focus. onViewCreated loads endpoints, scenes and cached states
 * from DatabaseManager, then picks the starting endpoint and state. It then wires the widgets and
 * finally calls updateUI, which needs those widgets. Focus changes in the list replace the
 * inherited endpoint and state fields. Edits to the switch or the rows change the LampState in
 * place and are reported through listener.onUpdateHub.
 */
package com.jalnovia.harmony.ui.fragment.controlpanel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.receivers.SonyActionMenuBroadcastReceiver;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.LampState;
import com.jalnovia.harmony.model.Scene;
import com.jalnovia.harmony.model.SceneState;
import com.jalnovia.harmony.ui.adapter.GroupsAlertAdapter;
import com.jalnovia.harmony.ui.adapter.ScenesAdapter;
import com.jalnovia.harmony.ui.widgets.ControlLinearLayout;
import com.jalnovia.harmony.ui.widgets.ToggleTwinButtonLayout;

import java.util.HashMap;
import java.util.List;

public class LampControlFragment extends CommonControlPanelFragment implements ToggleTwinButtonLayout.OnToggleSwitchListener, ControlLinearLayout.OnChangeCurrentValueListener {

    private static final String TAG = LampControlFragment.class.getSimpleName();

    /**
     * These widgets are looked up only when the list has at least one entry, so otherwise they
     * stay null.
     */
    private ControlLinearLayout cllBrightness;
    private ControlLinearLayout cllDeepLights;
    private ToggleTwinButtonLayout ttblSwitcher;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lamp_control_fragment, container, false);
    }

    /**
     * Scene grid, shown in place of the light container only while the Scenes entry is focused.
     */
    private VerticalGridView gridView;

    /**
     * Copies the current LampState into the three widgets and rebuilds D-pad focus along list,
     * switch, brightness, then color. The switch shows on only if the lamp is on and its
     * brightness is non-zero, so on with brightness 0 shows off. endpoint must be set before this
     * runs, because it is logged and queried unconditionally.
     */
    @Override
    public void updateUI() {
        Log.d(TAG, endpoint.toString());
        if(state != null && LampState.class.isInstance(state)) {
            cllBrightness.setCurrentBrightness(((LampState)state).getBrightness());
            cllDeepLights.setCurrentColor(((LampState)state).getColor());
            ttblSwitcher.setOn(((LampState) state).isOn() && ((LampState)state).getBrightness() != 0);
        }
        cllBrightness.setNextLeftFocusView(ttblSwitcher.getLastFocusedView());
        // The color row exists only for endpoints with XY or hue/saturation support. When it is
        // hidden, brightness loses its right-hand neighbour.
        if(endpoint.isSupportXY() || endpoint.isSupportHueSat()) {
            cllDeepLights.setVisibility(View.VISIBLE);
        }else {
            cllDeepLights.setVisibility(View.GONE);
        }

        if(cllDeepLights.getVisibility() == View.VISIBLE) {
            cllDeepLights.setNextLeftFocusView(cllBrightness.getLastFocusedView());
            cllBrightness.setNextRightFocusView(cllDeepLights.getLastFocusedView());
        }else{
            cllBrightness.setNextRightFocusView(null);
        }
        ttblSwitcher.setNextRightFocusView(cllBrightness.getLastFocusedView());
        adapter.setNextFocusedRight(ttblSwitcher.getLastFocusedView());
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        RecyclerView rvScenes = (RecyclerView) rootView.findViewById(R.id.rv_scenes);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new GroupsAlertAdapter();
        List<Endpoint> endpoints = DatabaseManager.getInstance(getActivity()).getEndpointsByType(type);
        // Move the all-lamps group to the top of the list
        for (  Endpoint endpoint :  endpoints  ) {
            if (  endpoint.getId().contains("all-lamps-group")){
                // Removing during the for-each avoids ConcurrentModificationException only because
                // the loop breaks at once. The list must be mutable.
                endpoints.remove(endpoint);
                endpoints.add(0,endpoint);
                break;
            }
        }
        List<Scene> scenes = DatabaseManager.getInstance(getActivity()).getScenesByType(type);
        // The synthetic "Scenes" entry goes in at index 0 after the group move, so it ends up
        // above the all-lamps group. The focus listener recognizes it by its id.
        if(scenes != null && !scenes.isEmpty()){
            Endpoint e = new Endpoint.Builder().setName("Scenes").setCategory("endpoints").setId("scenes").setPosition(0).setType("lamp").build();
            endpoints.add(0,e);
        }
        // With no endpoints and no scenes nothing below runs, so no widgets are wired and updateUI
        // is never called.
        if(endpoints.size() != 0) {
            HashMap<String, EndPointState> lampStates = DatabaseManager.getInstance(getActivity()).getMapLampStates();
            // A refresh is requested only for an endpoint chosen before this view was built. It
            // happens when that endpoint's cached state is missing or older than 60 * 1000 ms; for
            // example, a state last updated 90 s ago triggers one.
            if (endpoint != null && (lampStates.get(endpoint.getId()) == null || System.currentTimeMillis() - lampStates.get(endpoint.getId()).getLastUpdate() > 60 * 1000)) {
                EndpointStateService.startActionGetStateEndpoint(getActivity(), mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), endpoint.getId(), endpoint.getType(), 10);
            }
            // Without a preset endpoint the first row is used. That row is the synthetic Scenes
            // entry whenever any scenes exist.
            if(endpoint == null){
                endpoint = endpoints.get(0);
            }
            // If the map is empty or null, state keeps whatever value it already had.
            if(lampStates != null && !lampStates.isEmpty() && endpoint != null){
                state = lampStates.get(endpoint.getId());
            }
            adapter.setStates(lampStates);

            adapter.setEndpoints(endpoints);
            adapter.setLlm(llm);
            // Each focus event swaps in the row's state and endpoint. For the Scenes row, the
            // list's right focus is aimed at the first grid cell and the grid's left focus at the
            // list row. Any other row refreshes the light controls.
            adapter.setListener(new SonyActionMenuBroadcastReceiver.OnFocusChangedListener() {
                @Override
                public void onFocusChanged(EndPointState state, Endpoint endpoint, View lastFocusView) {
                    LampControlFragment.this.state = state;
                    LampControlFragment.this.endpoint = endpoint;
                    ttblSwitcher.setNextLeftFocusView(lastFocusView);

                    if("scenes".equals(endpoint.getId())){
                        gridView.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.ll_light_container).setVisibility(View.GONE);
                        adapter.setNextFocusedRight(gridView.getChildAt(0));
                        ((ScenesAdapter)gridView.getAdapter()).setNextLeftFocusView(lastFocusView);
                    }
                    else {
                        updateUI();
                        gridView.setVisibility(View.GONE);
                        rootView.findViewById(R.id.ll_light_container).setVisibility(View.VISIBLE);
                    }

                    if (listener != null) {
                        listener.onUpdateTimer();
                    }
                }
            });

            rvScenes.setLayoutManager(llm);
            rvScenes.setAdapter(adapter);
            rvScenes.setFocusable(false);
            // indexOf gives -1 if the chosen endpoint is not in this list.
            adapter.selectPosition(endpoints.indexOf(endpoint));

            cllBrightness = (ControlLinearLayout) rootView.findViewById(R.id.cll_brightness);
            ttblSwitcher = (ToggleTwinButtonLayout) rootView.findViewById(R.id.ttbl_switcher);
            cllDeepLights = (ControlLinearLayout) rootView.findViewById(R.id.cll_deep_lights);

            cllBrightness.setType(ControlLinearLayout.TYPE_BRIGHTNESS);
            cllBrightness.setListener(this);
            cllBrightness.setColors(getResources().getIntArray(R.array.brightness_colors));
            cllBrightness.setValues(getResources().getIntArray(R.array.brightness_values));

            cllDeepLights.setType(ControlLinearLayout.TYPE_COLOR);
            cllDeepLights.setListener(this);
            cllDeepLights.setColors(getResources().getIntArray(R.array.deep_lights_colors));
            cllDeepLights.setValues(getResources().getIntArray(R.array.deep_lights_colors));

            ttblSwitcher.setListener(this);
            gridView = (VerticalGridView) rootView.findViewById(R.id.gv_scenes);
            ScenesAdapter sceneAdapter = new ScenesAdapter(scenes);
            gridView.setAdapter(sceneAdapter);
            gridView.setFocusable(false);
            gridView.setNumColumns(3);

            // A null scene only re-aims the list's right focus at the first grid cell. A real
            // scene is toggled on the hub.
            sceneAdapter.setOnSceneSelected(new ScenesAdapter.OnSceneSelected() {
                @Override
                public void onSceneSelected(Scene scene) {
                    if(scene == null){
                        adapter.setNextFocusedRight(gridView.getChildAt(0));
                    }else {
                        updateHubScene(scene);
                    }
                    if (listener != null) {
                        listener.onUpdateTimer();
                    }
                }
            });

            updateUI();
        }

    }

    /**
     * The hub service is sent the inverse of the on flag read first, then the local SceneState is
     * flipped to match. For example, a scene that is on is sent false and then marked off locally.
     */
    private void updateHubScene(Scene scene){
        SceneState state = scene.getState();
        HarmonyService.startActionUpdateScene(Harmony.getInstance(), mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), scene.getId(), !state.isOn());
        state.setOn(!state.isOn());
        if(listener != null){
            listener.onUpdateTimer();
        }
    }

    @Override
    public void onToggleSwitchListener(boolean isOn, View currentFocusView, boolean isNeedUpdate) {
        if(null == state){
            // As in the brightness and color rows, a missing state is replaced by an empty
            // LampState, here of this endpoint, so the change can still be sent.
            state = new LampState.Builder().setId(endpoint.getId()).build();
        }
        if(LampState.class.isInstance(state)) {
            if(((LampState) state).isOn() != isOn){
                ((LampState) state).setOn(isOn);
                isNeedUpdate = true;
            }
            // Turning off forces brightness to 0. Turning on from 0 sets it to 26, because
            // updateUI shows the switch as on only with non-zero brightness.
            if(!isOn) {
                ((LampState) state).setBrightness(0);
            }else if(((LampState) state).getBrightness() == 0){
                ((LampState) state).setBrightness(26);
            }
            updateUI();
        }
        if(isNeedUpdate && listener != null){
            listener.onUpdateHub(state, endpoint);
        }
        adapter.setNextFocusedRight(currentFocusView);
    }

    @Override
    public void onChangeCurrentValueListener(int type, View v, boolean isNeedUpdate) {
        if(type == ControlLinearLayout.TYPE_BRIGHTNESS){
            if(null == state){
                state = new LampState.Builder().build();
            }
            if(LampState.class.isInstance(state)){
                int brightness = (int) v.getTag();
                // On follows brightness. For example, picking 0 turns the lamp off and picking 26
                // turns it on.
                if(((LampState) state).getBrightness() != brightness){
                    isNeedUpdate = true;
                    ((LampState) state).setBrightness(brightness);
                    ((LampState)state).setOn(((LampState) state).getBrightness() != 0);
                }
            }
            updateUI();
        }else if(type == ControlLinearLayout.TYPE_COLOR){
            if(null == state){
                state = new LampState.Builder().build();
            }
            if(LampState.class.isInstance(state)){
                int color = (int) v.getTag();
                if(color != ((LampState) state).getColor()){
                    isNeedUpdate = true;
                    ((LampState) state).setColor(color);
                }
            }
            // Color edits are also stored in the list adapter for this endpoint's row. Brightness
            // edits are not.
            adapter.addState(endpoint.getId(), state, true);
            updateUI();
        }
        if(isNeedUpdate && listener != null){
            listener.onUpdateHub(state, endpoint);
        }
    }
}
