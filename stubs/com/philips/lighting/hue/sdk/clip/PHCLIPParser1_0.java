package com.philips.lighting.hue.sdk.clip;

import com.philips.lighting.hue.sdk.utilities.PHUtilities;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;
import com.philips.lighting.model.PHSchedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the light SDK's CLIP 1.0 parser, the base of the project's 1.1 parser. It reads the
 * bridge's name, address and software version, light states, schedules with a light or group
 * command and an absolute time, and scenes without an active state. A failed parse returns null
 * and leaves its reason in errorMassage.
 */
public class PHCLIPParser1_0 implements PHCLIPParser {

    protected String errorMassage;

    /**
     * Returns a parser for the same two keys the 1.1 parser accepts, or null for any other key.
     */
    public static PHCLIPParser1_0 getInstance(int key) {
        return key == PHParserFactory.LOCAL_KEY || key == 13364 ? new PHCLIPParser1_0() : null;
    }

    @Override
    public PHBridgeConfiguration parseBridgeConfiguration(JSONObject rootObject) {
        JSONObject config = rootObject.optJSONObject("config");
        if (config == null) {
            config = rootObject;
        }
        final PHBridgeConfiguration bridgeConfig = new PHBridgeConfiguration();
        bridgeConfig.setName(config.optString("name"));
        bridgeConfig.setIpAddress(config.optString("ipaddress"));
        bridgeConfig.setMacAddress(config.optString("mac"));
        bridgeConfig.setSoftwareVersion(config.optString("swversion"));
        return bridgeConfig;
    }

    /**
     * Reads a light's "state" object, or a command body holding the values directly.
     */
    @Override
    public PHLightState parseLightState(JSONObject rootObject) {
        JSONObject state = rootObject.optJSONObject("state");
        if (state == null) {
            state = rootObject;
        }
        final PHLightState lightState = new PHLightState();
        if (state.has("on")) {
            lightState.setOn(state.optBoolean("on"));
        }
        if (state.has("bri")) {
            lightState.setBrightness(state.optInt("bri"));
        }
        if (state.has("hue")) {
            lightState.setHue(state.optInt("hue"));
        }
        if (state.has("sat")) {
            lightState.setSaturation(state.optInt("sat"));
        }
        if (state.has("ct")) {
            lightState.setCt(state.optInt("ct"));
        }
        final JSONArray xy = state.optJSONArray("xy");
        if (xy != null && xy.length() == 2) {
            lightState.setX((float) xy.optDouble(0));
            lightState.setY((float) xy.optDouble(1));
        }
        return lightState;
    }

    @Override
    public List<PHSchedule> parseSchedules(JSONObject rootObject) {
        final List<PHSchedule> schedulesList = new ArrayList<PHSchedule>();
        JSONObject schedules = rootObject.optJSONObject("schedules");
        if (schedules == null) {
            schedules = rootObject;
        }
        final JSONArray identifiers = schedules.names();
        for (int i = 0; identifiers != null && i < identifiers.length(); i++) {
            final String identifier = identifiers.optString(i);
            final JSONObject scheduleObject = schedules.optJSONObject(identifier);
            if (scheduleObject == null) {
                continue;
            }
            final String name = scheduleObject.optString("name");
            if (name.length() == 0) {
                errorMassage = "JSON is missing key: name";
                return null;
            }
            final PHSchedule schedule = new PHSchedule(name);
            schedule.setIdentifier(identifier);
            schedule.setDescription(scheduleObject.optString("description"));

            // The address is "/api/<key>/lights/<id>/state" or "/api/<key>/groups/<id>/action".
            final JSONObject command = scheduleObject.optJSONObject("command");
            if (command != null) {
                final String[] address = command.optString("address").split("/");
                if (address.length > 4 && address[3].equals("groups")) {
                    schedule.setGroupIdentifier(address[4]);
                } else if (address.length > 4 && address[3].equals("lights")) {
                    schedule.setLightIdentifier(address[4]);
                }
                final JSONObject body = command.optJSONObject("body");
                if (body != null) {
                    schedule.setLightState(parseLightState(body));
                }
            }

            final String time = scheduleObject.optString("time");
            if (time.length() > 0) {
                final Date date = PHUtilities.stringToDate(time.length() > 19 ? time.substring(0, 19) : time);
                if (date != null) {
                    schedule.setDate(date);
                }
            }
            schedulesList.add(schedule);
        }
        return schedulesList;
    }

    @Override
    public List<PHScene> parseScene(JSONObject rootObject) {
        final List<PHScene> list = new ArrayList<PHScene>();
        JSONObject scenes = rootObject.optJSONObject("scenes");
        if (scenes == null) {
            scenes = rootObject;
        }
        final JSONArray identifiers = scenes.names();
        for (int i = 0; identifiers != null && i < identifiers.length(); i++) {
            final String identifier = identifiers.optString(i);
            final JSONObject sceneObject = scenes.optJSONObject(identifier);
            if (sceneObject == null) {
                continue;
            }
            final String name = sceneObject.optString("name");
            if (name.length() == 0) {
                errorMassage = "JSON is missing key: name";
                return null;
            }
            final JSONArray lights = sceneObject.optJSONArray("lights");
            if (lights != null) {
                final String[] lightIdentifiers = new String[lights.length()];
                for (int j = 0; j < lightIdentifiers.length; j++) {
                    lightIdentifiers[j] = lights.optString(j);
                }
                final PHScene scene = new PHScene();
                scene.setSceneIdentifier(identifier);
                scene.setName(name);
                scene.setLightIdentifiers(lightIdentifiers);
                list.add(scene);
            }
        }
        return list;
    }
}
