package com.jaltato.dayangek.ble;

import java.util.List;

/**
 * Told each time the scan list changes.
 */
public interface BTUPDateLissenner {
    void scanndevices(List<BleDevice> nativelist);
}
