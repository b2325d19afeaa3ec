package com.jaltato.dayangek.views;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * The car page's Bluetooth pairing prompt, in steps: 0 asks to set pairing up (confirm opens the
 * phone's Bluetooth settings and goes to step 1), 1 waits for the pairing, 3 says it is done,
 * 5 says the car's Bluetooth is not connected (confirm opens the Bluetooth settings). The caller
 * moves it from 1 to 3 when the device connects. Bind mode 1 pairs the sensing (HID) Bluetooth.
 */
public class CustomBindDialog extends CustomDialog {

    private int step = 0;
    private int bindMode = 0;

    public CustomBindDialog(Context context) {
        super(context);
    }

    public void setBindMode(int mode) {
        bindMode = mode;
    }

    public int getStep() {
        return step;
    }

    /** Steps 1 and 3 write their own message and buttons; for 0 and 5 the caller sets them. */
    public void setStep(int step) {
        this.step = step;
        setCancelVisible(step != 3);
        if (step == 1) {
            setMessage(bindMode == 1 ? "请在手机蓝牙设置中配对感应蓝牙,配对完成后返回"
                    : "请在手机蓝牙设置中连接车辆蓝牙,连接完成后返回");
            setConfirmText("去设置");
            setCancelText("取消");
        } else if (step == 3) {
            setMessage(bindMode == 1 ? "感应蓝牙配对成功" : "车辆蓝牙连接成功");
            setConfirmText("完成");
        }
    }

    @Override
    protected void onConfirmButton() {
        if (step == 0 || step == 1) {
            openBluetoothSettings();
            setStep(1);
        } else if (step == 5) {
            openBluetoothSettings();
            dismiss();
        } else {
            dismiss();
        }
    }

    @Override
    protected void onCancelButton() {
        dismiss();
    }

    private void openBluetoothSettings() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
