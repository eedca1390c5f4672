/*
 * Holds discovered hubs in a map with string keys; toString prints that map, so setHubs must be
 * called first.
 */
package com.jalnovia.harmony.model;

import java.util.HashMap;

public class DiscoveredHubs {

    private HashMap<String, Hub> hubs;

    public HashMap<String, Hub> getHubs() {
        return hubs;
    }

    public void setHubs(HashMap<String, Hub> hubs) {
        this.hubs = hubs;
    }

    @Override
    public String toString() {
        return hubs.toString();
    }
}
