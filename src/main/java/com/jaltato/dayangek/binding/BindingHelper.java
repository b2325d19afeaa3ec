package com.jaltato.dayangek.binding;

import android.content.Context;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.http.HttpLink;
import com.jaltato.dayangek.interfaces.IBaseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a device to the account on the platform server. On success the device becomes the
 * session's bound device, with the linked device's Bluetooth address, and its row is stored
 * (selected) in user_message; then the callback is told, on the main thread.
 */
public class BindingHelper {

    private final PhoneApplication app;
    private final IBaseCallback callback;

    public BindingHelper(Context context, IBaseCallback callback) {
        this.app = (PhoneApplication) context.getApplicationContext();
        this.callback = callback;
    }

    public void bindingDevice(int loginId, final String serial, final String name) {
        JSONObject body = HttpLink.json("loginId", loginId, "serial", serial, "name", name);
        HttpLink.getInstance(app).post("/bind", body, new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                app.session.boundDeviceId = ((JSONObject) data).getString("deviceId");
                app.session.deviceNumber = serial;
                app.session.deviceBound = true;
                if (app.getBleTools().isConnected()) {
                    app.session.btMac = app.getBleTools().connectedAddress;
                }
                AppDatabase.getInstance(app).saveUserMessage(app.session.userName, app.session.loginId,
                        null, app.session.btMac, null, null, false, 0, serial, 10000,
                        null, null, null, null, null, "1");
                callback.onReqSuccess();
            }

            @Override
            public void fail(String msg) {
                callback.onReqFailed(msg);
            }
        });
    }
}
