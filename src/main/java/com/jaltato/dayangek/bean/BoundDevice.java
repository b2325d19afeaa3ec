package com.jaltato.dayangek.bean;

import org.json.JSONObject;

/**
 * One binding on the platform server: the device (server id and device code, the terminal's
 * serial number) and the phone of the account it is bound to.
 */
public class BoundDevice {

    public String phone;
    private final String deviceId;
    private final String deviceCode;

    public BoundDevice(JSONObject json) {
        deviceId = json.optString("deviceId");
        deviceCode = json.optString("deviceCode");
        phone = json.optString("phone");
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }
}
