/*
 * Turns an error broadcast into feedback for the user: a long toast for the
 * start-multiple-activity case, otherwise a DialogActivity carrying the error details. Nothing
 * happens when no access token is stored.
 */
package com.jalnovia.harmony.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.ui.DialogActivity;

import java.net.HttpURLConnection;

public class EventErrorBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Other actions are ignored, and so are errors that arrive while the access token is
        // empty.
        if ("com.jalnovia.harmony.ERROR".equals(action) &&
                !TextUtils.isEmpty(HarmonySharedPreferences.getInstance(context).getAccessToken())) {
            if (intent.getIntExtra("error_type", DialogActivity.ERROR_EMPTY) == DialogActivity.ERROR_START_MULTIPLE_ACTIVITY) {
                Toast.makeText(context, context.getString(R.string.message_start_multiple_activity), Toast.LENGTH_LONG).show();
            } else {
                // Extras are copied over with defaults when the sender gave none: error_type
                // ERROR_EMPTY, only_ok false, and code 408 (HTTP_CLIENT_TIMEOUT).
                Intent errorDialogIntent = new Intent(context, DialogActivity.class);
                errorDialogIntent.putExtra("error_type", intent.getIntExtra("error_type", DialogActivity.ERROR_EMPTY));
                errorDialogIntent.putExtra("only_ok", intent.getBooleanExtra("only_ok", false));
                errorDialogIntent.putExtra("code", intent.getIntExtra("code", HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                // NEW_TASK is needed to start an activity from a receiver's context, which is not
                // an activity.
                errorDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(errorDialogIntent);
            }
        }
    }
}
