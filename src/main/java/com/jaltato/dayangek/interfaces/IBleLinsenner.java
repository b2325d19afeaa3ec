package com.jaltato.dayangek.interfaces;

/**
 * Receives the bytes that the lamp sends over Bluetooth (LampActivity hands them on).
 */
public interface IBleLinsenner {
    void BleRvcDate(byte[] bs);
}
