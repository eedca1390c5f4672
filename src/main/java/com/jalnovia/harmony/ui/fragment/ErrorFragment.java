/*
 * Shows an error message chosen by errorType, with OK and sign-out buttons. Both buttons report to
 * the host through ErrorFragmentListener, with a flag telling which one was pressed. Callers set
 * errorType and onlyOk before the fragment resumes, because updateView reads them on each
 * onResume. ERROR_EMPTY shows only a toast and at once reports an OK. onAttach casts the host to
 * ErrorFragmentListener, so the host must implement it.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.ui.DialogActivity;

public class ErrorFragment extends Fragment implements View.OnClickListener {

    public static final String IS_SIGN_OUT = "is_sign_out";
    public static final String RESULT = "result";
    public static final String ONLY_OK = "only_ok";
    private ErrorFragmentListener listener;
    /**
     * Root view kept so updateView can reach its children after creation.
     */
    private View view;
    private int errorType;
    private boolean onlyOk;

    public interface ErrorFragmentListener {
        void onWarningMessageClick(boolean isSignOut, int errorType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ErrorFragmentListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.error_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_sign_out).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Update view.
     */
    public void updateView() {
        // For ERROR_EMPTY no message is laid out; the toast is followed at once by an OK callback
        // with isSignOut false.
        if (errorType == DialogActivity.ERROR_EMPTY) {
            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            listener.onWarningMessageClick(false, errorType);
        } else if (view != null) {
            TextView tvMessage = (TextView) view.findViewById(R.id.tv_error_message);
            switch (errorType) {
                case DialogActivity.ERROR_ACTIVITY_FAIL:
                    tvMessage.setText(R.string.unable_to_start_the_activity);
                    // An activity failure hides sign-out, leaving only OK.
                    view.findViewById(R.id.btn_sign_out).setVisibility(View.GONE);
                    break;
                case DialogActivity.ERROR_HUB_OFFLINE:
                    tvMessage.setText(R.string.your_harmony_hub_is_offline);
                    // A hub-offline error keeps sign-out visible unless onlyOk was set.
                    if (onlyOk)
                        view.findViewById(R.id.btn_sign_out).setVisibility(View.GONE);
                    break;
                // Other error types keep the layout's default message and both buttons.
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            if (listener != null)
                listener.onWarningMessageClick(false, errorType);
        } else if (v.getId() == R.id.btn_sign_out) {
            if (listener != null)
                listener.onWarningMessageClick(true, errorType);
        }
    }

    /**
     * Sets error type.
     *
     * @param errorType the error type
     */
    public void setErrorType(int errorType) {
        // Takes effect at the next updateView, run on resume or called directly.
        this.errorType = errorType;
    }

    /**
     * Sets only ok.
     *
     * @param onlyOk the only ok
     */
    public void setOnlyOk(boolean onlyOk) {
        this.onlyOk = onlyOk;
    }
}
