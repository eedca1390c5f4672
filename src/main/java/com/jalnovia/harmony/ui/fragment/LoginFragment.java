/*
 * Collects an email and password, checks them locally and hands them to the hosting activity,
 * which must implement OnLoginFragmentInteractionListener. The initial email, password and error
 * text travel in the arguments bundle set by newInstance. onCreate copies them into fields, and
 * onCreateView writes them into the views, so a setError call made before the view exists only
 * stores the message. The sign-in button and the keyboard's Go action on the password field both
 * run onSignInClicked, which shows only the first failing check and then stops. A help button
 * forwards to the listener's onHelp.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;

public class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * The fully qualified class name, usable as a tag when the fragment is added.
     */
    public static final String TAG = LoginFragment.class.getName();
    /**
     * Bundle keys for the three optional initial values, which onCreate reads back.
     */
    private static final String ARG_EMAIL = "email";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_ERROR = "error";

    private TextView tvLoginInstr;
    private TextView tvLoginError;

    private EditText etEmail;
    private EditText etPassword;

    private String mEmail;
    private String mPassword;
    private String mError;

    /**
     * Set in onAttach and cleared in onDetach; sign-in and help do nothing while it is null.
     */
    private OnLoginFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required empty public constructor
    }

	/**
	 * Any argument may be null; a null or empty value leaves the matching view untouched in
	 * onCreateView.
	 */
	public static LoginFragment newInstance(String email, String password, String error) {

        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_PASSWORD, password);
        args.putString(ARG_ERROR, error);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The arguments are absent when the fragment is built with the public constructor, which
		// leaves all three fields null.
		if (getArguments() != null) {
            mEmail = getArguments().getString(ARG_EMAIL);
            mPassword = getArguments().getString(ARG_PASSWORD);
            mError = getArguments().getString(ARG_ERROR);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login_fragment, container, false);

		tvLoginInstr = (TextView) view.findViewById(R.id.login_instr);
        tvLoginError = (TextView) view.findViewById(R.id.login_error);

		etEmail = (EditText) view.findViewById(R.id.login_email);
		etEmail.setOnFocusChangeListener(this);

		etPassword = (EditText) view.findViewById(R.id.login_password);
		etPassword.setOnFocusChangeListener(this);

		CheckBox cbShowPassword = (CheckBox) view.findViewById(R.id.show_password);
		// Applies the checkbox's starting state from the layout, because the listener below reacts
		// only to later changes.
		if (cbShowPassword.isChecked()) {
			etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		// Both buttons go to onClick, which switches on the view id.
		view.findViewById(R.id.login_signin).setOnClickListener(this);
        view.findViewById(R.id.btn_help).setOnClickListener(this);

        // Set the values to the current data: email, password and/or error
        setValue(etEmail, mEmail, null);
        setValue(etPassword, mPassword, null);
        // Passing tvLoginInstr hides the instructions only when error text is present; a null or
        // empty error leaves them visible.
        setValue(tvLoginError, mError, tvLoginInstr);

		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (v.getId() == R.id.login_password) {
					// Only the Go action submits, and returning false still lets the editor run
					// its default handling for the action.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						// Hides the soft keyboard first, then runs the same validation as the
						// sign-in button.
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						onSignInClicked();
					}
				}
				return false;
			}
		});

        // Also routes the error through showError, which makes the error view visible; setValue
        // above only sets its text.
        if (mError != null) {
            showError(mError);
        }

		return view;
	}

	/**
	 * Checks run in order: empty email, then email format, then empty password. The first failure
	 * shows its message, moves focus to that field and returns without calling onLogin. For
	 * example, "user@" is not empty but fails the pattern, so the invalid-email message appears
	 * and the password is never checked. Nothing at all happens when no listener is attached.
	 */
	public void onSignInClicked() {

		if (mListener != null) {

			String email = etEmail.getText().toString();
			String password = etPassword.getText().toString();

			if (TextUtils.isEmpty(email)) {
                showError(getString(R.string.login_empty_email));
                etEmail.requestFocus();
				return;
			}
            if (!isEmailFormatValid(email)) {
                showError(getString(R.string.login_invalid_email));
                etEmail.requestFocus();
                return;
            }
			if (TextUtils.isEmpty(password)) {
                showError(getString(R.string.login_empty_password));
                etPassword.requestFocus();
				return;
			}

            mListener.onLogin(email, password);
		}
	}

    /**
     * Shows a server picker. Choosing a list entry, or pressing Enter in the text field when it
     * holds text, sets the domain name on the application singleton, closes the dialog and calls
     * onLogin with the credentials passed in.
     */
    private void createDialog(final String email, final String password) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Set Harmony Server")
                .setView(R.layout.dlg_select_server)
                .show();
        final ListView lv = (ListView) alertDialog.findViewById(R.id.lv_list_servers);
        String[] servers = { "server-a.example", "server-b.example" };
        lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, servers));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Harmony.getInstance().setDomainName((String)parent.getAdapter().getItem(position));
                alertDialog.dismiss();
                mListener.onLogin(email, password);
            }
        });
        lv.setSelection(0);
        // Keeps the soft keyboard hidden when the dialog opens, even though the dialog contains a
        // text field.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final EditText et = (EditText) alertDialog.findViewById(R.id.et_server);
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // Empty input is ignored and the dialog stays open; returning false lets
                        // the key event go on to normal handling.
                        if (!TextUtils.isEmpty(et.getText())) {
                            Harmony.getInstance().setDomainName(et.getText().toString());
                            alertDialog.dismiss();
                            mListener.onLogin(email, password);
                        }
                        break;
                }
                return false;
            }
        });
    }

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// The failed cast is rethrown with a message naming the activity, so a missing interface
		// shows up at attach time.
		try {
			mListener = (OnLoginFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLoginFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();
		// Dropping the reference means later clicks cannot reach an activity the fragment has
		// left.
		mListener = null;
	}

    private boolean isEmailFormatValid(String email) {
        // Uses the platform email pattern, and the whole string must match, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Always stores the message, so onCreateView can show it later; it is shown at once only when
     * the views already exist.
     */
    public void setError(String error) {
        this.mError = error;
        if (tvLoginError != null) {
            showError(error);
        }
    }

    /**
     * Needs the views from onCreateView; it swaps the instruction text for the error text.
     */
    private void showError(String errorMsg) {
        tvLoginInstr.setVisibility(View.GONE);
        tvLoginError.setVisibility(View.VISIBLE);
        tvLoginError.setText(errorMsg);
    }

    /**
     * A null or empty value is skipped, so the view keeps its layout text and hideView stays
     * visible.
     */
    private void setValue(TextView view, String value, View hideView) {
        if (!TextUtils.isEmpty(value)) {
            if (hideView != null) {
                hideView.setVisibility(View.GONE);
            }
            view.setText(value);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_signin:
                onSignInClicked();
                break;
            case R.id.btn_help:
                if (mListener != null) {
                    mListener.onHelp();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.login_email:
                // Moves the cursor to the end of the text on any focus change, so typing adds to a
                // prefilled value.
                etEmail.setSelection(etEmail.getText().length());
                break;
            case R.id.login_password:
                etPassword.setSelection(etPassword.getText().length());
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other
     * fragments contained in that activity.
     */
	public interface OnLoginFragmentInteractionListener {

        void onHelp();

        void onLogin(String email, String password);
    }

}
