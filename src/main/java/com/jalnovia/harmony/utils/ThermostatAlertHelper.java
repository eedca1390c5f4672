/*
 * Binds a thermostat control panel inside a given view group to a ThermostatState, showing mode,
 * one or two target temperatures, fan mode and hold, and changes that state from remote-style key
 * presses on paired next and previous arrow images. The constructor looks up every view, registers
 * this object as the key listener of each arrow, and renders once through updateUI. Key presses
 * are acted on only at key-up, and only when the same view received the key-down, which onKey
 * records in keyDownViewId. After each change the state object is mutated in place, the views are
 * redrawn, and the optional update listener receives that same state.
 */
package com.jalnovia.harmony.utils;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.listeners.OnBackPressedListener;
import com.jalnovia.harmony.model.ThermostatState;

/**
 * Every arrow image shares this single listener, and onKey tells them apart by view id, so a new
 * arrow needs both a listener registration in the constructor and a case in onKey.
 */
public class ThermostatAlertHelper extends AlertHelper implements View.OnKeyListener {

    /**
     * Display values for the mode; MODE_HEAT_COOL contains both MODE_HEAT and MODE_COOL as
     * substrings, which updateUI relies on to pick the two-temperature layout.
     */
    public final static String MODE_OFF = "Off";
    public final static String MODE_HEAT = "Heat";
    public final static String MODE_COOL = "Cool";
    public final static String MODE_HEAT_COOL = "Heat/Cool";

    /**
     * State being shown and edited; onKey mutates this instance directly, and setTs replaces it.
     */
    private ThermostatState ts;
    /**
     * View that receives focus on DPAD_LEFT from either mode arrow; while null, left does nothing
     * there.
     */
    private View vNextFocusLeft;

    private ImageView ivNextMode, ivPrevMode;
    private TextView tvMode;

    private ViewGroup vgContainerTemp1;
    private ImageView ivNextTemp1, ivPrevTemp1;
    private TextView tvTemp1, tvNameControl1;

    private ViewGroup vgContainerTemp2;
    private ImageView ivNextTemp2, ivPrevTemp2;
    private TextView tvTemp2, tvNameControl2;

    private ViewGroup vgContainerFan;
    private ImageView ivNextFanState, ivPrevFanState;
    private TextView tvFanState;

    private ViewGroup vgContainerHold;
    private ImageView ivNextHoldState, ivPrevHoldState;
    private TextView tvHoldState;

    private OnBackPressedListener onBackPressedListener;
    private OnUpdateStateListener listener;
    /**
     * Id of the view that last saw ACTION_DOWN; it starts at 0, so a key-up on a view that has not
     * yet had a key-down here is ignored.
     */
    private int keyDownViewId;

    /**
     * Called after each handled key-up, receiving the same ThermostatState instance this helper
     * holds.
     */
    public interface OnUpdateStateListener {
        void onUpdateStateListener(ThermostatState state);
    }

