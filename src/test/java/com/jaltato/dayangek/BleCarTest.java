/*
 * Runs Robolectric tests of MainActivity, its car page and its mine page against a PlatformServer
 * and a CarDevice. setUp registers a device record and a binding of login 1001 for the serial,
 * grants permissions, stores the login, resets BindingDeviceActivity.bindSucceeded and starts a
 * car already bound to the user's phone. Most tests save a user_message row with bound(), open
 * MainActivity (often through start()), then act on views or on the car. They check the car's
 * fields, toasts, the operation_log table and the page's views. waitFor runs the looper's clock
 * until a condition holds, so answers from other threads can land.
 */
package com.jaltato.dayangek;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.fragments.CarConditionFragment_new;
import com.jaltato.dayangek.fragments.MineFragment;
import com.jaltato.dayangek.views.CustomBindDialog;
import com.jaltato.dayangek.views.CustomImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.CarDevice;
import stubs.PlatformServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: the car page, MainActivity and MineFragment over Bluetooth with the car's device;
 * issue 14: the permission dialog's Bluetooth row; issue 18: a position answer after the car page was left.
 */
@RunWith(RobolectricTestRunner.class)
public class BleCarTest {

    static final String USER = "13800000001";
    static final String SERIAL = "860000001234";
    static final String MAC = "00:11:22:33:12:34";
    PlatformServer server;
    PhoneApplication app;
    CarDevice car;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        server.data.getJSONArray("devices").put(new JSONObject(server.device("860000000000001").toString())
                .put("serial", SERIAL).put("deviceId", "d9"));
        // The server lists login 1001 as bound to this serial, the same login id that storeLogin
        // saves below.
        server.data.getJSONArray("bindings").put(new JSONObject().put("loginId", 1001).put("serial", SERIAL));
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
        TestSupport.storeLogin(app, USER, "1001", "123456", "token-0123456789");
        // bindSucceeded is assigned through the class, so it is static state that would otherwise
        // carry over from an earlier test.
        BindingDeviceActivity.bindSucceeded = false;
        TestSupport.services(app);
        car = new CarDevice(SERIAL, MAC);
        car.boundPhone = USER;
        car.start();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("server.url");
        TestSupport.stopServices();
    }

    /** The account's device row as the binding screen saves it, with the device's MAC or none. */
    void bound(String mac, String version) {
        // Apart from login, MAC, serial and version, most columns are null, false or 0. An empty
        // MAC is passed by startWithoutMacScansForTheDeviceByName.
        AppDatabase.getInstance(app).saveUserMessage(USER, "1001", null, mac, null, null, false, 0, SERIAL,
                10000, version, null, null, null, null, "1");
    }

    /** Starts MainActivity and waits until the device has taken this user (status in). */
    MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold together; a link alone does not let start() return.
        waitFor(() -> app.getBleTools().bleMode == 1 && app.getBleTools().hasDeviceInfo());
        return main;
    }

    /** Lets the looper's clock run (bounded) until done, giving the HTTP thread time to answer. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        TestSupport.advanceClockUntil(done, 600);
    }

    void click(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Collects every content value of operation_log into a list; tests compare it with List.of, so
     * both the entries and their order as queried count.
     */
    List<String> log() {
        List<String> log = new ArrayList<>();
        try (Cursor c = AppDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT content FROM operation_log", null)) {
            while (c.moveToNext()) {
                log.add(c.getString(0));
            }
        }
        return log;
    }

    @Test
    public void startWithSavedMacConnectsToIt() throws Exception {
        bound(MAC, null);
        MainActivity main = start();
        assertTrue(car.isLinked());
        assertEquals(MAC, app.getBleTools().connectedAddress);
        assertFalse(app.getBleTools().isScanning());
        TextView ble = main.findViewById(R.id.ble_connect);
        // The icon is checked by its source resource: the left compound drawable of ble_connect
        // must come from icon_bt.
        assertEquals(R.mipmap.icon_bt, shadowOf(ble.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void grantingTheBluetoothRowGrantsItsGroupAndTheStartConnects() throws Exception {
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE};
        // With the three Bluetooth permissions denied, clicking the row with that label must
        // request exactly those three, with request code 35.
        shadowOf(app).denyPermissions(bluetooth);
        bound(MAC, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((View) MainScreensTest.state("蓝牙扫描和连接").getParent()).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(35, request.requestCode);
        assertArrayEquals(bluetooth, request.requestedPermissions);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[3] holds three zeros, which equal PERMISSION_GRANTED, so the result reports all
        // three as granted, matching the shadow's grant just before.
        main.onRequestPermissionsResult(35, request.requestedPermissions, new int[3]);
        assertTrue(app.hasBluetoothPermissions(app));
        assertEquals("已授权", MainScreensTest.state("蓝牙扫描和连接").getText().toString());
        waitFor(() -> car.isLinked());
        assertEquals(MAC, app.getBleTools().connectedAddress);
    }

    @Test
    public void startWithoutMacScansForTheDeviceByName() throws Exception {
        // The other device has the stronger signal (-40), so linking to the test's car rather than
        // this one shows the choice is not by strength.
        CarDevice other = new CarDevice("860000005678", "00:11:22:33:56:78");
        other.rssi = -40;
        other.start();
        // An empty MAC leaves the app no stored address to connect to.
        bound("", null);
        start();
        assertTrue(car.isLinked());
        assertFalse(other.isLinked());
        assertEquals(MAC, app.getBleTools().connectedAddress);
    }

    @Test
    public void carPageCommandsReachTheDeviceAndShowItsAnswers() throws Exception {
        app.getSpHelper().putString("sp_json_type", "{\"card_carFindType\":1}");
        bound(MAC, "B2-001-000001");
        MainActivity main = start();
        CustomImageView power = main.findViewById(R.id.carImg_power_on_off);
        click(main, R.id.carImg_power_on_off);
        // Waits on the power button's selected state; the car's running flag and the toast are
        // checked only after.
        waitFor(() -> power.getMySelected());
        assertTrue(car.running);
        assertTrue(ShadowToast.showedToast("启动成功"));
        // While the car runs, the lock is refused with a toast and the car stays unarmed.
        click(main, R.id.carImg_lockSwitch);
        assertTrue(ShadowToast.showedToast("请先熄火"));
        assertFalse(car.armed);
        click(main, R.id.carImg_power_on_off);
        waitFor(() -> !power.getMySelected() && !car.running);
        assertTrue(ShadowToast.showedToast("熄火成功"));
        CustomImageView lock = main.findViewById(R.id.carImg_lockSwitch);
        click(main, R.id.carImg_lockSwitch);
        waitFor(() -> lock.getMySelected() && car.armed);
        assertTrue(ShadowToast.showedToast("加锁成功"));
        click(main, R.id.carImg_lockSwitch);
        waitFor(() -> !lock.getMySelected() && !car.armed);
        assertTrue(ShadowToast.showedToast("解锁成功"));
        click(main, R.id.carImg_power_zuotong);
        click(main, R.id.carImg_jingyinshefang);
        click(main, R.id.carImg_find);
        // The three clicks go out back to back; one wait covers all three answers, with exactly
        // one find.
        waitFor(() -> car.seatOpen && car.silentArming && car.finds == 1);
        assertTrue(ShadowToast.showedToast("开座桶锁"));
        assertEquals(0, app.getBleTools().silentMode);
        // Only start, stop, lock and unlock are logged, in that order; seat, silent arming and
        // find add nothing to operation_log.
        assertEquals(List.of("蓝牙点火成功", "蓝牙熄火成功", "蓝牙加锁成功", "蓝牙解锁成功"), log());
    }

    @Test
    public void deviceRefusingToArmARunningCarIsShownAndLogged() throws Exception {
        bound(MAC, null);
        MainActivity main = start();
        // Only the device's own flag is changed here, without an app command; its refusal to arm
        // must be shown and logged as one entry.
        car.running = true;
        click(main, R.id.carImg_lockSwitch);
        waitFor(() -> ShadowToast.showedToast("加锁失败"));
        assertFalse(car.armed);
        assertEquals(List.of("蓝牙加锁失败"), log());
    }

    @Test
    public void positionAnswerLandingAfterTheCarPageWasLeftRunsNothingThere() throws Exception {
        bound(MAC, "HB-518-001");
        MainActivity main = start();
        // The server's mileage changes only now, so a page later showing 1300.0 must have taken it
        // from the refresh's answer.
        server.device(SERIAL).getJSONObject("position").put("mileage", "1300.0");
        TestSupport.pullToRefresh(main.findViewById(R.id.swipe_refreshlayout));
        // the server has answered: its callback waits on the main looper, which has not run it
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Switching to the mine page first means that one second of looper time runs the answer
        // after the car page was left.
        main.findViewById(R.id.mine).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MainScreensTest.page(main) instanceof MineFragment);
        click(main, R.id.car_condition);
        // Returning to the car page must show the mileage from that late answer.
        assertEquals("1300.0", ((TextView) main.findViewById(R.id.mileage)).getText().toString());
    }

    @Test
    public void subUserIsRefusedSilentArming() throws Exception {
        // The sub-user keys are stored instead of a bound() row before MainActivity opens.
        app.getSpHelper().putString("sp_phone_sub_user_id", USER);
        app.getSpHelper().putString("sp_phone_sub_user_mac", MAC);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.car_condition);
        waitFor(() -> app.getBleTools().isConnected());
        click(main, R.id.carImg_jingyinshefang);
        // The refusal happens in the app: the car's silentArming stays false, so no command
        // reached it.
        assertTrue(ShadowToast.showedToast("子用户不支持设置"));
        assertFalse(car.silentArming);
    }

    @Test
    public void statusFrameUpdatesBatteryVoltageAndCarState() throws Exception {
        bound(MAC, null);
        MainActivity main = start();
        // Sets the car's fields and sends one status frame. Voltage 472 must show as "47.2v",
        // battery 2 as ele_2, mileage 70000 unchanged, and running as a selected power button.
        car.battery = 2;
        car.voltage = 472;
        car.running = true;
        car.mileage = 70000;
        car.sendStatus();
        TextView voltage = main.findViewById(R.id.battery);
        waitFor(() -> voltage.getText().toString().equals("47.2v"));
        ImageView battery = main.findViewById(R.id.battery_img);
        assertEquals(R.mipmap.ele_2, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("70000", ((TextView) main.findViewById(R.id.mileage)).getText().toString());
        assertTrue(((CustomImageView) main.findViewById(R.id.carImg_power_on_off)).getMySelected());
    }

    @Test
    public void pairingPromptShowsOnlyWhileTheCarsClassicBluetoothIsNotConnected() throws Exception {
        app.getSpHelper().putString("sp_json_type", "{\"card_carbtConnect\":1}");
        bound(MAC, null);
        // With classic Bluetooth connected, a status frame must not bring up the pairing dialog;
        // after it disconnects, the next frame must.
        car.setClassicConnected(true);
        MainActivity main = start();
        // Going to the mine page and back reopens the car page before the status frames arrive.
        click(main, R.id.mine);
        click(main, R.id.car_condition);
        car.sendStatus();
        waitFor(() -> true);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Passes when the latest dialog is not a CustomBindDialog, or is one that is not showing.
        assertFalse(shown instanceof CustomBindDialog && shown.isShowing());
        car.setClassicConnected(false);
        car.sendStatus();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomBindDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pairingPromptNamesTheCarWhoseBluetoothNameIsOfNineToElevenCharacters() throws Exception {
        // as a 15-digit serial gives it: its last seven digits and "-ble"
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("0001234-ble");
        app.getSpHelper().putString("sp_json_type", "{\"card_carbtConnect\":1}");
        bound(MAC, null);
        MainActivity main = start();
        click(main, R.id.mine);
        click(main, R.id.car_condition);
        car.sendStatus();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomBindDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Searches the dialog's view tree for a TextView whose text contains EM-BT2-1234;
        // findMatching gives null when none matches.
        assertTrue(TestSupport.findMatching(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                text -> text.getText().toString().contains("EM-BT2-1234")) != null);
    }

    @Test
    public void subUserPollLandingAfterTheAppWentToTheBackgroundWaitsForItsReturn() throws Exception {
        app.getSpHelper().putString("sp_phone_sub_user_id", USER);
        app.getSpHelper().putString("sp_phone_sub_user_mac", MAC);
        bound(MAC, null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity goes to the background and the car disconnects before the headset listener
        // is called by hand.
        main.pause().stop();
        car.stop();
        waitFor(() -> !app.getBleTools().isConnected());
        // the headset profile answers only now, and the start's listener asks for the poll again
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Reads the shadow adapter's private maps by field name to call MainActivity's own headset
        // listeners; listeners of other classes are skipped.
        Map<Integer, List<BluetoothProfile.ServiceListener>> listeners =
                ReflectionHelpers.getField(adapter, "bluetoothProfileServiceListeners");
        Map<Integer, BluetoothProfile> proxies = ReflectionHelpers.getField(adapter, "profileProxies");
        for (BluetoothProfile.ServiceListener listener : listeners.get(BluetoothProfile.HEADSET)) {
            if (listener.getClass().getName().startsWith(MainActivity.class.getName())) {
                listener.onServiceConnected(BluetoothProfile.HEADSET, proxies.get(BluetoothProfile.HEADSET));
            }
        }
        // Three seconds of looper time let the poll run while the activity is stopped; after
        // restart and resume, the car page must be the one shown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.restart().resume();
        assertTrue(MainScreensTest.page(main.get()) instanceof CarConditionFragment_new);
    }

    @Test
    public void mineResetSendsCommandUnbindAtDeviceClearsBindingAndNoLinkIsSaid() throws Exception {
        bound(MAC, null);
        MainActivity main = start();
        click(main, R.id.mine);
        // The reset click must reach the device exactly once and show a success toast.
        click(main, R.id.car_device_reset);
        waitFor(() -> car.resets == 1);
        assertTrue(ShadowToast.showedToast("操作成功"));
        // After the device drops its binding, the app must clear the session's binding and
        // disconnect. It must also leave no server binding and no stored login state for 1001.
        car.unbindAtDevice();
        waitFor(() -> !app.session.deviceBound && !app.getBleTools().isConnected());
        assertTrue(ShadowToast.showedToast("解绑设备成功"));
        assertEquals(0, app.getBleTools().bindState);
        assertFalse(server.data.getJSONArray("bindings").toString().contains(SERIAL));
        assertFalse(app.restoreLoginState("1001"));
        // A second reset without a link is refused with a toast before anything is sent, so resets
        // stays 1.
        click(main, R.id.car_device_reset);
        assertEquals("蓝牙未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(1, car.resets);
    }

    @Test
    public void framesOfOneNotificationAreAllReadAndABrokenOneDropsTheRest() throws Exception {
        bound(MAC, null);
        start();
        List<String> heard = new ArrayList<>();
        // Records state pairs, notices and bad-header calls as strings in arrival order; onBleMsg
        // and getdate are ignored.
        app.getBleTools().registerListener(new BleCTools.BleLissenner() {
            public void onBleState(int state, int value) { heard.add(state + "/" + value); }
            public void onBleMsg(int cmd, String msg) { }
            public void onBleCommonMsg(int cmd) { heard.add("notice " + cmd); }
            public void onBleHealderMsg() { heard.add("bad"); }
            public void getdate(byte[] data, int cmd) { }
        }, "test");
        // Two frames joined in one notification must both be delivered: the state pair 2/1, then
        // notice 2.
        byte[] arm = CarDevice.frame(2, (byte) 1);
        byte[] notice = CarDevice.frame(0x24, (byte) 2);
        car.notifyBytes(join(arm, notice));
        byte[] broken = arm.clone();
        // Zeroing byte 3 breaks the first frame, and the whole notification then gives one "bad",
        // with the valid notice after it dropped.
        broken[3] = 0;
        car.notifyBytes(join(broken, notice));
        // A four-byte notification also gives "bad".
        car.notifyBytes(new byte[]{(byte) 0xAA, 5, 6, 1});
        // Waits for four entries; the equality check then fails if more than four had arrived by
        // that point.
        waitFor(() -> heard.size() >= 4);
        assertEquals(List.of("2/1", "notice 2", "bad", "bad"), heard);
    }

    /**
     * Concatenates a then b into a new array, e.g. lengths 3 and 2 give 5, with b starting at
     * index 3.
     */
    static byte[] join(byte[] a, byte[] b) {
        byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
