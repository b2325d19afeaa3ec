package com.jaltato.dayangek.ble;

import com.jaltato.dayangek.activitys.LampActivity;
import com.jaltato.dayangek.log.LogUtils;

/**
 * The lamp's command protocol over the Bluetooth link that LampActivity holds: each command goes
 * to the lamp as a BleCTools frame (cmd, one value byte). Commands: 2 brightness, 3 speed,
 * 4 direction, 5 effect, 0xAA mode. The lamp answers a command with the same cmd and a result byte.
 */
public class BleProtocolLamp {

    private static final String TAG = "BleProtocolLamp";
    /** Command of the mode entries (LampMessage command 0xAA). */
    private static final int CMD_MODE = 0xAA;

    private static BleProtocolLamp instance;
    private LampActivity activity;
    private int deviceType;

    private BleProtocolLamp() {
    }

    public static synchronized BleProtocolLamp getInstance() {
        if (instance == null) {
            instance = new BleProtocolLamp();
        }
        return instance;
    }

    public void setActivity(LampActivity activity) {
        this.activity = activity;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /** Sends cmd with value to the lamp; dropped when no lamp page is open or it is not connected. */
    public void sendCommand(int cmd, int value) {
        if (activity == null || !activity.isConnected()) {
            LogUtils.i(TAG, "lamp not connected, dropped command " + cmd);
            return;
        }
        BleCTools.getInstance(activity).sendCommand(cmd, value);
    }

    public void sendMode(int value) {
        sendCommand(CMD_MODE, value);
    }

    /** bs is [cmd, result...] as LampActivity hands it on. */
    public void parseData(byte[] bs) {
        if (bs == null || bs.length < 2) {
            return;
        }
        int cmd = bs[0] & 0xFF;
        int result = bs[1] & 0xFF;
        LogUtils.i(TAG, "lamp type " + deviceType + " answered command " + cmd + (result == 1 ? " done" : " failed"));
    }
}
