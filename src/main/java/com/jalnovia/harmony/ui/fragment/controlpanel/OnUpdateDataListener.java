/*
 * Callbacks from the control panels: onUpdateHub carries an edited state with its endpoint, and
 * onUpdateTimer follows user interactions.
 */
package com.jalnovia.harmony.ui.fragment.controlpanel;

import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;

public interface OnUpdateDataListener {

    void onUpdateHub(EndPointState state, Endpoint endpoint);

    void onUpdateTimer();
}
