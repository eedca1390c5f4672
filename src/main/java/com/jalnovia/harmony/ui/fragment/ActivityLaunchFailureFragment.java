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
import com.jalnovia.harmony.listeners.OnBackPressedListener;

/**
 * Tells the user that an activity could not be launched; it closes through the host activity's
 * back handling on OK, after a timeout or when paused.
 */
public class ActivityLaunchFailureFragment extends Fragment implements View.OnClickListener {

    private String message;

    private TextView tvMessage;

    private OnBackPressedListener listener;

    private CountDownTimer timer;

    /**
     * May be called before or after the view exists; onViewCreated applies the stored message.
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
        // The host activity must implement OnBackPressedListener or this cast throws.
        this.listener = (OnBackPressedListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_launch_failure_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        // Closes the message automatically after 30 seconds.
        timer = new CountDownTimer(30000L, 30000L) {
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
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok && listener != null) {
            listener.onBackPressed();
        }
    }

    /**
     * Leaving the screen also dismisses it; the timer is cancelled so it cannot fire a second back
     * press later.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (listener != null) {
            listener.onBackPressed();
        }
        timer.cancel();
    }
}
