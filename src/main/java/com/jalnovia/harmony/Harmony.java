/*
 * Application subclass that wires up process-wide singletons at startup and tracks how many
 * activities are in the foreground. onCreate points the backend channel at the host and domain
 * from a bundled environment file and restores the selected hub. It then opens the database,
 * starts analytics, and clears the in-progress step flag when the background service is not
 * running. Other code reaches this object through the static instance set in onCreate, so
 * getInstance returns null until the application has been created.
 */
package com.jalnovia.harmony;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.BackendChannel;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Harmony extends Application {
    /**
     * Set in onCreate; static so code that holds no Context can still reach the application.
     */
    private static Harmony instance;

    private BackendChannel mBackendChannel;

    private DatabaseManager mDatabaseManager;
    private HarmonySharedPreferences mPrefs;
    private HubManager mHubManager;
    private ApplicationManager mApplicationManager;

    /**
     * Incremented on resume and decremented on pause, so it counts activities currently between
     * those two callbacks; zero means none is in front.
     */
    private int mCountActivitiesStarted;

    public void onCreate() {
        super.onCreate();

        instance = this;
        mPrefs = HarmonySharedPreferences.getInstance(getApplicationContext());
        mBackendChannel = BackendChannel.getInstance();
        mCountActivitiesStarted = 0;

        // A read or parse failure is only printed, so neither setter runs and the channel keeps
        // its built-in host and domain.
        try {
            JSONObject json = new JSONObject(Utils.readFromAssets(this, "environment.json"));
            mBackendChannel.setHostName(json.optString("tabascoHostAddress"));
            mBackendChannel.setDomain(json.optString("hubDomain"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mHubManager = HubManager.getInstance();
        mHubManager.setHub(mPrefs.getSelectedHub());

        mDatabaseManager = DatabaseManager.getInstance(getApplicationContext());

        FlurryAgent.init(this, getString(R.string.FLURRY_API_KEY));
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);

        // With the service not running no step can be in progress, so a flag still set in
        // preferences is cleared here.
        if (!isServiceRunning(HarmonyService.class)) {
            mPrefs.setStepInProcess(false);
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCountActivitiesStarted++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mCountActivitiesStarted--;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static Harmony getInstance() {
        return instance;
    }

    public int getCountActivitiesStarted() {
        return mCountActivitiesStarted;
    }

    /**
     * Updates the live channel and also persists the value; onCreate takes the domain from the
     * environment file, not from these preferences.
     */
    public void setDomainName(String domainName) {
        mBackendChannel.setDomain(domainName);
        mPrefs.setDomain(domainName);
    }

    /**
     * Walks every running service the system reports and compares fully qualified class names
     * exactly.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
