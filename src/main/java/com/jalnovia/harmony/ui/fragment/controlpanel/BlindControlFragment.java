/*
 * Control panel for window coverings, with a list of endpoints of the given type beside either an
 * open/close toggle and position control or a three-column grid of scenes. onViewCreated loads
 * endpoints, scenes and cached covering states from DatabaseManager, then picks the current
 * endpoint and state. It also wires the list adapter, the toggle, the position control and the
 * scene grid. Focusing a list row swaps the current endpoint and state, requests fresh state when
 * needed, and shows either the scene grid or the blind controls. Toggle and position changes write
 * into the shared CoveringState, redraw through updateUI and report it with listener.onUpdateHub.
 */
package com.jalnovia.harmony.ui.fragment.controlpanel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.receivers.SonyActionMenuBroadcastReceiver;
import com.jalnovia.harmony.model.CoveringState;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.Scene;
import com.jalnovia.harmony.model.SceneState;
import com.jalnovia.harmony.ui.adapter.GroupsAlertAdapter;
import com.jalnovia.harmony.ui.adapter.ScenesAdapter;
import com.jalnovia.harmony.ui.widgets.ControlLinearLayout;
import com.jalnovia.harmony.ui.widgets.ToggleTwinButtonLayout;

import java.util.HashMap;
import java.util.List;

public class BlindControlFragment extends CommonControlPanelFragment implements ControlLinearLayout.OnChangeCurrentValueListener, ToggleTwinButtonLayout.OnToggleSwitchListener {


    private ToggleTwinButtonLayout ttblSwitcher;

    private ControlLinearLayout cllBrightness;

    private VerticalGridView gridView;

