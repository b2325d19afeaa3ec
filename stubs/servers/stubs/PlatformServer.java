/*
 * Serves the app's JSON API over HTTP on the loopback address from one in-memory JSON state, which
 * each request reads or changes while holding the server object's lock. Every request gets HTTP
 * status 200. A refused request is reported by a nonzero code and a message in the body, and any
 * other exception becomes code 500.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the vendor's platform server, which commands the vehicles (not rebuilt): the JDK's
 * HttpServer on 127.0.0.1 and a free port, answering the app's JSON API (POST path, JSON body,
 * {"code","msg","data"} answer) from state kept in memory. The state is loaded from a JSON data
 * file (see platform.json beside this file): "accounts" [{userName, password, loginId, memberId}],
 * "devices" [{serial, deviceId, position {...}, sim {aDate, invDate, opState}}], "bindings"
 * [{loginId, serial}], "shops" {banner, cars, parts, ads, carImages}, "history" {memberId: [...]},
 * and "busy": how many /shops requests are answered "系统内部错误" while the shop service starts.
 * Point the app at it with System.setProperty("server.url", server.url()).
 */
public class PlatformServer {

    public static final String NO_SERIAL = "设备串号不存在";

    private final HttpServer http;
    /** The whole state; tests may read it (e.g. device(serial)) and change it. */
    public final JSONObject data;
    /** Tokens of the logins that have not logged out. */
    public final Set<String> tokens = new HashSet<>();
    private int nextId = 1;

