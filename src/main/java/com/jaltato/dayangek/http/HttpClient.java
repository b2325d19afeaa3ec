/*
 * Builds each request body with HttpLink.json, posts it to a server path through the shared
 * HttpLink, and turns the reply data into beans or listener calls using a few reusable callbacks.
 * Shop results are not handed to the listener. They are written into lists on PhoneApplication,
 * and the partner login and bind ids go into its SpHelper, so callers read them from there after
 * success. One instance is kept per application context.
 */
package com.jaltato.dayangek.http;

import android.content.Context;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.bean.BoundDevice;
import com.jaltato.dayangek.bean.CarPosition;
import com.jaltato.dayangek.bean.ShopInfo;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The platform server's requests: devices and bindings, positions, remote control, shops, and
 * the partner service's login and binding (fxft). All go through HttpLink; results arrive on the
 * main thread.
 */
public class HttpClient {

    private static HttpClient instance;
    /**
     * The application holds the shop lists, the session and the SpHelper that the callbacks below
     * write into.
     */
    private final PhoneApplication app;
    private final HttpLink link;

    private HttpClient(Context context) {
        app = (PhoneApplication) context.getApplicationContext();
        link = HttpLink.getInstance(context);
    }

    public static synchronized HttpClient getInstance(Context context) {
        // A new instance is made whenever the application context differs, so app and link always
        // belong to the current one.
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new HttpClient(context);
        }
        return instance;
    }

    /** The bindings of one device, by its serial number. */
    public void searchDevice(String serial, HttpResultListener.HttpSearchDeviceListener listener) {
        // Both device searches share devicesCallback, which expects a JSON array and turns each
        // element into a BoundDevice.
        link.post("/device/search", HttpLink.json("serial", serial), devicesCallback(listener));
    }

    /** The devices bound to an account. */
    public void searchDevices(int loginId, int page, HttpResultListener.HttpSearchDeviceListener listener) {
        link.post("/devices", HttpLink.json("loginId", loginId, "page", page), devicesCallback(listener));
    }

    /** The last positions of the devices, by serial number. */
    public void queryLastPosition(String[] serials, final HttpResultListener.HttpQueryCarLastPosition listener) {
        // The serials go as a JSON array, e.g. ["A1","B2"]. The reply is cast to an array, and
        // each element becomes one CarPosition, kept in the server's order.
        link.post("/position", HttpLink.json("serials", new JSONArray(Arrays.asList(serials))), new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                List<CarPosition> list = new ArrayList<>();
                JSONArray array = (JSONArray) data;
                for (int i = 0; i < array.length(); i++) {
                    list.add(new CarPosition(array.getJSONObject(i)));
                }
                listener.success(list);
            }

            @Override
            public void fail(String msg) {
                listener.fail(msg);
            }
        });
    }

    /** A named control command (task, cmd, value) to one device; timeout in ms. */
    public void sendControlCommand(String serial, String task, String cmd, int value, int timeout,
                                   HttpResultListener.HttpRemoteControlListener listener) {
        // timeout is sent in the body for the device and is also passed to HttpLink.post as this
        // request's own timeout.
        link.post("/control", HttpLink.json("serial", serial, "task", task, "cmd", cmd, "value", value,
                "timeout", timeout), timeout, remoteCallback(listener));
    }

    /** A raw remote command: type and the payload as hex, to each device. */
    public void sendRemoteControl(String[] serials, int type, String data,
                                  HttpResultListener.HttpRemoteControlListener listener) {
        link.post("/remote", HttpLink.json("serials", new JSONArray(Arrays.asList(serials)),
                "type", type, "data", data), remoteCallback(listener));
    }

    /** A numbered command to one device (e.g. 282/284 activate it); the device answers a result. */
    public void controlDevice(String serial, int code, HttpResultListener.HttpNetDeviceContorListener listener) {
        // Uses commandCallback with no extra step, so a reply whose result is non-zero reaches
        // successCode instead of success.
        link.post("/device/command", HttpLink.json("serial", serial, "code", code), commandCallback(listener, null));
    }

    /**
     * The shop lists: banner (bannerShops), cars (carShops), parts (partShops), ads
     * (selectedShops) and carImages (pendingShops). success(1) when any came, success(0) when all
     * are empty.
     */
    public void requestShops(int page, final HttpResultListener.HttpShoppingListener listener) {
        link.post("/shops", HttpLink.json("page", page), new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                JSONObject lists = (JSONObject) data;
                // Each list is cleared before it is filled, so a key missing from the reply leaves
                // its list empty; e.g. 3 banners and nothing else give count 3 and success(1).
                int count = fill(app.bannerShops, lists.optJSONArray("banner"))
                        + fill(app.carShops, lists.optJSONArray("cars"))
                        + fill(app.partShops, lists.optJSONArray("parts"))
                        + fill(app.selectedShops, lists.optJSONArray("ads"))
                        + fill(app.pendingShops, lists.optJSONArray("carImages"));
                listener.success(count > 0 ? 1 : 0);
            }

            @Override
            public void fail(String msg) {
                listener.fail(msg);
            }
        });
    }

    /** The member's shop history (historyShops; its first picture is the car's). */
    public void requestHistoryShops(String memberId, final HttpResultListener.HttpShoppingListener listener) {
        link.post("/shops/history", HttpLink.json("memberId", memberId), new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                // This reply is a bare array of shops, not an object of named lists.
                listener.success(fill(app.historyShops, (JSONArray) data) > 0 ? 1 : 0);
            }

            @Override
            public void fail(String msg) {
                listener.fail(msg);
            }
        });
    }

    /** Logs in to the partner service; its login id is kept under "fxft_login_" + account. */
    public void fxftLogin(final String account, String token, int type,
                          HttpResultListener.HttpNetDeviceContorListener listener) {
        link.post("/fxft/login", HttpLink.json("account", account, "token", token, "type", type),
                commandCallback(listener, new HttpLink.Callback() {
                    @Override
                    public void success(Object data) throws JSONException {
                        app.getSpHelper().putInt("fxft_login_" + account, ((JSONObject) data).getInt("loginId"));
                        app.session.lastLoginTime = System.currentTimeMillis();
                    }

                    @Override
                    public void fail(String msg) {
                    }
                }));
    }

    /** Binds the device at the partner service; its bind id is kept under "fxft_bind_" + serial. */
    public void syncBindDevice(int fxftLoginId, final String serial, String name,
                               HttpResultListener.HttpNetDeviceContorListener listener) {
        link.post("/fxft/bind", HttpLink.json("loginId", fxftLoginId, "serial", serial, "name", name),
                commandCallback(listener, new HttpLink.Callback() {
                    @Override
                    public void success(Object data) throws JSONException {
                        app.getSpHelper().putInt("fxft_bind_" + serial, ((JSONObject) data).getInt("bindId"));
                    }

                    @Override
                    public void fail(String msg) {
                    }
                }));
    }

    /**
     * Posts the partner login id and type to /fxft/sync; the reply is reported the same way as for
     * controlDevice.
     */
    public void fxftSync(int fxftLoginId, int type, HttpResultListener.HttpNetDeviceContorListener listener) {
        link.post("/fxft/sync", HttpLink.json("loginId", fxftLoginId, "type", type), commandCallback(listener, null));
    }

    public void unbindSubUser(int fxftLoginId, String bindId, HttpResultListener.HttpNetDeviceContorListener listener) {
        // Posts the partner login id and bindId to /fxft/unbind; the reply is reported the same
        // way as for controlDevice.
        link.post("/fxft/unbind", HttpLink.json("loginId", fxftLoginId, "bindId", bindId),
                commandCallback(listener, null));
    }

    /** Fills list with the items of array (null: none) and returns how many. */
    private static int fill(ArrayList<ShopInfo> list, JSONArray array) throws JSONException {
        // Clearing first means a null array empties the list and returns 0, so items from an
        // earlier reply are not kept.
        list.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new ShopInfo(array.getJSONObject(i)));
        }
        return list.size();
    }

    private static HttpLink.Callback devicesCallback(final HttpResultListener.HttpSearchDeviceListener listener) {
        return new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                listener.success(devices((JSONArray) data));
            }

            @Override
            public void fail(String msg) {
                listener.fail(msg);
            }
        };
    }

    /**
     * Makes one BoundDevice per element, in array order; an element that is not an object throws
     * JSONException.
     */
    private static List<BoundDevice> devices(JSONArray array) throws JSONException {
        List<BoundDevice> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new BoundDevice(array.getJSONObject(i)));
        }
        return list;
    }

    private static HttpLink.Callback remoteCallback(final HttpResultListener.HttpRemoteControlListener listener) {
        return new HttpLink.Callback() {
            @Override
            public void success(Object data) {
                listener.success();
            }

            @Override
            public void fail(String msg) {
                listener.fail(msg);
            }
        };
    }

    /**
     * success, or successCode with the device's non-zero "result"; first runs onSuccess (may be
     * null). A null listener hears nothing.
     */
    private static HttpLink.Callback commandCallback(final HttpResultListener.HttpNetDeviceContorListener listener,
                                                     final HttpLink.Callback onSuccess) {
        return new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                if (onSuccess != null) {
                    onSuccess.success(data);
                }
                // Data that is not an object, or has no result field, counts as 0: {"result":3}
                // leads to successCode(3), while {} or an array leads to success().
                int result = data instanceof JSONObject ? ((JSONObject) data).optInt("result") : 0;
                // This check comes after onSuccess, so the stored ids are written even when no
                // listener is given.
                if (listener == null) {
                    return;
                }
                if (result == 0) {
                    listener.success();
                } else {
                    listener.successCode(result);
                }
            }

            @Override
            public void fail(String msg) {
                if (listener != null) {
                    listener.fail(msg);
                }
            }
        };
    }
}