    @Override
    public void updateUI() {
        // The state field comes from the base class and can hold any EndPointState, so only a
        // CoveringState is drawn into the controls.
        if (state != null && CoveringState.class.isInstance(state)) {
            cllBrightness.setCurrentBrightness(((CoveringState) state).getPosition());
            ttblSwitcher.setOn(((CoveringState) state).isOpen());
        }
        // Focus links are refreshed on every redraw so left and right moves land on the view that
        // last had focus in each group.
        cllBrightness.setNextLeftFocusView(ttblSwitcher.getLastFocusedView());
        ttblSwitcher.setNextRightFocusView(cllBrightness.getLastFocusedView());
        adapter.setNextFocusedRight(ttblSwitcher.getLastFocusedView());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blind_control_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View viewRoot, Bundle savedInstanceState) {
        super.onViewCreated(viewRoot, savedInstanceState);
        RecyclerView rvEndpoints = (RecyclerView) viewRoot.findViewById(R.id.rv_scenes);
        LinearLayoutManager llm = new LinearLayoutManager(viewRoot.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new GroupsAlertAdapter();
        List<Endpoint> endpoints = DatabaseManager.getInstance(viewRoot.getContext()).getEndpointsByType(type);
        // With no endpoints nothing below is wired: neither the controls, the grid nor the first
        // updateUI.
        if (endpoints.size() != 0) {
            List<Scene> scenes = DatabaseManager.getInstance(viewRoot.getContext()).getScenesByType(type);
            if (scenes != null && !scenes.isEmpty()) {
                // Scenes are shown as a pseudo-endpoint at the top of the list
                Endpoint sceneEndpoint = new Endpoint.Builder()
                        .setName("Scenes")
                        .setCategory("endpoints")
                        .setId("scenes")
                        .setPosition(0)
                        .setType("covering")
                        .build();
                // Index 0 puts the scenes row first in the same list object that DatabaseManager
                // returned.
                endpoints.add(0, sceneEndpoint);
            }
            HashMap<String, EndPointState> coveringStates = DatabaseManager.getInstance(viewRoot.getContext()).getMapCoveringStates();
            // A refresh is requested when the preselected endpoint has no cached state or one
            // older than 60000 ms. For example, a state updated 61 s ago triggers a request and
            // one from 59 s ago does not.
            if (endpoint != null && (coveringStates.get(endpoint.getId()) == null || (System.currentTimeMillis() - (coveringStates.get(endpoint.getId())).getLastUpdate() > 60000L))) {
                EndpointStateService.startActionGetStateEndpoint(viewRoot.getContext(), mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), endpoint.getId(), endpoint.getType(), 10);
            }
            if (endpoint == null) {
                // Without a preselected endpoint the first row is chosen, which is the scenes row
                // whenever scenes exist.
                endpoint = endpoints.get(0);
            }
            if (coveringStates != null && !coveringStates.isEmpty() && endpoint != null) {
                state = coveringStates.get(endpoint.getId());
            }
            adapter.setStates(coveringStates);
            adapter.setEndpoints(endpoints);
            adapter.setLlm(llm);
            adapter.setListener(new SonyActionMenuBroadcastReceiver.OnFocusChangedListener() {
                @Override
                public void onFocusChanged(EndPointState state, Endpoint e, View view) {
                    // The focused row becomes the current endpoint and state, which the toggle,
                    // the position control and the base class receiver then use.
                    BlindControlFragment.this.state = state;
                    BlindControlFragment.this.endpoint = e;
                    // States flagged changed by a broadcast are not fetched again. Any other state
                    // triggers a request that passes 0 as its last argument, where the start of
                    // onViewCreated passes 10.
                    if (!state.isChanged()) {
                        EndpointStateService.startActionGetStateEndpoint(viewRoot.getContext(), mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), e.getId(), e.getType(), 0);
                    }
                    ttblSwitcher.setNextLeftFocusView(view);
                    // The pseudo-endpoint is recognised by its id "scenes", so a real blind named
                    // "Scenes" keeps its controls.
                    if ("scenes".equals(e.getId())) {
                        gridView.setVisibility(View.VISIBLE);
                        viewRoot.findViewById(R.id.ll_blind_container).setVisibility(View.GONE);
                        // The first cell of the scene grid becomes the right-hand focus target for
                        // the list.
                        adapter.setNextFocusedRight(gridView.getChildAt(0));
                        ((ScenesAdapter) gridView.getAdapter()).setNextLeftFocusView(view);
                    } else {
                        updateUI();
                        gridView.setVisibility(View.GONE);
                        viewRoot.findViewById(R.id.ll_blind_container).setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onUpdateTimer();
                    }
                }
            });
            rvEndpoints.setLayoutManager(llm);
            rvEndpoints.setAdapter(adapter);
            rvEndpoints.setFocusable(false);
            // indexOf finds the chosen endpoint's row after the scenes row was inserted, so the
            // highlight lands on the right position.
            adapter.selectPosition(endpoints.indexOf(endpoint));
            cllBrightness = (ControlLinearLayout) viewRoot.findViewById(R.id.cll_level);
            ttblSwitcher = (ToggleTwinButtonLayout) viewRoot.findViewById(R.id.ttbl_switcher);
            ttblSwitcher.setTextOn("Open");
            ttblSwitcher.setTextOff("Close");
            cllBrightness.setType(ControlLinearLayout.TYPE_BLINDS);
            cllBrightness.setListener(this);
            cllBrightness.setColors(getResources().getIntArray(R.array.brightness_colors));
            cllBrightness.setValues(getResources().getIntArray(R.array.brightness_values));
            ttblSwitcher.setListener(this);
            gridView = (VerticalGridView) viewRoot.findViewById(R.id.gv_scenes);
            ScenesAdapter sceneAdapter = new ScenesAdapter(scenes);
            gridView.setAdapter(sceneAdapter);
            gridView.setFocusable(false);
            // Three columns per row; the grid itself is not focusable, so focus goes to its cells.
            gridView.setNumColumns(3);
            sceneAdapter.setOnSceneSelected(new ScenesAdapter.OnSceneSelected() {
                @Override
                public void onSceneSelected(Scene scene) {
                    // A null scene only points the list's right focus at the first grid cell,
                    // while a real scene is toggled on the hub.
                    if (scene == null) {
                        adapter.setNextFocusedRight(gridView.getChildAt(0));
                    } else {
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

    @Override
    public void onToggleSwitchListener(boolean isOpen, View view, boolean isNext) {
        // isNext always forces a hub update; otherwise one is sent only when the position actually
        // changes.
        boolean isNeedUpdateHub = isNext;
        // A missing state is replaced by an empty CoveringState of this endpoint, as the level
        // control does, so the first press can still be sent.
        if (state == null) {
            state = new CoveringState.Builder().setId(endpoint.getId()).build();
        }
        // Nothing happens unless the press asks for the other open state or isNext is set.
        if (isNext || ((CoveringState) state).isOpen() != isOpen) {
            // Open maps to position 254 and closed to 0. With a position of 120 and isOpen true,
            // 120 differs from 254, so the hub is updated and the position becomes 254.
            if (((CoveringState) state).getPosition() != ((isOpen) ? 254 : 0)) {
                isNeedUpdateHub = true;
            }
            ((CoveringState) state).setPosition((!isOpen) ? 0 : 254);
            updateUI();
            if (isNeedUpdateHub) {
                if (listener != null) {
                    listener.onUpdateHub(state, endpoint);
                }
            }
            // The pressed toggle view becomes the list's right-hand focus target.
            adapter.setNextFocusedRight(view);
        }
    }

    @Override
    public void onChangeCurrentValueListener(int type, View view, boolean isNext) {
        boolean isNeedUpdateHub = isNext;
        switch (type) {
            case ControlLinearLayout.TYPE_BLINDS:
                if (state == null) {
                    state = new CoveringState.Builder().build();
                }
                // Each level view carries its target position as its tag. For example, a tag of
                // 127 on a state at 0 sets the position to 127 and flags a hub update.
                int position = (int) view.getTag();
                if (position != ((CoveringState) state).getPosition()) {
                    isNeedUpdateHub = true;
                    ((CoveringState) state).setPosition(position);
                }
                updateUI();
                break;

            default:
                break;
        }
        if (isNeedUpdateHub) {
            if (listener != null) {
                listener.onUpdateHub(state, endpoint);
            }
        }
    }

    private void updateHubScene(Scene scene) {
        SceneState state = scene.getState();
        // The hub receives the negated on flag, and the local state is flipped afterwards so the
        // next tap sends the opposite value.
        HarmonyService.startActionUpdateScene(Harmony.getInstance(), HarmonySharedPreferences.getInstance(Harmony.getInstance()).getAccessToken()
                , HarmonySharedPreferences.getInstance(Harmony.getInstance()).getSelectedHubId(), scene.getId(), !state.isOn());
        state.setOn(!state.isOn());
    }


}
