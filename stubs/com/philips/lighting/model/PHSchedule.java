/*
 * Only setters here, so stored values cannot be read back; the SDK class also offers getters such
 * as getName and getDate.
 */
package com.philips.lighting.model;

import java.util.Date;

/**
 * Stand-in for the light SDK's PHSchedule: a timed command for a light, a group or a scene, with
 * its date, recurrence, random spread and timer length.
 */
public class PHSchedule {

    private String name;
    private String identifier;
    private String description;
    private String groupIdentifier;
    private String lightIdentifier;
    private String sceneIdentifier;
    private PHLightState lightState;
    private Date created;
    private boolean localTime;
    private int recurringDays;
    private Date date;
    private int recurringTimerInterval;
    private int randomTime;
    private int timer;

    public PHSchedule(String name) {
        this.name = name;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public void setLightIdentifier(String lightIdentifier) {
        this.lightIdentifier = lightIdentifier;
    }

    public void setSceneIdentifier(String sceneIdentifier) {
        this.sceneIdentifier = sceneIdentifier;
    }

    public void setLightState(PHLightState lightState) {
        this.lightState = lightState;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setLocalTime(boolean localTime) {
        this.localTime = localTime;
    }

    public void setRecurringDays(int recurringDays) {
        this.recurringDays = recurringDays;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setRecurringTimerInterval(int recurringTimerInterval) {
        this.recurringTimerInterval = recurringTimerInterval;
    }

    public void setRandomTime(int randomTime) {
        this.randomTime = randomTime;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }
}
