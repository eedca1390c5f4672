package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics agent: takes the calls the app makes and sends nothing. Once logging
 * is enabled, each event is written as one log line.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static volatile boolean sLogEnabled;

    private FlurryAgent() {
    }

    /**
     * Ignores both arguments, unlike Flurry, which starts its session.
     */
    public static void init(Context context, String apiKey) {
    }

    public static void setCaptureUncaughtExceptions(boolean captureExceptions) {
    }

    public static void setLogEnabled(boolean logEnabled) {
        sLogEnabled = logEnabled;
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEnabled) {
            Log.d(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
        }
    }
}
