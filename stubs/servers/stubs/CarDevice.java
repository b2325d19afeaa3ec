package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the car alarm's Bluetooth device (not rebuilt), over Robolectric's Bluetooth
 * shadows: it advertises its BLE name once a second to the phone's running scans (while no phone
 * is linked), accepts one GATT link with the service of the app's protocol (write 0xfff2, notify
 * 0xfff1 with its CCCD), reads the frames the app writes ([0xAA, cmd, len, payload, sum]) and
 * answers each from its own state with notifications. Its classic side ("EM-BT2-xxxx") is shown to
 * the phone as a HEADSET profile device, connected or not. All on the main looper.
 */
public class CarDevice {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String terminalId;
    public final String mac;
    /** BLE name: the terminal id from index 8 and "-ble". */
    public final String name;
    public final String classicName;
    public final String classicMac;

    public int rssi = -60;
    public boolean armed;
    public boolean running;
    public boolean seatOpen;
    public boolean silentArming;
    /** Phone number the device is bound to; null when bound to nobody. */
    public String boundPhone;
    /** Binding window (after the start button's long press); closed, a bind request times out (254). */
    public boolean bindOpen = true;
    public int battery = 5;
    /** In 0.1 V. */
    public int voltage = 480;
    public int mileage;
    public int deviceType;
    /** Times the horn sounded (find car), ignition resets. */
    public int finds;
    public int resets;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothHeadset headset;
    private boolean powered;
    private boolean classicConnected;
    private Link link;

    public CarDevice(String terminalId, String mac) {
        this.terminalId = terminalId;
        this.mac = mac;
        this.name = terminalId.substring(8) + "-ble";
        this.classicName = "EM-BT2-" + terminalId.substring(8);
        this.classicMac = "C0" + mac.substring(2);
    }

    /** Switches the phone's Bluetooth on, powers the device up and starts advertising. */
    public CarDevice start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setName(name);
        shadowOf(adapter.getRemoteDevice(classicMac)).setName(classicName);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::onGatt);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        setClassicConnected(classicConnected);
        powered = true;
        main.post(advertise);
        return this;
    }

    /** Powers the device down: no more advertising, the link is dropped. */
    public void stop() {
        powered = false;
        main.removeCallbacks(advertise);
        if (link != null) {
            shadowOf(link.gatt).notifyDisconnection(mac);
        }
    }

    /** The car's classic Bluetooth connected to the phone (HEADSET profile) or not. */
    public void setClassicConnected(boolean connected) {
        classicConnected = connected;
        if (headset != null) {
            BluetoothDevice classic = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(classicMac);
            if (connected) {
                shadowOf(headset).addConnectedDevice(classic);
            } else {
                shadowOf(headset).removeDevice(classic);
            }
        }
    }

    public boolean isLinked() {
        return link != null && link.notifying;
    }

    /** Sends the status frame, as the device does on a change. */
    public void sendStatus() {
        notifyFrame(0xB2, status());
    }

    /** The owner unbinds at the device: it forgets the phone and says so (7, [1]). */
    public void unbindAtDevice() {
        boundPhone = null;
        notifyFrame(7, new byte[]{1});
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (link == null && scanner != null) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    /** A phone opens a GATT client to this device: offer the service and accept the link. */
    private void onGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!powered) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link next = new Link(gatt, shadow.getGattCallback(), notify);
        shadow.setGattCallback(next);
        main.post(() -> {
            if (link == null && !shadow.isClosed()) {
                link = next;
                shadow.notifyConnection(mac);
            }
        });
    }

    /** One phone's link; it hands every GATT event on to the app's callback. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            if (frame != null && frame.length >= 4 && (frame[0] & 0xFF) == 0xAA
                    && frame.length == (frame[2] & 0xFF) + 4 && sum(frame) == frame[frame.length - 1]) {
                answer(frame[1] & 0xFF, Arrays.copyOfRange(frame, 3, frame.length - 1));
            }
        }
    }

    /** Acts on one command from the phone and answers it. */
    protected void answer(int cmd, byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8);
        int result = 1;
        switch (cmd) {
            case 1:
                finds++;
                break;
            case 2:
                result = running ? 0 : 1;
                armed = armed || !running;
                break;
            case 3:
                armed = false;
                break;
            case 4:
                running = true;
                armed = false;
                break;
            case 5:
                running = false;
                break;
            case 9:
                seatOpen = true;
                break;
            case 12:
            case 13:
                silentArming = cmd == 13;
                break;
            case 26:
                running = false;
                resets++;
                break;
            case 6:
                result = !classicConnected ? 0 : !bindOpen ? 254 : 1;
                if (result == 1) {
                    boundPhone = text;
                }
                break;
            case 7:
                result = text.equals(boundPhone) ? 1 : 0;
                if (result == 1) {
                    boundPhone = null;
                }
                break;
            case 0x21:
                result = boundPhone == null ? 0 : boundPhone.equals(text) ? 1 : 2;
                break;
            case 0x22:
                result = boundPhone == null ? 2 : boundPhone.equals(text) ? 1 : 0;
                break;
            case 0x23:
                notifyFrame(cmd, terminalId.getBytes(StandardCharsets.US_ASCII));
                return;
            case 0xB2:
                sendStatus();
                return;
            default:
                return;
        }
        notifyFrame(cmd, new byte[]{(byte) result});
        if (cmd <= 5 && cmd >= 2 || cmd == 12 || cmd == 13 || cmd == 26) {
            sendStatus();
        }
    }

    private byte[] status() {
        return new byte[]{(byte) deviceType, (byte) (running ? 1 : 0), (byte) (armed ? 1 : 0), (byte) battery,
                (byte) (voltage >> 8), (byte) voltage, (byte) (mileage >> 16), (byte) (mileage >> 8), (byte) mileage,
                0, (byte) (classicConnected ? 1 : 0), 0, (byte) (silentArming ? 0 : 1)};
    }

    /** A frame of the app's protocol: [0xAA, cmd, len, payload, sum]. */
    public static byte[] frame(int cmd, byte... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) cmd;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = sum(frame);
        return frame;
    }

    private void notifyFrame(int cmd, byte[] payload) {
        notifyBytes(frame(cmd, payload));
    }

    /** Notifies these bytes to the linked phone, on the main looper as the radio would. */
    public void notifyBytes(byte[] bytes) {
        Link to = link;
        main.post(() -> {
            if (to != null && to == link && to.notifying) {
                to.app.onCharacteristicChanged(to.gatt, to.notify, bytes);
            }
        });
    }

    private static byte sum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }
}
