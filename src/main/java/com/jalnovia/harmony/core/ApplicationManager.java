/*
 * Turns launcher shortcuts for predefined hub activities on and off by enabling or disabling
 * components of this package. A table maps each localized activity name to a component suffix that
 * is appended to the package name. Enabling also stores the hub activity id in preferences under
 * the lowercased name, which the shortcut screen reads back, and disabling removes that entry.
 * Names are matched ignoring case, and a name not in the table is ignored.
 */
package com.jalnovia.harmony.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalnovia.harmony.R;

import java.util.HashMap;
import java.util.Set;

public class ApplicationManager {
    public static final String SHORTCUT = "short_cut";
    /**
     * Built once, so the context and string resources of the first getInstance call fix the table
     * for the life of the process.
     */
    private static ApplicationManager ourInstance;
    private Context mContext;
    private HarmonySharedPreferences mPref;
    /**
     * Keys come from string resources, so if two resources resolve to the same text, the later put
     * replaces the earlier suffix.
     */
    private HashMap<String, String> mShortcutsMap = new HashMap<>();

    private ApplicationManager(Context context) {
        mContext = context;
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_tv), ".WatchTv");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_apple_tv), ".WatchAppleTv");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_roku), ".WatchRoku");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_fire_tv), ".WatchFireTv");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_smart_tv), ".WatchSmartTv");
        mShortcutsMap.put(context.getString(R.string.activity_name_good_night), ".GoodNight");
        mShortcutsMap.put(context.getString(R.string.activity_name_thermostat_off), ".ThermostatOff");
        mShortcutsMap.put(context.getString(R.string.activity_name_thermostat_cool), ".ThermostatCool");
        mShortcutsMap.put(context.getString(R.string.activity_name_thermostat_warm), ".ThermostatWarm");
        mShortcutsMap.put(context.getString(R.string.activity_name_lights_on), ".LightsOn");
        mShortcutsMap.put(context.getString(R.string.activity_name_lights_off), ".LightsOff");
        mShortcutsMap.put(context.getString(R.string.activity_name_lights_dim), ".LightsDim");
        mShortcutsMap.put(context.getString(R.string.activity_name_listen_to_sonos), ".ListenToSonos");
        mShortcutsMap.put(context.getString(R.string.activity_name_listen_to_music), ".ListenToMusic");
        mShortcutsMap.put(context.getString(R.string.activity_name_blinds_open), ".BlindsOpen");
        mShortcutsMap.put(context.getString(R.string.activity_name_blinds_close), ".BlindsClosed");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_netflix), ".WatchNetflix");
        mShortcutsMap.put(context.getString(R.string.activity_name_movie_night), ".WatchMovieNight");
        mShortcutsMap.put(context.getString(R.string.activity_name_netflix_movie_night), ".WatchNetflixMovieNight");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_a_movie), ".WatchAMovie");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_a_dvd), ".WatchADvd");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_movie), ".WatchMovie");
        mShortcutsMap.put(context.getString(R.string.activity_name_watch_cable), ".WatchCable");
        mShortcutsMap.put(context.getString(R.string.activity_name_play_ps3), ".PlayPS3");
        mShortcutsMap.put(context.getString(R.string.activity_name_play_ps4), ".PlayPS4");
        mShortcutsMap.put(context.getString(R.string.activity_name_play_xbox), ".PlayXbox");
        mShortcutsMap.put(context.getString(R.string.activity_name_play_wii), ".PlayWii");
        mShortcutsMap.put(context.getString(R.string.activity_name_play_game), ".PlayGame");
        mShortcutsMap.put(context.getString(R.string.activity_name_good_morning), ".GoodMorning");
        mShortcutsMap.put(context.getString(R.string.activity_name_go_to_bed), ".GoToBed");
        mShortcutsMap.put(context.getString(R.string.activity_name_all_lights_off), ".AllLightsOff");
        mShortcutsMap.put(context.getString(R.string.activity_name_all_lights_on), ".AllLightsOn");
        mShortcutsMap.put(context.getString(R.string.activity_name_lights_bright), ".LightsBright");
        mShortcutsMap.put(context.getString(R.string.activity_name_blinds_halfway), ".BlindsHalfway");
        mPref = HarmonySharedPreferences.getInstance(mContext);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized ApplicationManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ApplicationManager(context);
        }
        return ourInstance;
    }

    public Set<String> getPredefinedActivityNames() {
        // Returns the map's live key view, not a copy, so removing from it would remove entries
        // from the table.
        return mShortcutsMap.keySet();
    }


    /**
     * Stops at the first key equal to the name ignoring case; a null or unknown name matches
     * nothing and changes nothing.
     */
    public void enableShortcut(String harmonyActivityName, String harmonyActivityId) {
        for (String key : mShortcutsMap.keySet()) {
            if (key.equalsIgnoreCase(harmonyActivityName)) {
                PackageManager packageManager = mContext.getPackageManager();
                String pkg = mContext.getPackageName();
                String actName = mShortcutsMap.get(key);
                // Example: package com.a with suffix .WatchTv gives the class name com.a.WatchTv.
                ComponentName cm = new ComponentName(pkg, String.format("%s%s", pkg, actName));
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                packageManager.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // The id is stored under the caller's name lowercased, not under the matching
                // table key.
                mPref.setHarmonyActivityId(harmonyActivityName.toLowerCase(), harmonyActivityId);
                return;
            }
        }
    }


    public void disableShortcut(String harmonyActivityName) {
        for (String key : mShortcutsMap.keySet()) {
            if (key.equalsIgnoreCase(harmonyActivityName)) {
                PackageManager packageManager = mContext.getPackageManager();
                String pkg = mContext.getPackageName();
                String actName = mShortcutsMap.get(key);
                if (actName != null) {
                    ComponentName cm = new ComponentName(pkg, String.format("%s%s", pkg, actName));
                    packageManager.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    // Removes the entry under the given name lowercased, the same key
                    // enableShortcut stored it under.
                    mPref.removeHarmonyActivityName(harmonyActivityName.toLowerCase());
                }
                return;
            }
        }

    }

    /**
     * Passes each table key in turn, so every component in the table is disabled and its
     * preference entry removed.
     */
    public void disableAllActivityAlias() {
        for (String key : mShortcutsMap.keySet()) {
            disableShortcut(key);
        }
    }
}