    /**
     * The root must contain every view id looked up below, since the arrows are dereferenced at
     * once; ts may be null, in which case updateUI leaves the views untouched.
     */
    public ThermostatAlertHelper(ViewGroup root, ThermostatState ts) {
        this.root = root;
        this.ts = ts;

        ivNextMode = (ImageView) root.findViewById(R.id.iv_next_mode);
        ivNextMode.setOnKeyListener(this);
        // Pointing up and left focus at the arrow itself keeps focus in place for those keys; left
        // is instead routed by onKey to vNextFocusLeft.
        ivNextMode.setNextFocusUpId(R.id.iv_next_mode);
        ivNextMode.setNextFocusLeftId(R.id.iv_next_mode);

        ivPrevMode = (ImageView) root.findViewById(R.id.iv_prev_mode);
        ivPrevMode.setOnKeyListener(this);
        // Down and left likewise stay on the previous-mode arrow, so repeated DPAD_DOWN presses
        // keep stepping the mode backwards.
        ivPrevMode.setNextFocusDownId(R.id.iv_prev_mode);
        ivPrevMode.setNextFocusLeftId(R.id.iv_prev_mode);

        tvMode = (TextView) root.findViewById(R.id.tv_thermostat_mode);

        vgContainerTemp1 = (ViewGroup) root.findViewById(R.id.rl_container_temp_1);

        ivNextTemp1 = (ImageView) root.findViewById(R.id.iv_next_temp_1);
        ivNextTemp1.setOnKeyListener(this);
        // Up on a next arrow stays on it, so repeated DPAD_UP presses keep incrementing without
        // focus moving away; the matching previous arrows pin DPAD_DOWN the same way.
        ivNextTemp1.setNextFocusUpId(R.id.iv_next_temp_1);

        ivPrevTemp1 = (ImageView) root.findViewById(R.id.iv_prev_temp_1);
        ivPrevTemp1.setOnKeyListener(this);
        ivPrevTemp1.setNextFocusDownId(R.id.iv_prev_temp_1);

        tvTemp1 = (TextView) root.findViewById(R.id.tv_temperature_1);

        tvNameControl1 = (TextView) root.findViewById(R.id.tv_name_control_1);

        vgContainerTemp2 = (ViewGroup) root.findViewById(R.id.rl_container_temp_2);

        ivNextTemp2 = (ImageView) root.findViewById(R.id.iv_next_temp_2);
        ivNextTemp2.setOnKeyListener(this);
        ivNextTemp2.setNextFocusUpId(R.id.iv_next_temp_2);

        ivPrevTemp2 = (ImageView) root.findViewById(R.id.iv_prev_temp_2);
        ivPrevTemp2.setOnKeyListener(this);
        ivPrevTemp2.setNextFocusDownId(R.id.iv_prev_temp_2);


        tvTemp2 = (TextView) root.findViewById(R.id.tv_temperature_2);
        tvNameControl2 = (TextView) root.findViewById(R.id.tv_name_control_2);

        vgContainerFan = (ViewGroup) root.findViewById(R.id.rl_container_fan);

        ivNextFanState = (ImageView) root.findViewById(R.id.iv_next_fan);
        ivNextFanState.setOnKeyListener(this);
        ivNextFanState.setNextFocusUpId(R.id.iv_next_fan);

        ivPrevFanState = (ImageView) root.findViewById(R.id.iv_prev_fan);
        ivPrevFanState.setOnKeyListener(this);
        ivPrevFanState.setNextFocusDownId(R.id.iv_prev_fan);

        tvFanState = (TextView) root.findViewById(R.id.tv_fan);

        vgContainerHold = (ViewGroup) root.findViewById(R.id.rl_container_hold);

        ivNextHoldState = (ImageView) root.findViewById(R.id.iv_next_hold);
        ivNextHoldState.setOnKeyListener(this);
        ivNextHoldState.setNextFocusUpId(R.id.iv_next_hold);

        ivPrevHoldState = (ImageView) root.findViewById(R.id.iv_prev_hold);
        ivPrevHoldState.setOnKeyListener(this);
        ivPrevHoldState.setNextFocusDownId(R.id.iv_prev_hold);


        tvHoldState = (TextView) root.findViewById(R.id.tv_state_hold);

        // Renders the initial state before any listener can be set, so no callback fires here.
        updateUI();
    }

