package com.jaltato.dayangek;

/**
 * Build-time switches of the app.
 */
public class APPConfigInfo {

    /** How the car page pairs by signal strength: over BLE, or through the HID pairing path. */
    public enum BT_RSSI_MODE {
        BLE_RSSI,
        HID_RSSI
    }

    public static BT_RSSI_MODE mBT_RSSI_MODE = BT_RSSI_MODE.BLE_RSSI;
}
