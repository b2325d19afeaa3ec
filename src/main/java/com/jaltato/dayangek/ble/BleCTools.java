package com.jaltato.dayangek.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.log.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's Bluetooth link to the car's alarm device: BLE scan, one GATT connection, the device
 * protocol and the device status it reports.
 * <p>
 * GATT: service {@link #SERVICE_UUID}; the app writes frames to {@link #WRITE_UUID} and the device
 * notifies frames on {@link #NOTIFY_UUID}. A frame is [0xAA, cmd, len, payload(len), sum], sum being
 * (cmd + len + payload bytes) &amp; 0xFF. The device answers a command with the same cmd and a
 * one-byte result (1 done, 0 failed) unless noted at the CMD_ constants.
 * <p>
 * Listener events: onBleState(160, 1/0) link up/down, (178, 1) status frame, (2..5, result)
 * arm/disarm/start/stop, (6, result) bind (1 accepted, 0 phone's classic Bluetooth not connected,
 * 254/255 timeout), (7, result) unbind; onBleCommonMsg(code) for a notice frame and 3 when the
 * device refuses this user (bound to someone else).
 */
@SuppressLint("MissingPermission")
public class BleCTools {

    private static final String TAG = "BleCTools";
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int HEAD = 0xAA;
    /** Bind this phone, payload the phone number; answer [result], event 6. */
    private static final int CMD_BIND = 6;
    /** Unbind this phone, payload the phone number; answer [result], event 7 (also sent by the device on its own). */
    private static final int CMD_UNBIND = 7;
    /** Payload the phone number; answer [0 no phone bound, 1 this phone, 2 another phone]. */
    private static final int CMD_QUERY_BIND = 0x21;
    /** Payload the user's name; answer [1 accepted, 0 bound to another user, 2 bound to nobody]. */
    private static final int CMD_AUTH = 0x22;
    /** No payload; answer the terminal id in ASCII. */
    private static final int CMD_INFO = 0x23;
    /** Device to app only: [code], passed to onBleCommonMsg. */
    private static final int CMD_NOTICE = 0x24;
    /** No payload asks for it; the device sends the 13 status bytes (see deviceStatus) on request and on change. */
    private static final int CMD_STATUS = 0xB2;

    private static final int STATE_LINK = 160;
    private static final int STATE_STATUS = 178;
    private static final long SCAN_PERIOD = 5000;
    private static final long RECONNECT_DELAY = 3000;
    private static final int MAX_RETRY = 5;

    /** Name of the car's classic Bluetooth device before it is personalised. */
    public static final String CLASSIC_DEVICE_NAME = "EM-BT2";
    /** Name of the device to look for; a scan connects to a device with exactly this name. */
    public static String deviceName = CLASSIC_DEVICE_NAME;

    private static BleCTools instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleLissenner> listeners = new LinkedHashMap<>();
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private BTUPDateLissenner scanListener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean writing = false;
    private boolean scanning = false;
    private boolean userDisconnect = false;
    private boolean deviceInfo = false;
    private String targetAddress = "";
    private String terminalId = "";

    /**
     * Status bytes from the device: [0] device type, [1] ignition (1 on), [2] lock (1 armed),
     * [3] battery level 0..5, [4..5] voltage in 0.1 V, [6..8] mileage in km (big-endian),
     * [9] [10] [11] configuration bits, [12] silent arming (0 on, 1 off).
     */
    public byte[] deviceStatus = new byte[13];
    public boolean connected = false;
    public BluetoothDevice connectedDevice;
    public String connectedAddress = "";
    /** 0 idle, 1 connecting, 2 discovering the device's services, 3 ready. */
    public int connectState = 0;
    /** 1 while BleService keeps the link up: a lost link is reconnected and not released. */
    public int connectMode = 0;
    /** Connection attempts to the current address. */
    public int connectRetry = 0;
    /** True while a connection is being set up. */
    public boolean busy = false;
    /** 0 not authenticated, 1 authenticated (the status is this user's car), 2 refused. */
    public int bleMode = 0;
    /** 1 when the device holds this phone as its bound user. */
    public int bindState = 0;
    /** [0] bind answers other than accepted since the last accepted one. */
    public int[] bindFailCount = new int[1];
    public int batteryType = 0;
    public int silentMode = 1;
    public int ignitionState = 0;
    public int lockState = 0;
    public int batteryLevel = 0;
    public float voltage = 0;
    public int mileage = 0;
    public List<BleDevice> scanDevices = new ArrayList<>();

    public interface BleLissenner {
        void onBleState(int state, int value);

        void onBleMsg(int cmd, String msg);

        void onBleCommonMsg(int cmd);

        void onBleHealderMsg();

        void getdate(byte[] data, int cmd);
    }

    private BleCTools(Context context) {
        this.context = context.getApplicationContext();
        deviceName = CLASSIC_DEVICE_NAME;
    }

    public static synchronized BleCTools getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BleCTools(context);
        }
        return instance;
    }

    public boolean hasDeviceInfo() {
        return deviceInfo;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isKeepConnected() {
        return bindState == 1;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        if (scanning) {
            startScan(false, scanListener);
        } else {
            stopScan();
        }
    }

    /**
     * Scans for SCAN_PERIOD. reset clears the list and drops the current link first; without it
     * the link and the devices found so far stay.
     */
    public void startScan(boolean reset, BTUPDateLissenner listener) {
        scanListener = listener;
        if (reset) {
            scanDevices.clear();
            disconnect();
        }
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            LogUtils.i(TAG, "scan refused: " + e.getMessage());
            return;
        }
        scanning = true;
        handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
    }

    public void restartScan() {
        startScan(false, scanListener);
    }

    public void resetScan(boolean reset) {
        startScan(reset, scanListener);
    }

    private final Runnable stopScanRunnable = this::stopScan;

    private void stopScan() {
        handler.removeCallbacks(stopScanRunnable);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (SecurityException e) {
            LogUtils.i(TAG, "stop scan refused: " + e.getMessage());
        }
        if (scanListener != null) {
            scanListener.scanndevices(scanDevices);
        }
    }

    /** The car's devices advertise names ending in "-ble"; others are left out. */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            if (name == null) {
                name = device.getName();
            }
            if (!scanning || name == null || !name.toLowerCase().endsWith("-ble")) {
                return;
            }
            BleDevice found = null;
            for (BleDevice item : scanDevices) {
                if (item.device.getAddress().equalsIgnoreCase(device.getAddress())) {
                    found = item;
                }
            }
            if (found == null) {
                scanDevices.add(new BleDevice(device, result.getRssi()));
            } else {
                found.rssi = result.getRssi();
            }
            if (scanListener != null) {
                scanListener.scanndevices(scanDevices);
            }
            if (!connected && connectState == 0 && name.equals(deviceName)) {
                connect(device.getAddress());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.i(TAG, "scan failed: " + errorCode);
            scanning = false;
            handler.removeCallbacks(stopScanRunnable);
        }
    };

    public void setBleName(String name) {
        deviceName = name;
    }

    public String getDeviceName() {
        String name = connectedDevice == null ? null : connectedDevice.getName();
        return name == null ? deviceName : name;
    }

    /** The device's terminal id, "" until the device has told it on this link. */
    public String getTerminalId() {
        return terminalId;
    }

    public void connect(String mac) {
        if (TextUtils.isEmpty(mac) || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            return;
        }
        if (mac.equalsIgnoreCase(targetAddress)) {
            if (connected || connectState != 0) {
                return;
            }
        } else {
            connectRetry = 0;
        }
        openGatt(mac);
    }

    private void openGatt(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        stopScan();
        if (gatt != null) {
            boolean wasConnected = connected;
            closeGatt();
            resetLink();
            if (wasConnected) {
                notifyState(STATE_LINK, 0);
            }
        }
        targetAddress = mac;
        connectRetry++;
        userDisconnect = false;
        connectState = 1;
        busy = true;
        try {
            gatt = adapter.getRemoteDevice(mac.toUpperCase()).connectGatt(context, false, gattCallback);
        } catch (SecurityException e) {
            LogUtils.i(TAG, "connect refused: " + e.getMessage());
            connectState = 0;
            busy = false;
        }
    }

    /** Drops the link; listeners hear 160/0 when it is down. */
    public void disconnect() {
        userDisconnect = true;
        handler.removeCallbacks(reconnectRunnable);
        if (gatt == null) {
            return;
        }
        if (connected) {
            gatt.disconnect();
        } else {
            closeGatt();
            resetLink();
        }
    }

    /**
     * Forgets the bound device after an unbind: no more reconnects to it, its status and binding
     * are cleared. The link itself stays until the next reset scan, so the device can still be
     * told about the unbind.
     */
    public void clearConnection() {
        handler.removeCallbacks(reconnectRunnable);
        targetAddress = "";
        deviceName = CLASSIC_DEVICE_NAME;
        bindState = 0;
        bleMode = 0;
        bindFailCount[0] = 0;
        deviceInfo = false;
        deviceStatus = new byte[13];
        ignitionState = 0;
        lockState = 0;
        batteryLevel = 0;
        voltage = 0;
        mileage = 0;
    }

    /** Stops scanning and closes the link; keepListeners false also drops every listener. */
    public void release(boolean keepListeners) {
        stopScan();
        userDisconnect = true;
        handler.removeCallbacks(reconnectRunnable);
        closeGatt();
        resetLink();
        if (!keepListeners) {
            listeners.clear();
        }
    }

    /** One listener per key (the caller's class name); a later one replaces it. */
    public void registerListener(BleLissenner listener, String key) {
        listeners.put(key, listener);
    }

    public void unregisterListener(BleLissenner listener, String key) {
        if (listeners.get(key) == listener) {
            listeners.remove(key);
        }
    }

    /** Asks for the classic (headset profile) Bluetooth devices that the phone is connected to. */
    public void queryConnectedDevices(BluetoothProfile.ServiceListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET)) {
            handler.post(() -> listener.onServiceDisconnected(BluetoothProfile.HEADSET));
        }
    }

    public void sendCommand(int cmd, int value) {
        send(cmd, new byte[]{(byte) value});
    }

    public void sendSimpleCommand(int cmd) {
        send(cmd, new byte[0]);
    }

    public void sendRemoteCommand(int cmd) {
        send(cmd, new byte[0]);
    }

    /** flag 1 binds this phone to the device, 0 unbinds it. */
    public void bindPhone(String phone, int flag) {
        send(flag == 1 ? CMD_BIND : CMD_UNBIND, text(phone));
    }

    public void queryBinding(String phone) {
        send(CMD_QUERY_BIND, text(phone));
    }

    public void sendAuth(String account) {
        send(CMD_AUTH, text(account));
    }

    private static byte[] text(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    private void send(int cmd, byte[] payload) {
        if (!connected || writeCharacteristic == null) {
            LogUtils.i(TAG, "not connected, dropped command " + cmd);
            return;
        }
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) HEAD;
        frame[1] = (byte) cmd;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = checksum(frame, 0, frame.length - 1);
        writeQueue.add(frame);
        writeNext();
    }

    /** Sum of the bytes after the head at start, up to the checksum at end. */
    private static byte checksum(byte[] frame, int start, int end) {
        int sum = 0;
        for (int i = start + 1; i < end; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    private void writeNext() {
        if (writing || writeQueue.isEmpty() || gatt == null) {
            return;
        }
        byte[] frame = writeQueue.poll();
        writeCharacteristic.setValue(frame);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        writing = gatt.writeCharacteristic(writeCharacteristic);
        if (!writing) {
            LogUtils.i(TAG, "write failed, dropped command " + (frame[1] & 0xFF));
            writeNext();
        }
    }

    /** GATT callbacks come on a binder thread; all their work runs on the main thread. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectState = 2;
                    if (!g.discoverServices()) {
                        g.disconnect();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkLost();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                BluetoothGattService service = g.getService(SERVICE_UUID);
                BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
                if (notify == null || writeCharacteristic == null) {
                    LogUtils.i(TAG, "not the car's device: " + g.getDevice().getAddress());
                    g.disconnect();
                    return;
                }
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
                if (cccd != null) {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (g.writeDescriptor(cccd)) {
                        return;
                    }
                }
                linkReady(g);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (g == gatt && connectState == 2) {
                    linkReady(g);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                writing = false;
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> received(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> received(value));
        }
    };

    private void linkReady(BluetoothGatt g) {
        connected = true;
        connectState = 3;
        busy = false;
        connectedDevice = g.getDevice();
        connectedAddress = connectedDevice.getAddress();
        send(CMD_INFO, new byte[0]);
        send(CMD_STATUS, new byte[0]);
        notifyState(STATE_LINK, 1);
    }

    private void linkLost() {
        closeGatt();
        resetLink();
        notifyState(STATE_LINK, 0);
        if (!userDisconnect && connectMode == 1 && connectRetry < MAX_RETRY) {
            handler.removeCallbacks(reconnectRunnable);
            handler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
        }
    }

    private final Runnable reconnectRunnable = () -> {
        if (!connected && connectState == 0 && !TextUtils.isEmpty(targetAddress)) {
            openGatt(targetAddress);
        }
    };

    private void closeGatt() {
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;
            try {
                old.close();
            } catch (SecurityException e) {
                LogUtils.i(TAG, "close refused: " + e.getMessage());
            }
        }
    }

    private void resetLink() {
        connected = false;
        connectState = 0;
        busy = false;
        connectedDevice = null;
        connectedAddress = "";
        writeCharacteristic = null;
        writeQueue.clear();
        writing = false;
        bleMode = 0;
        deviceInfo = false;
        terminalId = "";
    }

    /** Handles each frame of a notification; a broken frame ends it. */
    private void received(byte[] data) {
        int i = 0;
        while (data != null && i < data.length) {
            int end = i + 2 < data.length ? i + 3 + (data[i + 2] & 0xFF) : data.length;
            if ((data[i] & 0xFF) != HEAD || end >= data.length || checksum(data, i, end) != data[end]) {
                LogUtils.i(TAG, "bad frame dropped");
                for (BleLissenner listener : listeners()) {
                    listener.onBleHealderMsg();
                }
                return;
            }
            handleFrame(data[i + 1] & 0xFF, Arrays.copyOfRange(data, i + 3, end));
            i = end + 1;
        }
    }

    private void handleFrame(int cmd, byte[] payload) {
        for (BleLissenner listener : listeners()) {
            listener.getdate(payload, cmd);
        }
        int result = payload.length > 0 ? payload[0] & 0xFF : 0;
        switch (cmd) {
            case CMD_STATUS:
                deviceStatus = Arrays.copyOf(payload, 13);
                deviceInfo = true;
                ignitionState = deviceStatus[1];
                lockState = deviceStatus[2];
                batteryLevel = deviceStatus[3];
                voltage = (((deviceStatus[4] & 0xFF) << 8) | (deviceStatus[5] & 0xFF)) / 10f;
                mileage = ((deviceStatus[6] & 0xFF) << 16) | ((deviceStatus[7] & 0xFF) << 8) | (deviceStatus[8] & 0xFF);
                silentMode = deviceStatus[12];
                notifyState(STATE_STATUS, 1);
                break;
            case CMD_INFO:
                terminalId = new String(payload, StandardCharsets.US_ASCII).trim();
                for (BleLissenner listener : listeners()) {
                    listener.onBleMsg(cmd, terminalId);
                }
                break;
            case CMD_AUTH:
                if (result == 1) {
                    bleMode = 1;
                    bindState = 1;
                    send(CMD_STATUS, new byte[0]);
                } else {
                    bleMode = 2;
                    bindState = 0;
                    if (result == 0) {
                        for (BleLissenner listener : listeners()) {
                            listener.onBleCommonMsg(3);
                        }
                    }
                }
                break;
            case CMD_QUERY_BIND:
                // The binding screen's query steps (1, 2) go on to bind when the device is free
                // (100) or already holds this phone (200).
                if (BindingDeviceActivity.bindStep == 1 || BindingDeviceActivity.bindStep == 2) {
                    if (result == 0) {
                        BindingDeviceActivity.bindStep = 100;
                    } else if (result == 1) {
                        BindingDeviceActivity.bindStep = 200;
                    }
                }
                break;
            case CMD_NOTICE:
                for (BleLissenner listener : listeners()) {
                    listener.onBleCommonMsg(result);
                }
                break;
            case CMD_BIND:
                if (result == 1) {
                    bindState = 1;
                    bleMode = 0;
                    bindFailCount[0] = 0;
                } else {
                    bindFailCount[0]++;
                }
                notifyState(cmd, result);
                break;
            case CMD_UNBIND:
                if (result == 1) {
                    bindState = 0;
                    bleMode = 0;
                }
                notifyState(cmd, result);
                break;
            default:
                notifyState(cmd, result);
                break;
        }
    }

    private List<BleLissenner> listeners() {
        return new ArrayList<>(listeners.values());
    }

    private void notifyState(int state, int value) {
        for (BleLissenner listener : listeners()) {
            listener.onBleState(state, value);
        }
    }
}
