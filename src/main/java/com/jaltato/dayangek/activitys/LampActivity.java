package com.jaltato.dayangek.activitys;

import android.os.Bundle;

import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.fragments.LampFragment;
import com.jaltato.dayangek.interfaces.IBleLinsenner;

/**
 * The lamp screen: hosts LampFragment and holds the Bluetooth link to the lamp through BleCTools.
 * What the lamp sends goes to the listener that the fragment sets, as [cmd, payload...].
 */
public class LampActivity extends BaseActivity {

    private BleCTools bleTools;
    private IBleLinsenner bleListener;

    private final BleCTools.BleLissenner lampListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleState(int state, int value) {
        }

        @Override
        public void onBleMsg(int cmd, String msg) {
        }

        @Override
        public void onBleCommonMsg(int cmd) {
        }

        @Override
        public void onBleHealderMsg() {
        }

        @Override
        public void getdate(byte[] data, int cmd) {
            if (bleListener != null) {
                byte[] bs = new byte[data.length + 1];
                bs[0] = (byte) cmd;
                System.arraycopy(data, 0, bs, 1, data.length);
                bleListener.BleRvcDate(bs);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleTools = app.getBleTools();
        bleTools.registerListener(lampListener, getLocalClassName());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, LampFragment.Companion.newInstance()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        bleTools.unregisterListener(lampListener, getLocalClassName());
        super.onDestroy();
    }

    public void setBleListener(IBleLinsenner listener) {
        this.bleListener = listener;
    }

    public int getDeviceType() {
        return app.getDeviceType();
    }

    public boolean isConnected() {
        return bleTools.isConnected();
    }
}
