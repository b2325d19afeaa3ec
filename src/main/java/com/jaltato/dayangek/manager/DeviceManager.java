/*
 * Two platform calls share one IMineCallback. searchDevice goes through HttpClient's device
 * search, and unBindingDevice posts directly through HttpLink. Each inner callback forwards the
 * list or the failure reason unchanged, and no state is kept between calls.
 */
package com.jaltato.dayangek.manager;

import android.content.Context;

import com.jaltato.dayangek.bean.BoundDevice;
import com.jaltato.dayangek.http.HttpClient;
import com.jaltato.dayangek.http.HttpLink;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;
import com.jaltato.dayangek.interfaces.IMineCallback;

import org.json.JSONObject;

import java.util.List;

/**
 * Finds the account's devices and unbinds one on the platform server; results reach the
 * IMineCallback on the main thread. Clearing the local binding is the caller's part.
 */
public class DeviceManager {

    private final Context context;
    private final IMineCallback callback;

    public DeviceManager(Context context, IMineCallback callback) {
        // The application context is kept, so a manager that outlives its activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * page is passed to HttpClient as it is; its meaning and range are HttpClient's.
     */
    public void searchDevice(int loginId, int page) {
        HttpClient.getInstance(context).searchDevices(loginId, page, new HttpResultListener.HttpSearchDeviceListener() {
            @Override
            public void success(List<BoundDevice> list) {
                callback.searchDeviceSuccess(list);
            }

            @Override
            public void fail(String reason) {
                callback.searchDeviceFail(reason);
            }
        });
    }

    public void unBindingDevice(int loginId, String deviceId) {
        // loginId goes into the body as a JSON number and deviceId as a string.
        JSONObject body = HttpLink.json("loginId", loginId, "deviceId", deviceId);
        HttpLink.getInstance(context).post("/unbind", body, new HttpLink.Callback() {
            @Override
            public void success(Object data) {
                // data is ignored, so any answer with code 0 counts as an unbind.
                callback.unBindingDeviceSuccess();
            }

            @Override
            public void fail(String msg) {
                // msg is the server's msg, or HttpLink.NET_ERROR when no readable answer came
                // back.
                callback.unBindingDeviceFail(msg);
            }
        });
    }
}
