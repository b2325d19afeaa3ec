package com.jaltato.dayangek.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jaltato.dayangek.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The link to the platform server: every request is a POST of a JSON object to base URL + path,
 * sent on one background thread, with the login's token in the "Token" header. The answer is
 * {"code": 0, "msg": "...", "data": ...}; code 0 is success, any other code fails with msg. The
 * callback runs on the main thread. The base URL is the system property "server.url" (default
 * http://gps.vendor.example:8099), e.g. -Dserver.url=http://127.0.0.1:8099.
 */
public class HttpLink {

    private static final String TAG = "HttpLink";
    public static final String DEFAULT_URL = "http://gps.vendor.example:8099";
    public static final String NET_ERROR = "网络连接失败";
    private static final int TIMEOUT = 15000;

    /** Result of one request, on the main thread. */
    public interface Callback {
        /** data is the answer's "data" value (JSONObject, JSONArray or null). */
        void success(Object data) throws JSONException;

        void fail(String msg);
    }

    private static HttpLink instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile String token;

    private HttpLink() {
    }

    public static synchronized HttpLink getInstance(Context context) {
        if (instance == null) {
            instance = new HttpLink();
        }
        return instance;
    }

    public static String baseUrl() {
        return System.getProperty("server.url", DEFAULT_URL);
    }

    /** The token that later requests carry; type is the account type (1 = sub-user). */
    public void updateToken(String token, int type) {
        this.token = token;
    }

    /** Ends the login on the server: the given token, or the current one when empty. */
    public void logout(String token, int type) {
        JSONObject body = json("token", TextUtils.isEmpty(token) ? this.token : token, "type", type);
        this.token = null;
        post("/logout", body, TIMEOUT, null);
    }

    /** A request body of the name/value pairs. */
    public static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public void post(String path, JSONObject body, Callback callback) {
        post(path, body, TIMEOUT, callback);
    }

    /** timeout: connect and read timeout in ms. A null callback ignores the answer. */
    public void post(final String path, final JSONObject body, final int timeout, final Callback callback) {
        final String sentToken = token;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    answer = new JSONObject(request(path, body, timeout, sentToken));
                } catch (Exception e) {
                    LogUtils.info(TAG, path + " failed: " + e);
                }
                final JSONObject result = answer;
                if (callback == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.fail(NET_ERROR);
                        } else if (result.optInt("code", -1) != 0) {
                            callback.fail(result.optString("msg", NET_ERROR));
                        } else {
                            try {
                                callback.success(result.opt("data"));
                            } catch (JSONException e) {
                                LogUtils.info(TAG, path + " bad answer: " + e.getMessage());
                                callback.fail(NET_ERROR);
                            }
                        }
                    }
                });
            }
        });
    }

    private static String request(String path, JSONObject body, int timeout, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Token", token);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while (in != null && (n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
