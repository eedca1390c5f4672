/*
 * Only setters here; the SDK class also has getters such as getIpAddress, absent here.
 */
package com.philips.lighting.model;

/**
 * Stand-in for the light SDK's PHBridgeConfiguration: the bridge's name, address, software version
 * and clock settings.
 */
public class PHBridgeConfiguration {

    private String name;
    private String ipAddress;
    private String macAddress;
    private String softwareVersion;
    private String timeZone;
    private String localTime;

    public void setName(String name) {
        this.name = name;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }
}
