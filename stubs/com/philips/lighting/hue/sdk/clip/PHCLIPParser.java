package com.philips.lighting.hue.sdk.clip;

import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;
import com.philips.lighting.model.PHSchedule;

import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the light SDK's PHCLIPParser: reads the bridge's JSON answers into model objects.
 */
public interface PHCLIPParser {

    PHBridgeConfiguration parseBridgeConfiguration(JSONObject rootObject);

    PHLightState parseLightState(JSONObject rootObject);

    List<PHSchedule> parseSchedules(JSONObject rootObject);

    List<PHScene> parseScene(JSONObject rootObject);
}
