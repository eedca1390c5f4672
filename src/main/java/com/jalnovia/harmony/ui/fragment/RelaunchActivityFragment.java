/*
 * Offers to start or turn off one hub activity, named by activityId, and closes itself through the
 * hosting activity's onBackPressed. Once the view exists, an 11-second timer closes the screen on
 * its own, and any focus change on the two buttons restarts the countdown. Each button sends its
 * request through HarmonyService with the stored access token and selected hub id, then closes the
 * screen. A pause also closes it and cancels the timer.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.listeners.OnBackPressedListener;

public class RelaunchActivityFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView tvMessage;

    private String activityId;
    private String message;
    private OnBackPressedListener listener;

    private CountDownTimer timer;

    private HarmonySharedPreferences prefs;

    /**
     * Must be set before a button is pressed, because it is passed as is to the service request.
     */
    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * Works before or after the view exists, because onViewCreated copies the stored text into the
     * view.
     */
    public void setMessage(String message) {
        this.message = message;
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // OnBackPressedListener.
        this.listener = (OnBackPressedListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.relaunch_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_launch_activity).setOnClickListener(this);
        view.findViewById(R.id.btn_turn_off).setOnClickListener(this);
        view.findViewById(R.id.btn_launch_activity).setOnFocusChangeListener(this);
        view.findViewById(R.id.btn_turn_off).setOnFocusChangeListener(this);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        prefs = HarmonySharedPreferences.getInstance(view.getContext());
        // The interval equals the whole duration, so onTick has nothing to do and only onFinish
        // matters, 11000 ms after each start.
        timer = new CountDownTimer(11 * 1000, 11 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onBackPressed();
                }
            }
        };
        timer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause closes the screen as well, then the timer is stopped so onFinish cannot fire
        // afterwards.
        if (listener != null) {
            listener.onBackPressed();
        }
        timer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_launch_activity:
                HarmonyService.startActionStartActivity(getActivity(), prefs.getAccessToken(), prefs.getSelectedHubId(),
                        activityId, true);
                if (listener != null) {
                    listener.onBackPressed();
                }
                break;
            case R.id.btn_turn_off:
                HarmonyService.startActionEndActivity(getActivity(), prefs.getAccessToken(), prefs.getSelectedHubId(),
                        activityId);
                if (listener != null) {
                    listener.onBackPressed();
                }
                break;
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (timer != null) {
            // Calling start again moves the deadline to 11 seconds from now, so the timeout counts
            // from the last focus change on either button; before onViewCreated the timer is null
            // and focus changes are ignored.
            timer.start();
        }
    }

}
