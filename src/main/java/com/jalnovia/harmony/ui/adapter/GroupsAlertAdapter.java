/*
 * Shows endpoints as focusable rows, with the ambient temperature for thermostats, and reports the
 * focused endpoint and its state to a listener. Callers set the endpoints, the states and the
 * LinearLayoutManager before rows bind, since binding reads states and focus changes scroll
 * through the manager. The first bind of the requested row, or of row 0, takes focus; from then on
 * OnUpdateFocused tracks prevPosition, paints row backgrounds and creates a default state for any
 * lamp, covering, thermostat or plug that has none. onKey handles D-pad right and the back keys,
 * and addState merges incoming states into the shared map.
 */
package com.jalnovia.harmony.ui.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.receivers.SonyActionMenuBroadcastReceiver;
import com.jalnovia.harmony.listeners.OnBackPressedListener;
import com.jalnovia.harmony.model.CoveringState;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.LampState;
import com.jalnovia.harmony.model.PlugState;
import com.jalnovia.harmony.model.ThermostatState;

import java.util.HashMap;
import java.util.List;

public class GroupsAlertAdapter extends RecyclerView.Adapter<GroupsAlertAdapter.SceneViewHolder> implements View.OnKeyListener {

    private List<Endpoint> endpoints;
    /**
     * vLastFocusedView is the row that most recently lost focus, or the row focused at bind;
     * vNextFocusedRight is where D-pad right leads.
     */
    private View vLastFocusedView, vNextFocusedRight;
    private LinearLayoutManager llm;
    /**
     * Endpoint id to latest state; setStates keeps the caller's map itself, and focus handling
     * adds default entries to it.
     */
    private HashMap<String, EndPointState> states;
    /**
     * prevPosition stays -1 until a row first gains focus, which is what lets the bind step place
     * the initial focus; selectPosition holds a requested row until then.
     */
    private int prevPosition = -1;
    private int selectPosition = -1;
    private SonyActionMenuBroadcastReceiver.OnFocusChangedListener listener;
    private OnBackPressedListener listenerBackPressed;

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SceneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_alert_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, int position) {
        Endpoint endpoint = endpoints.get(position);
        holder.tvTitle.setText(endpoint.getName());

        if ("thermostat".equals(endpoint.getType())) {
            holder.tvState.setVisibility(View.VISIBLE);
            ThermostatState ts = (ThermostatState) states.get(endpoint.getId());
            if (ts != null) {
               // Ambient temperature is truncated, e.g. 21.7 becomes "21°"; with no state yet the
               // row shows OFF.
               holder.tvState.setText(String.valueOf((int) ts.getAmbientTemp()) + "°");
            } else {
                holder.tvState.setText("OFF");
            }
        } else {
            holder.tvState.setVisibility(View.GONE);
        }

        // The last row points D-pad down at itself, so focus cannot leave the list downward.
        if (position == getItemCount() - 1) {
            holder.llContainer.setNextFocusDownId(holder.llContainer.getId());
        } else {
            holder.llContainer.setNextFocusDownId(View.NO_ID);
        }

        holder.tvState.setMovementMethod(new ScrollingMovementMethod());

        holder.llContainer.setOnFocusChangeListener(new OnUpdateFocused(position));
        // Right also points at itself; onKey moves focus to vNextFocusedRight on key up instead.
        holder.llContainer.setNextFocusRightId(holder.llContainer.getId());
        holder.llContainer.setOnKeyListener(this);
        // Focuses the requested row, or row 0 when none was requested, but only before any row has
        // had focus; selectPosition is then cleared so the request applies once.
        if (prevPosition == -1 && (selectPosition != -1 && position == selectPosition || (selectPosition == -1 && position == 0))) {
            vLastFocusedView = holder.llContainer;
            holder.llContainer.requestFocus();
            prevPosition = position;
            selectPosition = -1;
        }
    }

    public void selectPosition(int position) {
         // Scrolling makes the row bind so the initial-focus check can reach it; -1 is ignored.
         if (position != -1) {
            llm.scrollToPosition(position);
             selectPosition = position;
         }
    }

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public void setLlm(LinearLayoutManager llm) {
        this.llm = llm;
    }

    public void setStates(HashMap<String, EndPointState> states) {
        this.states = states;
    }

    public void setNextFocusedRight(View vNextFocusedRight) {
        this.vNextFocusedRight = vNextFocusedRight;
    }

    public void setListener(SonyActionMenuBroadcastReceiver.OnFocusChangedListener listener) {
        this.listener = listener;
    }

    public void setListenerBackPressed(OnBackPressedListener listenerBackPressed) {
        this.listenerBackPressed = listenerBackPressed;
    }

    @Override
    public int getItemCount() {
        return endpoints == null ? 0 : endpoints.size();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on key up only and always returns false, so the key still goes on to default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (vNextFocusedRight != null) {
                        vNextFocusedRight.requestFocusFromTouch();
                        v.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (listenerBackPressed != null) {
                        listenerBackPressed.onBackPressed();
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Stores the new state when none exists, when the stored one is not marked changed, or when
     * isImmediately forces it; nothing is stored before setStates. Rows are not rebound here, so a
     * thermostat's shown temperature updates on its next bind.
     */
    public void addState(String id, EndPointState state, boolean isImmediately) {
        if (states != null) {
            EndPointState endPointState = states.get(id);
            if (endPointState == null || !endPointState.isChanged() || isImmediately) {
                states.put(id, state);
            }
        }
    }

    static class SceneViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvState;
        LinearLayout llContainer;

        public SceneViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvState = (TextView) itemView.findViewById(R.id.tv_state);
            llContainer = (LinearLayout) itemView.findViewById(R.id.ll_container);
        }
    }

    class OnUpdateFocused implements View.OnFocusChangeListener {

        int position;

        public OnUpdateFocused(int position) {
            this.position = position;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs on both gain and loss of focus: moving down to or past the middle of the fully
            // visible rows scrolls two rows ahead, and moving up mirrors it with partly visible
            // rows; e.g. rows 0–6 visible give middle 3, so a move from 2 to 3 scrolls to 5.
            if ((prevPosition < position && (llm.findLastCompletelyVisibleItemPosition() + llm.findFirstCompletelyVisibleItemPosition()) / 2 <= position)) {
                llm.scrollToPosition(position + 2);
            } else if ((prevPosition > position) && (llm.findLastVisibleItemPosition() + llm.findFirstVisibleItemPosition()) / 2 >= position) {
                llm.scrollToPosition(position - 2);
            }
            if (hasFocus) {
                // Resets the row that lost focus last, which was left in the selected look below.
                if (vLastFocusedView != null) {
                    vLastFocusedView.setBackgroundResource(R.drawable.bg_alert_list_item_unfocused);
                }
                prevPosition = position;
                if (listener != null) {
                    // A missing state is built with default values and stored, so later focus on
                    // the same endpoint reuses it; other endpoint types get no callback.
                    Endpoint endpoint = endpoints.get(position);
                    if (endpoint != null) {
                        if ("lamp".equals(endpoint.getType())) {
                            LampState state = (LampState) states.get(endpoints.get(position).getId());
                            if (state == null) {
                                state = new LampState.Builder().setId(endpoints.get(position).getId())
                                        .setOn(false).setBrightness(-1).setStatus(0).build();
                                states.put(state.getId(), state);
                            }
                            listener.onFocusChanged(state, endpoints.get(position), v);
                        } else if ("covering".equals(endpoint.getType())) {
                            CoveringState state = (CoveringState) states.get(endpoints.get(position).getId());
                            if (state == null) {
                                state = new CoveringState.Builder().setId(endpoints.get(position).getId())
                                        .setPosition(254).setStatus(0).build();
                                states.put(state.getId(), state);
                            }
                            listener.onFocusChanged(state, endpoints.get(position), v);
                        } else if ("thermostat".equals(endpoint.getType())) {
                            ThermostatState state = (ThermostatState) states.get(endpoints.get(position).getId());
                            if (state == null) {
                                state = new ThermostatState.Builder().setId(endpoints.get(position).getId())
                                        .setHold(-1).setMode("Off").setAmbientTemp(0.0).setCoolTargetTemp(0.0)
                                        .setHeatTargetTemp(0.0).setStatus(0).build();
                                states.put(state.getId(), state);
                            }
                            listener.onFocusChanged(state, endpoints.get(position), v);
                        } else if ("plug".equals(endpoint.getType())) {
                            PlugState state = (PlugState) states.get(endpoints.get(position).getId());
                            if (state == null) {
                                state = new PlugState.Builder().setId(endpoints.get(position).getId()).setStatus(0).setOn(false).build();
                                states.put(state.getId(), state);
                            }
                            listener.onFocusChanged(state, endpoints.get(position), v);
                        }
                    }
                }
                v.setBackgroundResource(R.drawable.bg_alert_list_item_focused);
            } else {
                // The row losing focus keeps a selected look until another row gains focus, so it
                // stays marked while focus is out at vNextFocusedRight.
                vLastFocusedView = v;
                vLastFocusedView.setBackgroundResource(R.drawable.bg_alert_list_item_selected);
            }
        }

    }
}
