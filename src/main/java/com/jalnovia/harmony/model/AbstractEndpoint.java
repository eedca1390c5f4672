/*
 * Base for endpoint models: it holds the id, name, visibility and ordering position every endpoint
 * shares, plus the type name strings. Two abstract hooks let each subclass give its action menu
 * type and build its menu item.
 */
package com.jalnovia.harmony.model;

public abstract class AbstractEndpoint {

    /**
     * Endpoint kinds are named by fixed lowercase strings and compared as plain strings.
     */
    public static final String TYPE_LAMP = "lamp";
    public static final String TYPE_THERMOSTAT = "thermostat";
    public static final String TYPE_COVERING = "covering";
    public static final String TYPE_SENSOR = "sensor";
    public static final String TYPE_BSENSOR = "bsensor";
    public static final String TYPE_PLUG = "plug";
    public static final String TYPE_LOCK = "lock";
    public static final String TYPE_MULTI = "multi";

    protected String id;
    protected String name;
    protected boolean isVisible;
    protected int position;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Each subclass names its menu type here and builds the ActionMenuModel for it below.
     */
    public abstract String getActionMenuType();

    public abstract ActionMenuModel generateActionMenuItem();
}
