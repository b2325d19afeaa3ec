package com.jaltato.dayangek.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a BLE scan, with the signal strength of its latest advertisement.
 */
public class BleDevice {
    public BluetoothDevice device;
    public int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
