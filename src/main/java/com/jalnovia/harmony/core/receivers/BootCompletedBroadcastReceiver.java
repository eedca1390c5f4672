/*
 * On boot, restarts the activity update for the saved hub and later sends a card refresh, but only
 * when both an access token and a selected hub id are stored in preferences.
 */
package com.jalnovia.harmony.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.utils.Utils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HarmonySharedPreferences pref = HarmonySharedPreferences.getInstance(context);
        // Both stored values are passed to the service, so if either is empty nothing is started
        // or scheduled.
        if (!TextUtils.isEmpty(pref.getAccessToken()) && !TextUtils.isEmpty(pref.getSelectedHubId())) {
            HarmonyService.startActionUpdateActivities(context, pref.getAccessToken(), pref.getSelectedHubId());
            Handler handler = new Handler();
            // The card refresh is sent 15000 ms (15 s) after the update request, using the
            // application instance from Harmony.getInstance() rather than the receiver's context.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.sendBroadcastUpdateCard(Harmony.getInstance());
                }
            }, 15000);
        }
    }
}