    private PlatformServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads the state from the data file and starts listening. */
    public static PlatformServer start(File file) throws IOException, JSONException {
        return new PlatformServer(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object result;
            synchronized (this) {
                result = answer(exchange.getRequestURI().getPath(), new JSONObject(body.isEmpty() ? "{}" : body));
            }
            answer.put("code", 0).put("msg", "成功").put("data", result);
        } catch (Failure f) {
            putQuietly(answer, f.code, f.getMessage());
        } catch (Exception e) {
            putQuietly(answer, 500, "系统内部错误");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String path, JSONObject req) throws JSONException {
        switch (path) {
            case "/login": {
                JSONObject account = account(req.optString("userName"));
                if (account == null) {
                    throw new Failure(1, "用户不存在");
                }
                if (!account.optString("password").equals(req.optString("password"))) {
                    throw new Failure(2, "密码错误");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return new JSONObject().put("loginId", account.getInt("loginId")).put("token", token)
                        .put("memberId", account.optString("memberId"));
            }
            case "/logout":
                tokens.remove(req.optString("token"));
                return null;
            case "/modifyPassword": {
                JSONObject account = account(req.optString("userName"));
                if (account == null || !account.optString("password").equals(req.optString("oldPassword"))) {
                    throw new Failure(2, "密码错误");
                }
                account.put("password", req.optString("password"));
                return null;
            }
            case "/devices": {
                JSONArray list = new JSONArray();
                JSONArray bindings = data.getJSONArray("bindings");
                for (int i = 0; i < bindings.length(); i++) {
                    JSONObject binding = bindings.getJSONObject(i);
                    if (binding.getInt("loginId") == req.optInt("loginId")) {
                        list.put(bound(binding));
                    }
                }
                return list;
            }
            case "/device/search": {
                String serial = known(req.optString("serial")).getString("serial");
                JSONArray list = new JSONArray();
                JSONArray bindings = data.getJSONArray("bindings");
                for (int i = 0; i < bindings.length(); i++) {
                    if (serial.equals(bindings.getJSONObject(i).getString("serial"))) {
                        list.put(bound(bindings.getJSONObject(i)));
                    }
                }
                return list;
            }
            case "/device/command": {
                int code = req.optInt("code");
                if ((code == 282 || code == 284) && device(req.optString("serial")) == null) {
                    // activation registers the device with the platform
                    data.getJSONArray("devices").put(new JSONObject().put("serial", req.optString("serial"))
                            .put("deviceId", "n" + nextId++).put("position", new JSONObject().put("online", true)));
                }
                known(req.optString("serial"));
                return new JSONObject().put("result", 0);
            }
            case "/bind": {
                JSONObject device = known(req.optString("serial"));
                if (binding(req.optInt("loginId"), device.getString("serial")) < 0) {
                    data.getJSONArray("bindings").put(new JSONObject().put("loginId", req.optInt("loginId"))
                            .put("serial", device.getString("serial")));
                }
                return new JSONObject().put("deviceId", device.getString("deviceId"));
            }
            case "/unbind": {
                JSONArray devices = data.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).getString("deviceId").equals(req.optString("deviceId"))) {
                        int index = binding(req.optInt("loginId"), devices.getJSONObject(i).getString("serial"));
                        if (index >= 0) {
                            data.getJSONArray("bindings").remove(index);
                            return null;
                        }
                    }
                }
                throw new Failure(4, "设备未绑定");
            }
            case "/position": {
                JSONArray list = new JSONArray();
                JSONArray serials = req.getJSONArray("serials");
                for (int i = 0; i < serials.length(); i++) {
                    JSONObject device = device(serials.getString(i));
                    if (device != null && device.has("position")) {
                        list.put(device.getJSONObject("position"));
                    }
                }
                return list;
            }
            case "/control": {
                JSONObject position = online(req.optString("serial"));
                String cmd = req.optString("cmd");
                int value = req.optInt("value");
                if ("IgnitionControl".equals(cmd)) {
                    position.put("engineOn", value == 1);
                } else if ("开锁".equals(req.optString("task"))) {
                    position.put("seatOpen", value == 1);
                } else if ("车辆控制".equals(req.optString("task"))) {
                    position.put("locked", value == 1);
                } else {
                    throw new Failure(5, "不支持的命令");
                }
                return null;
            }
            case "/remote": {
                JSONArray serials = req.getJSONArray("serials");
                for (int i = 0; i < serials.length(); i++) {
                    online(serials.getString(i)).put("lastRemote", req.optInt("type") + ":" + req.optString("data"));
                }
                return null;
            }
            case "/shops":
                if (data.optInt("busy") > 0) {
                    data.put("busy", data.getInt("busy") - 1);
                    throw new Failure(500, "系统内部错误");
                }
                return data.getJSONObject("shops");
            case "/shops/history": {
                JSONObject history = data.optJSONObject("history");
                JSONArray list = history == null ? null : history.optJSONArray(req.optString("memberId"));
                return list == null ? new JSONArray() : list;
            }
            case "/sim": {
                JSONObject sim = known(req.optString("serial")).optJSONObject("sim");
                if (sim == null) {
                    throw new Failure(6, "无SIM卡信息");
                }
                return sim;
            }
            default:
                throw new Failure(404, "接口不存在");
        }
    }

    /** The device with this serial (its live state), or null. */
    public synchronized JSONObject device(String serial) throws JSONException {
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("serial").equals(serial)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject known(String serial) throws JSONException {
        JSONObject device = device(serial);
        if (device == null) {
            throw new Failure(7, NO_SERIAL);
        }
        return device;
    }

    /** The position of a known device that is online. */
    private JSONObject online(String serial) throws JSONException {
        JSONObject position = known(serial).optJSONObject("position");
        if (position == null || !position.optBoolean("online")) {
            throw new Failure(8, "设备不在线");
        }
        return position;
    }

    private JSONObject account(String userName) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("userName").equals(userName)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Index of the binding of serial to loginId, or -1. */
    private int binding(int loginId, String serial) throws JSONException {
        JSONArray bindings = data.getJSONArray("bindings");
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject b = bindings.getJSONObject(i);
            if (b.getInt("loginId") == loginId && b.getString("serial").equals(serial)) {
                return i;
            }
        }
        return -1;
    }

    /** A binding as the app reads it: deviceId, deviceCode (serial), phone (the account's name). */
    private JSONObject bound(JSONObject binding) throws JSONException {
        String phone = "";
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getInt("loginId") == binding.getInt("loginId")) {
                phone = accounts.getJSONObject(i).getString("userName");
            }
        }
        return new JSONObject().put("deviceId", known(binding.getString("serial")).getString("deviceId"))
                .put("deviceCode", binding.getString("serial")).put("phone", phone);
    }

    private static void putQuietly(JSONObject answer, int code, String msg) {
        try {
            answer.put("code", code).put("msg", msg);
        } catch (JSONException ignored) {
            // both values are plain
        }
    }

    /** A request the platform refuses: code != 0 and the reason. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
