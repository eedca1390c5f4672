/*
 * String constants for the user-config content provider, broadcast intent actions, selection
 * actions and row type tags shared across the app.
 */
package com.jalnovia.harmony.utils;

public class Constants {
    public static final String PATH_ACTIVITIES_AND_DEVICES = "activities_and_devices";
    /**
     * Spells out SCHEME_CONTENT + SEPARATOR_SCHEME + AUTHORITIES_LOGI + "/" +
     * PATH_ACTIVITIES_AND_DEVICES, so a change to any of those parts must also be made in this
     * literal.
     */
    public static final String URI_FOR_CONTENT_PROVIDER =
            "content://com.jalnovia.harmony.sony.provider.UserConfigProvider/activities_and_devices";
    public static final String AUTHORITIES_LOGI = "com.jalnovia.harmony.sony.provider.UserConfigProvider";
    public static final String SEPARATOR_SCHEME = "://";
    public static final String SCHEME_CONTENT = "content";
    public static final String SCHEME_LOGI = "logi";


    /**
     * These actions share the com.jalnovia.harmony prefix, unlike the two PACKAGE_SONY-based
     * actions below.
     */
    public static final String INTENT_ACTION_ERROR = "com.jalnovia.harmony.ERROR";
    public static final String INTENT_ACTION_UPDATE_HUBS = "com.jalnovia.harmony.UPDATE_HUBS";
    public static final String INTENT_ACTION_VALIDATE_CREDENTIALS =
            "com.jalnovia.harmony.VALIDATE_CREDENTIALS";
    public static final String INTENT_ACTION_UPDATE_STATE = "com.jalnovia.harmony.UPDATE_STATE";
    /**
     * These two actions use the PACKAGE_SONY prefix instead of com.jalnovia.harmony, so receivers must
     * match the exact string.
     */
    public static final String INTENT_ACTION_SIGN_OUT =
            "com.sony.dtv.actionmenu.plugin.harmony.intent.action.SIGN_OUT";
    public static final String INTENT_ACTION_UPDATE_CARD =
            "com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD";

    public static final String ACTION_ACTIVITY_SELECTED = "com.jalnovia.harmony.ACTIVITY_SELECTED";
    public static final String ACTION_DEVICE_TYPE_SELECTED = "com.jalnovia.harmony.DEVICE_TYPE_SELECTED";

    /**
     * Type tags are compared as exact strings; TYPE_HEADER is upper case while the group tags are
     * lower case with underscores, so "HEADER" and "group_header" are distinct values.
     */
    public static final String TYPE_GROUP_HEADER = "group_header";
    public static final String TYPE_HEADER = "HEADER";
    public static final String TYPE_GROUP_ACTIVITY = "group_activity";
    public static final String TYPE_GROUP_DEVICES = "group_device_control";
    public static final String PACKAGE_SONY = "com.sony.dtv.actionmenu.plugin.harmony";
}
