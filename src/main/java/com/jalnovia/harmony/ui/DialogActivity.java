/*
 * Shows a dialog-style screen for an error or message code passed in the ERROR_TYPE extra.
 * onNewIntent maps each code to a fragment: transparent message fragments for codes 5–7, a
 * relaunch prompt for 8, a launch-failure notice for 9, and the general ErrorFragment for
 * everything else. When the user answers the warning or presses back, returnToMain updates the
 * saved main-flow step for the code, signing out and reopening MainActivity when asked to. Losing
 * window focus closes the screen.
 */
package com.jalnovia.harmony.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.listeners.OnBackPressedListener;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.fragment.ActivityLaunchFailureFragment;
import com.jalnovia.harmony.ui.fragment.ErrorFragment;
import com.jalnovia.harmony.ui.fragment.RelaunchActivityFragment;
import com.jalnovia.harmony.ui.fragment.TransparentErrorFragment;
import com.jalnovia.harmony.utils.FragmentUtils;
import com.jalnovia.harmony.utils.Utils;

public class DialogActivity extends Activity implements ErrorFragment.ErrorFragmentListener,
        OnBackPressedListener {
    private static final String TAG = DialogActivity.class.getSimpleName();

    /**
     * Error codes and message codes share this one int extra; a missing extra reads as
     * ERROR_EMPTY.
     */
    public final static String ERROR_TYPE = "error_type";

    public final static String ACTIVITY_ID = "activity_id";
    public final static String DEVICE_NAME = "device_name";

    public final static int ERROR_EMPTY = -1; //Empty
    public final static int ERROR_ACTIVITY_FAIL = 1; // Activity failed
    public final static int ERROR_HUB_OFFLINE = 2; // Hub is offline
    public final static int ERROR_INCORRECT_CREDENTIALS = 3; // Incorrect email and/or password
    public final static int ERROR_SERVER_TIMEOUT = 4; // Server timeout
    public final static int ERROR_START_MULTIPLE_ACTIVITY = 5; // Starting multiple activies is not supported
    public final static int ERROR_INTERNET_CONNECTION = 6; // No internet connection
    public final static int ERROR_UNABLE_GET_DEVICE_STATUS = 7; //Unable to get device state

    /**
     * Message codes continue the numbering after the error codes so one extra can hold either
     * kind.
     */
    public final static int MESSAGE_RELAUNCH_ACTIVITY = 8;
    public final static int MESSAGE_ACTIVITY_LAUNCH_FAILURE = 9;
    
    private HarmonySharedPreferences mPrefs;
    /**
     * Holds the code from the latest intent so onBackPressed can pass it to returnToMain.
     */
    private int errorType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);

        mPrefs = HarmonySharedPreferences.getInstance(getApplicationContext());
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Fragment fragment;
        // A null intent is treated as ERROR_EMPTY with onlyOk false.
        errorType = intent != null ? intent.getIntExtra(ERROR_TYPE, ERROR_EMPTY) : ERROR_EMPTY;
        boolean onlyOk = intent != null && intent.getBooleanExtra("only_ok", false);

        String deviceName;

        if (errorType == ERROR_START_MULTIPLE_ACTIVITY) {
            fragment = new TransparentErrorFragment();
            ((TransparentErrorFragment) fragment).setMessage(getString(R.string.message_start_multiple_activity));
        } else if (errorType == ERROR_INTERNET_CONNECTION) {

            fragment = new TransparentErrorFragment();

            ((TransparentErrorFragment) fragment).setMessage(getString(R.string.message_internet_connection));

        } else if (errorType == ERROR_UNABLE_GET_DEVICE_STATUS) {

            fragment = new TransparentErrorFragment();

            // An empty or missing name is shown as the literal "device".
            deviceName = intent.getStringExtra(DEVICE_NAME);


            ((TransparentErrorFragment) fragment).setMessage(
                  String.format(getString(R.string.unable_device_status), TextUtils.isEmpty(deviceName) ? "device" : deviceName));
        } else if (errorType == MESSAGE_RELAUNCH_ACTIVITY) {
            fragment = new RelaunchActivityFragment();

            deviceName = intent.getStringExtra(DEVICE_NAME);
            
            String activityId = intent.getStringExtra(ACTIVITY_ID);

            // With no name in the intent, the name of the stored activity for ACTIVITY_ID is used;
            // if none is found, the text falls back to "device".
            if (TextUtils.isEmpty(deviceName)) {
                final HarmonyActivity ha = DatabaseManager.getInstance(this).getActivityById(activityId);
                if (ha != null) {
                    deviceName = ha.getName();
                }
            }

            ((RelaunchActivityFragment) fragment).setMessage(
                    String.format(getString(R.string.activity_already_on),
                            TextUtils.isEmpty(deviceName) ? "device" : deviceName));

            ((RelaunchActivityFragment) fragment).setActivityId(activityId);
            
        } else if (errorType == MESSAGE_ACTIVITY_LAUNCH_FAILURE) {
            // The message argument is the fixed label "Door Lock".
            fragment = new ActivityLaunchFailureFragment();

            deviceName = intent.getStringExtra(DEVICE_NAME);
            
            ((ActivityLaunchFailureFragment) fragment).setMessage(
                    String.format(getString(R.string.activity_launch_failure_describe_not_supported),
                            "Door Lock"));

        } else {
            // ERROR_EMPTY, codes 1–4 and any unknown code reach this branch; ErrorFragment gets
            // the code and the onlyOk flag.
            fragment = new ErrorFragment();
            ((ErrorFragment) fragment).setErrorType(errorType);
            ((ErrorFragment) fragment).setOnlyOk(onlyOk);
        }
        if (fragment != null) {
            // Show fragment
            FragmentUtils.showFragment(this, fragment, R.id.fl_error, false);
        } else {
            finish();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            finish();
        }
    }

    @Override
    public void onWarningMessageClick(boolean isSignOut, int errorType) {
        // The sign-out runs before returnToMain, so the step set there is written after it.
        if (isSignOut) {
            Utils.signOut(this, false);
        }
        returnToMain(isSignOut, errorType);
    }

    @Override
    public void onBackPressed() {
        // Back never signs out, but still applies the step for the current code.
        returnToMain(false, errorType);
    }

    private void returnToMain(boolean isSignOut, int errorType) {
        // Hub offline with sign-out sets STEP_LOGIN. Hub offline alone sets STEP_HUBS, broadcasts
        // a card update and stops both services. ERROR_ACTIVITY_FAIL sets STEP_SUCCESS. Other
        // codes leave the step unchanged.
        if (errorType == ERROR_HUB_OFFLINE && isSignOut) {
            mPrefs.setStep(MainActivity.STEP_LOGIN);
        }else if(errorType==ERROR_HUB_OFFLINE) {
            mPrefs.setStep(MainActivity.STEP_HUBS);
            Utils.sendBroadcastUpdateCard(this);
            stopService(new Intent(this, EndpointStateService.class));
            stopService(new Intent(this, HarmonyService.class));
        }else if (errorType == ERROR_ACTIVITY_FAIL) {
            mPrefs.setStep(MainActivity.STEP_SUCCESS);
        }

        // Only a sign-out reopens MainActivity, carrying is_sign_out and the code; otherwise the
        // dialog just finishes.
        if (isSignOut) {
            Intent intent = new Intent(DialogActivity.this, MainActivity.class);
            intent.putExtra("is_sign_out", true);
            intent.putExtra(ERROR_TYPE, errorType);
            startActivity(intent);
        }
        finish();
    }

}
