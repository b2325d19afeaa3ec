/*
 * Posts the session's device number to /sim through HttpLink and turns the answer's data object
 * into a map for success_Siminfo. Failures are passed on with their message unchanged.
 */
package com.jaltato.dayangek.utils;

import android.content.Context;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.http.HttpLink;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the platform server about the SIM card of the bound device: activation date "aDate",
 * expiry date "invDate" (both yyyy-MM-dd) and state "opState" (Integer).
 */
public class SimInfoHelper {

    private static SimInfoHelper instance;
    private final PhoneApplication app;

    private SimInfoHelper(Context context) {
        app = (PhoneApplication) context.getApplicationContext();
    }

    public static synchronized SimInfoHelper getInstance(Context context) {
        // The check is by identity. When the application object differs from the one held, a new
        // helper is built, so app never refers to an earlier application.
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new SimInfoHelper(context);
        }
        return instance;
    }

    public void querySimInfo(final HttpResultListener.HttpSimInfoListener listener) {
        // deviceNumber is read when the query is sent, not when the answer arrives.
        JSONObject body = HttpLink.json("serial", app.session.deviceNumber);
        HttpLink.getInstance(app).post("/sim", body, new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                JSONObject sim = (JSONObject) data;
                HashMap<String, Object> info = new HashMap<>();
                info.put("aDate", sim.optString("aDate"));
                info.put("invDate", sim.optString("invDate"));
                info.put("opState", sim.getInt("opState"));
                listener.success_Siminfo(info);
            }

            @Override
            public void fail(String msg) {
                listener.fail(msg);
            }
        });
    }
}
