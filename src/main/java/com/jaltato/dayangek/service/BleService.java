package com.jaltato.dayangek.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jaltato.dayangek.ble.BleCTools;

/**
 * Keeps the Bluetooth link to the car up while it runs: BleCTools reconnects a lost link in
 * connectMode 1, and MainActivity does not release the link on its way out.
 */
public class BleService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        BleCTools.getInstance(this).connectMode = 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        BleCTools.getInstance(this).connectMode = 0;
        super.onDestroy();
    }
}
