package com.jaltato.dayangek.interfaces;

import com.jaltato.dayangek.bean.BoundDevice;

import java.util.List;

/** Results of DeviceManager: the account's devices and the unbind, on the main thread. */
public interface IMineCallback {
    void searchDeviceSuccess(List<BoundDevice> result);

    void searchDeviceFail(String reason);

    void unBindingDeviceSuccess();

    void unBindingDeviceFail(String reason);
}
