/*
 * Invisible step that a home-screen shortcut opens to start or stop one hub activity. It reads the
 * activity name from its own component meta-data and resolves the stored activity id and hub id
 * from preferences. It then loads the activity from the database and refreshes its on state from
 * the hub. Depending on what the activity supports and whether it is running, it shows a relaunch
 * dialog or asks the service to start or end it. onResume then logs an analytics event and
 * finishes, so the screen closes right away.
 */
package com.jalnovia.harmony.androidtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalnovia.harmony.androidtv.R;
import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EventConstants;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.log.Logger;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.ui.DialogActivity;

import java.util.HashMap;
import java.util.Map;

public class ShortcutActivity extends Activity {

    /**
     * Both stay null when the meta-data or the name is missing; onResume still sends them in the
     * event.
     */
    private String harmonyActivityName;
    private String harmonyActivityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_cut);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                harmonyActivityName = metaData.getString(ApplicationManager.SHORTCUT, null);
                if (harmonyActivityName != null) {
                    HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(getApplicationContext());
                    // Names are lowercased both here and when the shortcut is enabled, so the
                    // lookup matches whatever the name's case.
                    harmonyActivityId = prefs.getHarmonyActivityId(harmonyActivityName.toLowerCase());
                    String selectedHubId = prefs.getSelectedHubId();
                    // Without a stored id or a selected hub, nothing is started, ended or titled;
                    // only the layout shows until onResume finishes.
                    if (!TextUtils.isEmpty(harmonyActivityId) && !TextUtils.isEmpty(selectedHubId)) {
                        HarmonyActivity harmonyActivity = DatabaseManager.getInstance(this).getActivityById(harmonyActivityId);
                        if (HubManager.getInstance().getHub() != null) {
                            // The hub's list of running activities overrides the stored on flag;
                            // with no hub, the value loaded from the database decides.
                            harmonyActivity.setTurnOn(HubManager.getInstance().getHub().getRunningActivities().contains(harmonyActivity.getId()));
                        }
                        // Example: an activity that can start and end and is running leads to the
                        // relaunch dialog. One that can start but is off, or cannot end, is
                        // started. One that cannot start is ended.
                        if (harmonyActivity.isStart() && harmonyActivity.isEnd() && harmonyActivity.isTurnOn()) {
                            Intent dialog = new Intent(ShortcutActivity.this, DialogActivity.class);
                            dialog.putExtra("device_name", harmonyActivity.getName());
                            dialog.putExtra("activity_id", harmonyActivity.getId());
                            dialog.putExtra("error_type", DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
                            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialog);
                        } else if (harmonyActivity.isStart()) {
                            HarmonyService.startActionStartActivity(this, prefs.getAccessToken(), selectedHubId, harmonyActivity.getId(), false);
                            Toast.makeText(this, String.format("Starting %s", harmonyActivity.getName()), Toast.LENGTH_LONG).show();
                        } else {
                            HarmonyService.startActionEndActivity(this, prefs.getAccessToken(), selectedHubId, harmonyActivity.getId());
                            Toast.makeText(this, String.format("Ending %s", harmonyActivity.getName()), Toast.LENGTH_LONG).show();
                        }
                        TextView title = (TextView) findViewById(R.id.title);
                        // An activity that cannot be started is being ended, and the title says so.
                        title.setText(String.format(harmonyActivity.isStart() ? "Starting %s" : "Ending %s", harmonyActivityName));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().log(e);
        }
    }

    protected void onResume() {
        super.onResume();

        // A capacity of two matches the two keys put into the event.
        Map<String, String> params = new HashMap<>(2);
        params.put(EventConstants.KeysOfEvents.ACTIVITY_NAME, harmonyActivityName);
        params.put(EventConstants.KeysOfEvents.ACTIVITY_ID, harmonyActivityId);
        FlurryAgent.logEvent(EventConstants.Events.APP_STARTED_FROM_HOME_DUX_EVENT, params);
        Log.d("FlurryAgent", "on resume sent");

        // Finishing in onResume keeps the shortcut from leaving a screen behind; the toast and the
        // service request carry on without this activity.
        finish();
    }
}
