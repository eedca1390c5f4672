package com.jalnovia.harmony.model;

/**
 * The "response" part of a discovered hub, filled by Gson (field names are the JSON keys) or from
 * the hubs table.
 */
public class Response {

    private String code;
    private String msg;
    /**
     * Null when the JSON has no data object, so callers must check it before reading a hub name or
     * firmware.
     */
    private HubData data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public HubData getData() {
        return data;
    }

    public void setData(HubData data) {
        this.data = data;
    }
}
