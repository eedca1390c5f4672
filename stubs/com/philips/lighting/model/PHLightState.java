package com.philips.lighting.model;

/**
 * Stand-in for the light SDK's PHLightState: the state values a light command carries. A value
 * left null is not part of the command.
 */
public class PHLightState {

    /**
     * Lacks the SDK's alert, effect and transition time.
     */
    private Boolean on;
    private Integer brightness;
    private Integer hue;
    private Integer saturation;
    private Float x;
    private Float y;
    private Integer ct;

    public void setOn(Boolean on) {
        this.on = on;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    public void setHue(Integer hue) {
        this.hue = hue;
    }

    public void setSaturation(Integer saturation) {
        this.saturation = saturation;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }
}
