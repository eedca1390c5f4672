/*
 * Eagerly created singleton that holds the backend host and domain, starting from built-in
 * defaults.
 */
package com.jalnovia.harmony.core;

public class BackendChannel {
    private static final String DEFAULT_HOST_NAME = "https://backend-beta.vendor.example";
    private static final String DEFAULT_DOMAIN = "services-beta.vendor.example";
    private static BackendChannel ourInstance = new BackendChannel();

    private String hostName = DEFAULT_HOST_NAME;
    private String domain = DEFAULT_DOMAIN;

    private BackendChannel() {    }

    public static BackendChannel getInstance() {
        return ourInstance;
    }


    /**
     * Falls back to the default whenever the field is null.
     */
    public String getHostName() {
        if (hostName == null) {
            hostName = DEFAULT_HOST_NAME;
        }
        return hostName;
    }

    /**
     * Null is ignored, so a stored value is only ever replaced by another non-null one.
     */
    public void setHostName(String hostName) {
        if (hostName != null) {
            this.hostName = hostName;
        }
    }

    public String getDomain() {
        if (domain == null) {
            domain = DEFAULT_DOMAIN;
        }
        return domain;
    }

    public void setDomain(String domain) {
        if (domain != null) {
            this.domain = domain;
        }
    }
}
