/*
 * Hosts one device control panel, picked from an intent extra, and sends the panel's state changes
 * to the hub. Both the launch intent and later intents go through onNewIntent, which builds a
 * control fragment and hands it the endpoint and branding flag; an unknown type or the close flag
 * finishes the activity instead. The fragment reports changes through onUpdateHub. updateHub
 * debounces them on a main-thread handler, then starts the hub action, saves the states and
 * broadcasts them locally. A 30-second countdown restarted by each update closes the idle panel,
 * and losing window focus closes it at once.
 */
package com.jalnovia.harmony.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.ui.fragment.controlpanel.BlindControlFragment;
import com.jalnovia.harmony.ui.fragment.controlpanel.CommonControlPanelFragment;
import com.jalnovia.harmony.ui.fragment.controlpanel.LampControlFragment;
import com.jalnovia.harmony.ui.fragment.controlpanel.OnUpdateDataListener;
import com.jalnovia.harmony.ui.fragment.controlpanel.PlugControlFragment;
import com.jalnovia.harmony.ui.fragment.controlpanel.ThermostatControlFragment;
import com.jalnovia.harmony.utils.FragmentUtils;

public class ActionMenuActivity extends Activity implements OnUpdateDataListener {

    private static final String TAG = ActionMenuActivity.class.getSimpleName();

    /**
     * When true, both onCreate and onNewIntent finish without showing any panel.
     */
    public final static String EXTRA_CLOSE = "close";
    /**
     * Compared case-insensitively with "thermostat", "lamp", "covering" and "plug"; any other
     * value, or none, makes onNewIntent finish.
     */
    public final static String EXTRA_CONTROL_PANEL_TYPE = "control_panel_type";

    /**
     * Created lazily in updateHub on the main looper; runnable holds the pending delayed update so
     * a newer change can cancel it.
     */
    private Handler handler;
    private Runnable runnable;
    private CountDownTimer timer;
    private boolean isPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        boolean isClose = intent.getBooleanExtra(EXTRA_CLOSE, false);

        if (isClose) {
            finish();
        } else {
            setContentView(R.layout.control_panel_activity);
            // The launch intent is passed through onNewIntent so first launch and later intents
            // build the panel the same way.
            onNewIntent(getIntent());
        }

        // Not started here; updateHub and onUpdateTimer call start(), which restarts the
        // countdown, so the panel finishes 30 s after the last of those calls.
        timer = new CountDownTimer(30000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any loss of window focus closes the panel.
        if (!hasFocus) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "Inside onNewIntent intent: " + intent);

        CommonControlPanelFragment fragment = null;

        String controlPanelType = intent.getStringExtra(EXTRA_CONTROL_PANEL_TYPE);
        boolean isClose = intent.getBooleanExtra(EXTRA_CLOSE, false);
        
        if (isClose) {
            finish();
        } else {
            if ("thermostat".equalsIgnoreCase(controlPanelType)) {
                fragment = new ThermostatControlFragment();
            } else if ("lamp".equalsIgnoreCase(controlPanelType)) {
                fragment = new LampControlFragment();
            } else if ("covering".equalsIgnoreCase(controlPanelType)) {
                fragment = new BlindControlFragment();
            } else if ("plug".equalsIgnoreCase(controlPanelType)) {
                fragment = new PlugControlFragment();
            }
        }

        if (fragment != null) {
            fragment.setType(controlPanelType);
            // The endpoint comes from the "endpoint" parcelable extra; branding defaults to true
            // when the extra is absent.
            fragment.setEndpoint((Endpoint) intent.getParcelableExtra("endpoint"));
            fragment.setBranding(intent.getBooleanExtra("branding", true));
            FragmentUtils.showFragment(this, fragment, R.id.rl_content, false);
        } else {
            finish();
        }
    }

    /**
     * Call Harmony Hub action
     */
    private void updateHub(final EndPointState state, final Endpoint endpoint) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Cancelling the pending runnable collapses rapid changes into one send with the latest
        // state: changes at 0 ms and 200 ms give a single run at about 500 ms.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        if (timer != null) {
            // A state change counts as activity and restarts the idle countdown.
            timer.start();
        }

        runnable = new Runnable() {
            @Override
            public void run() {

                // A group endpoint sends the action to all its member ids; a plain endpoint, whose
                // getEndpoints is null, sends just its own id.
                HarmonyService.startActionSetEndpoint(Harmony.getInstance(),
                        HarmonySharedPreferences.getInstance(Harmony.getInstance()).getAccessToken(),
                        HarmonySharedPreferences.getInstance(Harmony.getInstance()).getSelectedHubId(),
                        endpoint.getEndpoints() == null ? new String[]{endpoint.getId()}
                                : endpoint.getEndpoints(), state);

                // For a group, each member gets its own saved state and broadcast, flagged with
                // isUpdated.
                if (endpoint.getEndpoints() != null && endpoint.getEndpoints().length > 0) {
                    try {
                        // Each member gets its own clone: a local broadcast carries the object
                        // itself, delivered later.
                        for (String endId : endpoint.getEndpoints()) {
                            EndPointState es = (EndPointState) state.clone();
                            es.setId(endId);
                            DatabaseManager.getInstance(Harmony.getInstance())
                                    .saveEndpointState(es, endpoint.getType());
                            Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                            intent.putExtra("id", es.getId());
                            intent.putExtra("state", es);
                            intent.putExtra("isUpdated", true);
                            LocalBroadcastManager.getInstance(Harmony.getInstance())
                                    .sendBroadcast(intent);
                        }
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

                // The state under the endpoint's own id is saved and broadcast after any members,
                // without the isUpdated extra.
                DatabaseManager.getInstance(Harmony.getInstance())
                        .saveEndpointState(state, endpoint.getType());

                Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                intent.putExtra("id", state.getId());
                intent.putExtra("state", state);
                LocalBroadcastManager.getInstance(Harmony.getInstance())
                        .sendBroadcast(intent);

                state.clearParams();
            }
        };
        // The 300 ms delay is the debounce window that the removeCallbacks above relies on.
        handler.postDelayed(runnable, 300);
    }

    @Override
    public void onUpdateHub(EndPointState es, Endpoint endpoint) {
        // The state is marked changed before the delayed update is scheduled.
        es.setChanged(true);
        updateHub(es, endpoint);
    }

    @Override
    public void onUpdateTimer() {
        // Lets a fragment keep the panel open on interactions that send no hub update.
        if (timer != null) {
            timer.start();
        }
    }
}
