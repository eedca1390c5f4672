package com.jalnovia.harmony.model;

/**
 * A static entry of the settings row on the home screen; it is identified by its title.
 */
public class SettingsItem {

    private String title;
    /**
     * 0 until set; Android resource ids are never 0.
     */
    private int iconResId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
