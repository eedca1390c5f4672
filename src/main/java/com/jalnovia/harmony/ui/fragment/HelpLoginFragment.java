/*
 * Shows a dialog without a title bar, holding a close button and a button that opens a web view.
 * The second button first closes the dialog, then asks the host to open the web view through
 * OnHelpLoginListener. The window size comes from dimension resources on each resume. onAttach
 * casts the host to that interface, so the host must implement it.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalnovia.harmony.R;

public class HelpLoginFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = HelpLoginFragment.class.getSimpleName();
    private OnHelpLoginListener listener;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public HelpLoginFragment() {
        // empty constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnHelpLoginListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_fb_gg_login).setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets its content, which is why
        // it is done here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // By onResume the dialog has been shown, so this fixed size replaces the window's default
        // size.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.width_login_help),
                getResources().getDimensionPixelSize(R.dimen.height_login_help));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fb_gg_login:
                // The dialog is dismissed before the callback, so it is already closing when the
                // host opens the web view.
                dismiss();
                if (listener != null)
                    listener.onWebView();

                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    public interface OnHelpLoginListener {
        void onWebView();
    }
}
