/*
 * Shows an error message in a transparent overlay and dismisses it by calling the host activity's
 * onBackPressed through the listener. That happens when OK is clicked, when a 30-second countdown
 * ends, or whenever the fragment pauses. The message may be set before or after the view exists,
 * because setMessage stores it and onViewCreated applies it. The host activity must implement
 * OnBackPressedListener.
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
import com.jalnovia.harmony.listeners.OnBackPressedListener;

public class TransparentErrorFragment extends Fragment implements View.OnClickListener {

    private String message;

    private TextView tvMessage;

    public OnBackPressedListener listener;

    private CountDownTimer timer;

    public void setMessage(String message) {
        this.message = message;
        // Before onViewCreated the text view is still null, so the message is only stored and
        // applied there.
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnBackPressedListener.
        this.listener = (OnBackPressedListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transparent_error_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        tvMessage = (TextView) view.findViewById(R.id.tv_error_message);
        tvMessage.setText(message);
        // Closes the error screen automatically after 30 seconds
        timer = new CountDownTimer(30000L, 30000L) {
            // The tick interval equals the 30000 ms total, so this body stays empty and only
            // onFinish acts.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if(listener != null) {
                    listener.onBackPressed();
                }
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if(listener != null) {
                    listener.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(listener != null) {
            listener.onBackPressed();
        }
        // Pausing always dismisses the overlay, and cancelling the timer stops a later onFinish
        // from dismissing it a second time.
        timer.cancel();
    }
}