    public void setListener(OnUpdateStateListener listener) {
        this.listener = listener;
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    /**
     * Target for DPAD_LEFT from the mode arrows; it must be set after construction, since the
     * constructor leaves it null.
     */
    public void setNextFocusLeft(View vNextFocusLeft) {
        this.vNextFocusLeft = vNextFocusLeft;
    }

    /**
     * Redraws all values from ts; called by the constructor, setTs and after each key action in
     * onKey. When ts is null it does nothing, leaving the previous text and visibility in place.
     */
    public void updateUI() {
        if (ts != null) {
            tvMode.setText(ts.getMode());
            // This check is case-sensitive and by substring, so "Heat/Cool" takes the
            // two-temperature branch with heat first and cool second, while "Heat", "Cool" and
            // "Off" take the single branch.
            if (ts.getMode().contains(MODE_COOL) && ts.getMode().contains(MODE_HEAT)) {
                vgContainerTemp1.setVisibility(View.VISIBLE);
                vgContainerTemp2.setVisibility(View.VISIBLE);

                tvNameControl1.setVisibility(View.VISIBLE);
                tvNameControl2.setVisibility(View.VISIBLE);

                // The int cast truncates toward zero, so a target of 72.6 shows as "72°".
                tvTemp1.setText(String.valueOf((int) ts.getHeatTargetTemp()) + "°" );
                tvTemp2.setText(String.valueOf((int) ts.getCoolTargetTemp()) + "°" );
            } else {
                // The single layout hides the second row and both name labels; the first row's
                // text is filled by the mode checks below.
                vgContainerTemp1.setVisibility(View.VISIBLE);
                vgContainerTemp2.setVisibility(View.GONE);

                tvNameControl1.setVisibility(View.GONE);
                tvNameControl2.setVisibility(View.GONE);
            }

            // Equality here ignores case, unlike the substring check above; a mode matching none
            // of the three, such as "Heat/Cool", keeps the text set above.
            if (ts.getMode().equalsIgnoreCase(MODE_COOL)) {
                tvTemp1.setText(String.valueOf((int) ts.getCoolTargetTemp()) + "°" );
            } else if (ts.getMode().equalsIgnoreCase(MODE_HEAT)) {
                tvTemp1.setText(String.valueOf((int) ts.getHeatTargetTemp()) + "°" );
            } else if (ts.getMode().equalsIgnoreCase(MODE_OFF)) {
                // Off hides the first temperature row too, so no temperature is shown.
                vgContainerTemp1.setVisibility(View.GONE);
            }

            // A hold of -1 hides the hold row; 1 shows "On" and any other value shows "Off".
            if ((ts.getHold() == -1)) {
                vgContainerHold.setVisibility(View.GONE);
            } else {
                vgContainerHold.setVisibility(View.VISIBLE);
                tvHoldState.setText((ts.getHold()) == 1 ? "On" : "Off");
            }

            // A null or empty fan mode hides the fan row.
            if (TextUtils.isEmpty(ts.getFanMode())) {
                vgContainerFan.setVisibility(View.GONE);
            } else {
                vgContainerFan.setVisibility(View.VISIBLE);
                tvFanState.setText(ts.getFanMode());
            }
        }
    }


    /**
     * Replaces the shown state and redraws; it does not notify the update listener.
     */
    public void setTs(ThermostatState ts) {
        this.ts = ts;
        updateUI();
    }


    /**
     * Handles key events for every arrow image. Each path returns false, so the event is never
     * consumed and the framework's default handling, including focus movement, still runs.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Fahrenheit bounds; the checks below run before the step, so from 90 one more up press
        // still reaches 91 and is then refused, and from 51 one more down press reaches 50.
        int maxUnit = 90;
        int minUnit = 51;

        // Requiring the key-up to come from the view that got the key-down skips a key-up whose
        // key-down landed on another view, for example after focus moved.
        if(event.getAction() == KeyEvent.ACTION_UP && keyDownViewId == v.getId()) {
            // Any non-empty display unit other than "fahrenheit", in any case, switches to the
            // bounds 11 and 32; a null or empty unit keeps 51 and 90.
            if(!TextUtils.isEmpty(ts.getDisplayUnit()) && !("fahrenheit".equalsIgnoreCase(ts.getDisplayUnit()))) {
                maxUnit = 32;
                minUnit = 11;
            }

            // Center or Enter on any arrow applies that arrow's step; the same steps are repeated
            // below for DPAD_UP on next arrows and DPAD_DOWN on previous arrows.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                switch (v.getId()) {
                    case R.id.iv_next_temp_1:
                        // Only the mode "cool", ignoring case, edits the cool target through the
                        // first row; Heat, Heat/Cool and any other mode edit the heat target,
                        // matching what updateUI shows there.
                        if (ts.getMode().equalsIgnoreCase("cool")) {
                            if ((ts.getCoolTargetTemp() > maxUnit)) {
                                // Returning here skips updateUI and the listener, so a press past
                                // the bound changes nothing and notifies no one.
                                return false;
                            }
                            ts.setCoolTargetTemp(ts.getCoolTargetTemp() + 1);
                        } else {
                            if ((ts.getHeatTargetTemp() > maxUnit)) {
                                return false;
                            }
                            ts.setHeatTargetTemp(ts.getHeatTargetTemp() + 1);
                        }
                        break;

                    // The second row is shown only in the combined mode and always edits the cool
                    // target.
                    case R.id.iv_next_temp_2:
                        if ((ts.getCoolTargetTemp() > maxUnit)) {
                            return false;
                        }
                        ts.setCoolTargetTemp(ts.getCoolTargetTemp() + 1);
                        break;

                    case R.id.iv_prev_temp_1:
                        if (ts.getMode().equalsIgnoreCase("cool")) {
                            if ((ts.getCoolTargetTemp() < minUnit)) {
                                return false;
                            }
                            ts.setCoolTargetTemp(ts.getCoolTargetTemp() - 1);
                        } else {
                            if ((ts.getHeatTargetTemp() < minUnit)) {
                                return false;
                            }
                            ts.setHeatTargetTemp(ts.getHeatTargetTemp() - 1);
                        }

                        break;

                    case R.id.iv_prev_temp_2:
                        if ((ts.getCoolTargetTemp() < minUnit)) {
                            return false;
                        }
                        ts.setCoolTargetTemp(ts.getCoolTargetTemp() - 1);
                        break;

                    // Fan cycles forward On to Off to Auto to On; any other value resets to Off.
                    case R.id.iv_next_fan:
                        if (ts.getFanMode().equalsIgnoreCase("on")) {
                            ts.setFanMode("Off");
                        } else if (ts.getFanMode().equalsIgnoreCase("off")) {
                            ts.setFanMode("Auto");
                        } else if (ts.getFanMode().equalsIgnoreCase("auto")) {
                            ts.setFanMode("On");
                        }else {
                            ts.setFanMode("Off");
                        }
                        break;

                    // Backward cycle is On to Auto to Off to On; any other value also resets to
                    // Off.
                    case R.id.iv_prev_fan:
                        if (ts.getFanMode().equalsIgnoreCase("on")) {
                            ts.setFanMode("Auto");
                        } else if (ts.getFanMode().equalsIgnoreCase("off")) {
                            ts.setFanMode("On");
                        } else if (ts.getFanMode().equalsIgnoreCase("auto")) {
                            ts.setFanMode("Off");
                        } else {
                            ts.setFanMode("Off");
                        }
                        break;

                    // Both hold arrows toggle: 1 becomes 0, and any other value, including -1,
                    // becomes 1.
                    case R.id.iv_next_hold:
                    case R.id.iv_prev_hold:
                        if ((ts.getHold()) == 1) {
                            ts.setHold(0);
                        } else {
                            ts.setHold(1);
                        }
                        break;

                    // Forward mode order is Heat, Off, Heat/Cool, Cool, then back to Heat; an
                    // unrecognised mode becomes Heat.
                    case R.id.iv_next_mode:
                        if (MODE_HEAT.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_OFF);
                        } else if (MODE_OFF.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT_COOL);
                        } else if (MODE_HEAT_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_COOL);
                        } else if (MODE_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT);
                        } else {
                            ts.setMode(MODE_HEAT);
                        }
                        break;

                    // Backward order is Heat, Cool, Heat/Cool, Off, then back to Heat; unlike the
                    // forward step, an unrecognised mode is left unchanged.
                    case R.id.iv_prev_mode:
                        if (MODE_HEAT.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_COOL);
                        } else if (MODE_OFF.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT);
                        } else if (MODE_HEAT_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_OFF);
                        } else if (MODE_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT_COOL);
                        }
                        break;
                }
                // Redrawing before the callback means the listener runs with the views already
                // matching the state it receives.
                updateUI();
                if (listener != null) {
                    listener.onUpdateStateListener(ts);
                }
            } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (v.getId() == R.id.iv_next_mode || v.getId() == R.id.iv_prev_mode)) {
                // Focus is moved by hand here because both mode arrows point their own left focus
                // at themselves.
                if (vNextFocusLeft != null) {
                    vNextFocusLeft.requestFocus();
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is forwarded on key-up from any arrow; since false is returned, the event
                // still goes on to the framework afterwards.
                if (onBackPressedListener != null) {
                    onBackPressedListener.onBackPressed();
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up steps only the next arrows; on a previous arrow no case matches, yet the
                // redraw and listener below still run with the state unchanged.
                switch (v.getId()) {
                    case R.id.iv_next_temp_1:
                        if (ts.getMode().equalsIgnoreCase("cool")) {
                            if ((ts.getCoolTargetTemp() > maxUnit)) {
                                return false;
                            }
                            ts.setCoolTargetTemp(ts.getCoolTargetTemp() + 1);
                        } else {
                            if ((ts.getHeatTargetTemp() > maxUnit)) {
                                return false;
                            }
                            ts.setHeatTargetTemp(ts.getHeatTargetTemp() + 1);
                        }
                        break;

                    case R.id.iv_next_temp_2:
                        if ((ts.getCoolTargetTemp() > maxUnit)) {
                            return false;
                        }
                        ts.setCoolTargetTemp(ts.getCoolTargetTemp() + 1);
                        break;

                    case R.id.iv_next_fan:
                        if (ts.getFanMode().equalsIgnoreCase("on")) {
                            ts.setFanMode("Off");
                        } else if (ts.getFanMode().equalsIgnoreCase("off")) {
                            ts.setFanMode("Auto");
                        } else if (ts.getFanMode().equalsIgnoreCase("auto")) {
                            ts.setFanMode("On");
                        }else {
                            ts.setFanMode("Off");
                        }
                        break;

                    case R.id.iv_next_hold:
                        if ((ts.getHold()) == 1) {
                            ts.setHold(0);
                        } else {
                            ts.setHold(1);
                        }
                        break;

                    case R.id.iv_next_mode:
                        if (MODE_HEAT.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_OFF);
                        } else if (MODE_OFF.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT_COOL);
                        } else if (MODE_HEAT_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_COOL);
                        } else if (MODE_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT);
                        } else {
                            ts.setMode(MODE_HEAT);
                        }
                        break;

                }
                updateUI();
                if (listener != null) {
                    listener.onUpdateStateListener(ts);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down mirrors the up branch for previous arrows, using the same bounds and cycles
                // as the Center and Enter cases.
                switch (v.getId()) {
                    case R.id.iv_prev_temp_1:
                        if (ts.getMode().equalsIgnoreCase("cool")) {
                            if ((ts.getCoolTargetTemp() < minUnit)) {
                                return false;
                            }
                            ts.setCoolTargetTemp(ts.getCoolTargetTemp() - 1);
                        } else {
                            if ((ts.getHeatTargetTemp() < minUnit)) {
                                return false;
                            }
                            ts.setHeatTargetTemp(ts.getHeatTargetTemp() - 1);
                        }

                        break;

                    case R.id.iv_prev_temp_2:
                        if ((ts.getCoolTargetTemp() < minUnit)) {
                            return false;
                        }
                        ts.setCoolTargetTemp(ts.getCoolTargetTemp() - 1);
                        break;

                    case R.id.iv_prev_fan:
                        if (ts.getFanMode().equalsIgnoreCase("on")) {
                            ts.setFanMode("Auto");
                        } else if (ts.getFanMode().equalsIgnoreCase("off")) {
                            ts.setFanMode("On");
                        } else if (ts.getFanMode().equalsIgnoreCase("auto")) {
                            ts.setFanMode("Off");
                        } else {
                            ts.setFanMode("Off");
                        }
                        break;

                    case R.id.iv_prev_hold:
                        if ((ts.getHold()) == 1) {
                            ts.setHold(0);
                        } else {
                            ts.setHold(1);
                        }
                        break;

                    case R.id.iv_prev_mode:
                        if (MODE_HEAT.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_COOL);
                        } else if (MODE_OFF.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT);
                        } else if (MODE_HEAT_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_OFF);
                        } else if (MODE_COOL.equalsIgnoreCase(ts.getMode())) {
                            ts.setMode(MODE_HEAT_COOL);
                        }
                        break;
                }
                updateUI();
                if (listener != null) {
                    listener.onUpdateStateListener(ts);
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Recorded on each key-down, whatever the key, so the following key-up on this view is
            // accepted.
            keyDownViewId = v.getId();
        }

        // Not consuming the event lets the framework apply the focus targets set in the
        // constructor.
        return false;
    }
}
