package com.jalnovia.harmony.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalnovia.harmony.R;

/**
 * Warns that the action menu shows at most ten items; OK closes it. It needs nothing from the
 * host.
 */
public class Alert10ActivitiesFragmentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The full class name, as Fragment.instantiate needs it.
     */
    public static final String TAG = Alert10ActivitiesFragmentDialog.class.getName();

    /**
     * Android re-creates fragments through the public no-argument constructor, so it must stay and
     * take no state.
     */
    public Alert10ActivitiesFragmentDialog() {
        // empty constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alert_10_activities_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must come before any content is set, and DialogFragment sets its content only after this
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is wired to this listener.
        if (v.getId() == R.id.btn_ok) {
            dismiss();
        }
    }
}
