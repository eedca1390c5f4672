/*
 * Handles menu selections sent as broadcasts. An activity selection starts or ends that activity
 * on the selected hub, or asks for a relaunch, and a device-type selection opens
 * ActionMenuActivity for that type. The activity id or device type is the last path segment of the
 * intent's data URI. Without an access token, only a card update broadcast is sent.
 */
package com.jalnovia.harmony.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.ActionMenuActivity;
import com.jalnovia.harmony.ui.DialogActivity;
import com.jalnovia.harmony.utils.Utils;

public class SonyActionMenuBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_SOURCE = "source";
    private static final String TAG = SonyActionMenuBroadcastReceiver.class.getName();

    /**
     * Static, so the last source value is shared by all receiver instances and replaced on each
     * device-type selection.
     */
    private static String extraSource;

    private Context context;

    private HarmonySharedPreferences mPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        mPrefs = HarmonySharedPreferences.getInstance(context);
        if (TextUtils.isEmpty(mPrefs.getAccessToken())) {
            Utils.sendBroadcastUpdateCard(context);
        } else if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "action = " + action + " data = " + intent.getData());
            if (!TextUtils.isEmpty(action)) {
                if ("com.jalnovia.harmony.ACTIVITY_SELECTED".equals(action)) {
                    Uri uri = intent.getData();
                    // A data URI ending in /activities/42 yields the id "42".
                    String id = uri.getLastPathSegment();
                    HarmonyActivity ha = DatabaseManager.getInstance(context).getActivityById(id);
                    // The running flag is refreshed from the in-memory hub when one is loaded;
                    // otherwise the turn-on value read from the database is kept.
                    if (HubManager.getInstance().getHub() != null) {
                        ha.setTurnOn(HubManager.getInstance().getHub().getRunningActivities().contains(ha.getId()));
                    }
                    // An activity that can be both started and ended and is already running gets a
                    // relaunch prompt instead of a direct start. Otherwise one that can be started
                    // is started with false as the last argument, and anything else is ended.
                    if (ha.isStart() && ha.isEnd() && ha.isTurnOn()) {
                        Intent showDialog = new Intent(context, DialogActivity.class);
                        showDialog.putExtra("device_name", ha.getName());
                        showDialog.putExtra("activity_id", ha.getId());
                        showDialog.putExtra("error_type", DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
                        showDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(showDialog);
                    } else if (ha.isStart()) {
                        HarmonyService.startActionStartActivity(context, mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), id, false);
                        Toast.makeText(context, String.format("Starting %s", ha.getName()), Toast.LENGTH_LONG).show();
                    } else {
                        HarmonyService.startActionEndActivity(context, mPrefs.getAccessToken(), mPrefs.getSelectedHubId(), id);
                        Toast.makeText(context, String.format("Ending %s", ha.getName()), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.jalnovia.harmony.DEVICE_TYPE_SELECTED".equals(action)) {
                    extraSource = intent.getStringExtra(EXTRA_SOURCE);
                    Uri uri = intent.getData();
                    String type = uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(type)) {
                        Intent controlPanel = new Intent(context, ActionMenuActivity.class);
                        controlPanel.putExtra("control_panel_type", type);
                        // The cast makes the call pick the Parcelable overload of putExtra;
                        // branding defaults to true when absent.
                        controlPanel.putExtra("endpoint", (Parcelable) intent.getParcelableExtra("endpoint"));
                        controlPanel.putExtra("branding", intent.getBooleanExtra("branding", true));
                        controlPanel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(controlPanel);
                    }
                }
            }
        }
    }

    /**
     * Callback for a focus change on a view, given the endpoint state, its endpoint info and the
     * view itself.
     */
    public interface OnFocusChangedListener {
        void onFocusChanged(EndPointState state, Endpoint info, View view);
    }
}
