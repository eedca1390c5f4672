/*
 * Persists app settings in one private SharedPreferences file through a lazily created singleton:
 * the auth token, backend host and domain, the selected hub, per-activity ids, list position,
 * onboarding step and several flags. String and int values go through private helpers that return
 * null or -1 when a key is absent, while the boolean, step and menu-type accessors read the file
 * directly with their own defaults. String and int writes use commit, which writes synchronously,
 * whereas the boolean, step and menu-type writes use apply, which returns before the disk write
 * finishes.
 */
package com.jalnovia.harmony.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnovia.harmony.model.Hub;

public class HarmonySharedPreferences {
    /**
     * Created on the first getInstance call and reused afterwards, so only the Context passed that
     * first time is used to open the file.
     */
    private static HarmonySharedPreferences ourInstance;

    private static String PREF_NAME = "com.jalnovia.harmony.gtv";
    private static String PREF_FIRST_START_INTRO = "is_first_start_intro";
    private static String PREF_FIRST_CACHE = "is_first_cache";
    private static String ACCESS_TOKEN = "access_token";
    private static String SELECTED_HUB_ID = "selected_hub_id";
    private static String SELECTED_HUB_NAME = "selected_hub_name";
    private static String SELECTED_HUB_EMAIL = "selected_hub_email";
    private static String HOST_NAME = "host_name";
    private static String DOMAIN = "domain";
    private static String SELECTED_LAST_ROW = "selected_last_row";
    private static String SELECTED_LAST_INDEX = "selected_last_index";
    private static String STEP_IN_PROCESS = "step_in_process";
    private static String STEP = "step";
    private static String PREF_TYPE_ACTION_MENU = "pref_type_action_menu";

    /**
     * Synchronized so two threads calling this at once cannot both see null and create two
     * instances.
     */
    public static synchronized HarmonySharedPreferences getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new HarmonySharedPreferences(context);
        }
        return ourInstance;
    }

    private SharedPreferences mSharedPreferences;

    private HarmonySharedPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return getStringFromPref(ACCESS_TOKEN);
    }

    public void setAccessToken(String accessToken) {
        setStringToPref(ACCESS_TOKEN, accessToken);
    }

    public String getSelectedHubId() {
        return getStringFromPref(SELECTED_HUB_ID);
    }

    public void setSelectedHubId(String selectedHubId) {
        setStringToPref(SELECTED_HUB_ID, selectedHubId);
    }

    public String getHostName() {
        return getStringFromPref(HOST_NAME);
    }

    public void setHostName(String hostName) {
        setStringToPref(HOST_NAME, hostName);
    }

    public String getDomain() {
        return getStringFromPref(DOMAIN);
    }

    public void setDomain(String domain) {
        setStringToPref(DOMAIN, domain);
    }

    /**
     * A null hub removes the id, name and email keys in one edit, so a later getSelectedHub sees
     * null for all three.
     */
    public void saveSelectedHub(Hub hub) {
        if (hub != null) {
            setStringToPref(SELECTED_HUB_ID, hub.getId());
            setStringToPref(SELECTED_HUB_NAME, hub.getName());
            setStringToPref(SELECTED_HUB_EMAIL, hub.getEmail());
        } else {
            mSharedPreferences.edit().remove(SELECTED_HUB_ID)
                    .remove(SELECTED_HUB_NAME)
                    .remove(SELECTED_HUB_EMAIL)
                    .apply();
        }
    }

    /**
     * Always returns a new Hub, even when nothing was saved; in that case its id, email and name
     * are null, so callers must test the fields rather than the object.
     */
    public Hub getSelectedHub() {
        Hub hub = new Hub();
        hub.setId(getStringFromPref(SELECTED_HUB_ID));
        hub.setEmail(getStringFromPref(SELECTED_HUB_EMAIL));
        hub.setName(getStringFromPref(SELECTED_HUB_NAME));
        return hub;
    }

    /**
     * The activity name itself is the key, in the same file as the fixed keys above, so clearPrefs
     * removes these entries along with everything else.
     */
    public String getHarmonyActivityId(String harmonyActivityName) {
        return getStringFromPref(harmonyActivityName);
    }

    public void setHarmonyActivityId(String harmonyActivityName, String harmonyActivityId) {
        setStringToPref(harmonyActivityName, harmonyActivityId);
    }

    public void setSelectedRow(int value) {
        setIntToPref(SELECTED_LAST_ROW, value);
    }

    public int getSelectedRow() {
        return getIntFromPref(SELECTED_LAST_ROW);
    }

    public void setSelectedIndex(String index) {
        setStringToPref(SELECTED_LAST_INDEX, index);
    }

    public String getSelectedIndex() {
        return getStringFromPref(SELECTED_LAST_INDEX);
    }

    public void removeHarmonyActivityName(String harmonyActivityName) {
        mSharedPreferences.edit().remove(harmonyActivityName).commit();
    }

    /**
     * Removes every key, so afterwards isFirstStart and isFirstCache report true again and getStep
     * and getTypeActionMenu return 1.
     */
    public void clearPrefs() {
        mSharedPreferences.edit().clear().commit();
    }

    private void setStringToPref(String pref_name, String prefValue) {
        mSharedPreferences.edit().putString(pref_name, prefValue).commit();
    }

    /**
     * Null is the default for a missing key, and every public string getter passes it on
     * unchanged.
     */
    private String getStringFromPref(String pref_name) {
        return mSharedPreferences.getString(pref_name, null);
    }

    private void setIntToPref(String pref_name, int value) {
        mSharedPreferences.edit().putInt(pref_name, value).commit();
    }

    /**
     * A missing int reads as -1, for example getSelectedRow before any setSelectedRow call.
     */
    private int getIntFromPref(String pref_name) {
        return mSharedPreferences.getInt(pref_name, -1);
    }

    /**
     * True until setFirstStart writes false; only clearPrefs makes it true again.
     */
    public boolean isFirstStart() {
        return mSharedPreferences.getBoolean(PREF_FIRST_START_INTRO, true);
    }

    public void setFirstStart() {
        mSharedPreferences.edit().putBoolean(PREF_FIRST_START_INTRO, false).apply();
    }

    public void setStep(int step) {
        mSharedPreferences.edit().putInt(STEP, step).apply();
    }

    public int getStep() {
        return mSharedPreferences.getInt(STEP, 1);
    }

    public void setStepInProcess(boolean pref) {
        mSharedPreferences.edit().putBoolean(STEP_IN_PROCESS, pref).apply();
    }

    public boolean isStepInProcess() {
        return mSharedPreferences.getBoolean(STEP_IN_PROCESS, false);
    }

    public void setFirstCache(boolean isFirst) {
        mSharedPreferences.edit().putBoolean(PREF_FIRST_CACHE, isFirst).apply();
    }

    public boolean isFirstCache() {
        return mSharedPreferences.getBoolean(PREF_FIRST_CACHE, true);
    }

    public void setTypeActionMenu(int type) {
        mSharedPreferences.edit().putInt(PREF_TYPE_ACTION_MENU, type).apply();
    }

    public int getTypeActionMenu() {
        return mSharedPreferences.getInt(PREF_TYPE_ACTION_MENU, 1);
    }
}
