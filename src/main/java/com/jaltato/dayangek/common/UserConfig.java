/*
 * Keeps the logged-in session as plain public fields, grouped into login, bound-device and
 * car-state values, which other code reads and writes directly. No method here guards or checks a
 * write; each field holds whatever was last assigned. clear() is the only behaviour: it returns
 * every field to its declared starting value in one pass, so a new login starts from the same
 * state as a fresh object.
 */
package com.jaltato.dayangek.common;

import com.jaltato.dayangek.bean.CarPosition;

/**
 * The session in memory: who is logged in, which device is bound and the car's last known state.
 * PhoneApplication fills it from the stored login row and the user_message table.
 */
public class UserConfig {

    // login
    public boolean loggedIn = false;
    public String loginId;
    public String userName;
    public String password;
    public String token;
    public long loginTime = 0;
    public long lastLoginTime = 0;
    public String memberId;
    public String sessionToken;
    // 1 = sub-user
    public int userType = 0;
    public int status = 0;
    public String cache;
    public int startupState = 0;

    // bound device
    public boolean deviceBound = false;
    public String deviceNumber;
    public String btImei;
    public String btMac;
    public int deviceState = 0;
    public String deviceNick;
    public int deviceType = 0;
    public String deviceVersion;
    public String deviceImei;
    public String deviceIccid;
    public String deviceModel;
    public String deviceSn;
    public String deviceStatusText;
    public String boundDeviceId;
    public String bindToken;
    public int bindFlag = 0;
    public String pendingDevice;
    public String pendingBindName;
    public int expireState = 0;
    public String carTypeName;
    public int carTypeId = 0;
    public String carTypeLogo;

    // car state
    public int carState = 0;
    /**
     * Null until a position is assigned, and null again after clear().
     */
    public CarPosition lastPosition;
    public long lastPositionTime = 0;
    public String mileage;
    public String onlineText;
    public boolean needRefresh = false;

    /**
     * Ends the login in memory: every field goes back to its initial value. The stored login row
     * and the device rows stay in the database.
     */
    public void clear() {
        // A fresh instance supplies the reset values, so they always match the initialisers above.
        // A field added to the class needs its own line below, or its value would outlive the
        // login.
        UserConfig empty = new UserConfig();
        // The assignments are independent of one another, so their order does not matter. For
        // example, loggedIn goes back to false and loginId to null.
        loggedIn = empty.loggedIn;
        loginId = empty.loginId;
        userName = empty.userName;
        password = empty.password;
        token = empty.token;
        loginTime = empty.loginTime;
        lastLoginTime = empty.lastLoginTime;
        memberId = empty.memberId;
        sessionToken = empty.sessionToken;
        userType = empty.userType;
        status = empty.status;
        cache = empty.cache;
        startupState = empty.startupState;
        // The bound-device group resets too, so deviceBound is false and btMac is null until a
        // device is bound again.
        deviceBound = empty.deviceBound;
        deviceNumber = empty.deviceNumber;
        btImei = empty.btImei;
        btMac = empty.btMac;
        deviceState = empty.deviceState;
        deviceNick = empty.deviceNick;
        deviceType = empty.deviceType;
        deviceVersion = empty.deviceVersion;
        deviceImei = empty.deviceImei;
        deviceIccid = empty.deviceIccid;
        deviceModel = empty.deviceModel;
        deviceSn = empty.deviceSn;
        deviceStatusText = empty.deviceStatusText;
        boundDeviceId = empty.boundDeviceId;
        bindToken = empty.bindToken;
        bindFlag = empty.bindFlag;
        pendingDevice = empty.pendingDevice;
        pendingBindName = empty.pendingBindName;
        expireState = empty.expireState;
        carTypeName = empty.carTypeName;
        carTypeId = empty.carTypeId;
        carTypeLogo = empty.carTypeLogo;
        carState = empty.carState;
        // Only this object's reference is dropped; a CarPosition that other code still holds is
        // left as it was.
        lastPosition = empty.lastPosition;
        lastPositionTime = empty.lastPositionTime;
        mileage = empty.mileage;
        onlineText = empty.onlineText;
        needRefresh = empty.needRefresh;
    }
}
