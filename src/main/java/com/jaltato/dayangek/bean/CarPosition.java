package com.jaltato.dayangek.bean;

import org.json.JSONObject;

/**
 * The last position and state of a car as the platform server reports it. Voltage and mileage
 * are kept as the server's text; time is "yyyy-MM-dd HH:mm:ss".
 */
public class CarPosition {

    private final double latitude;
    private final double longitude;
    private final double speed;
    private final String voltage;
    private final String mileage;
    private final String time;
    private final boolean online;
    private boolean engineOn;
    private boolean locked;
    // set when a remote command changed the state after this report
    private boolean operated;

    public CarPosition(JSONObject json) {
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        speed = json.optDouble("speed", 0);
        voltage = json.optString("voltage");
        mileage = json.optString("mileage");
        time = json.optString("time");
        online = json.optBoolean("online");
        engineOn = json.optBoolean("engineOn");
        locked = json.optBoolean("locked");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getMileage() {
        return mileage;
    }

    public String getTime() {
        return time;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isEngineOn() {
        return engineOn;
    }

    public void setEngineOn(boolean engineOn) {
        this.engineOn = engineOn;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOperated(boolean operated) {
        this.operated = operated;
    }
}
