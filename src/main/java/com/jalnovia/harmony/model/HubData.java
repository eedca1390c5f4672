package com.jalnovia.harmony.model;

/**
 * The "data" part of a hub's discovery response: hub name, account e-mail (user) and firmware
 * version (fw). Filled by Gson, so field names are the JSON keys.
 */
public class HubData {

    /**
     * Renaming a field makes Gson leave it null, because no JSON key matches it any more.
     */
    private String name;
    private String user;
    private String fw;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFw() {
        return fw;
    }

    public void setFw(String fw) {
        this.fw = fw;
    }
}
