/*
 * Holds the current Hub in an eagerly created process-wide singleton; getHub returns null until
 * setHub is called.
 */
package com.jalnovia.harmony.core;

import com.jalnovia.harmony.log.Logger;
import com.jalnovia.harmony.model.Hub;

public class HubManager {

    private static final String TAG = "HubManager";
    private Logger logger = Logger.getInstance();
    private Hub hub;

    /**
     * Built at class load, so getInstance needs no locking.
     */
    private static HubManager ourInstance = new HubManager();

    public static HubManager getInstance() {
        return ourInstance;
    }

    private HubManager() {
    }

    public Hub getHub() {
        return hub;
    }

    public void setHub(Hub hub) {
        this.hub = hub;
    }
}
