/*
 * Runs Robolectric tests of the binding screen against a PlatformServer and two CarDevice objects:
 * a nearer one (rssi -50) with the test's serial and a farther one (-70). setUp adds a device
 * record for that serial to the server, grants the Bluetooth and location permissions, stores a
 * login and starts the app's services. Most tests open BindingDeviceActivity through bindNearest,
 * which waits for a link and taps the bind button. They then check the device's bound phone, the
 * server's bindings, the stored MAC and the next screen.
 */
package com.jaltato.dayangek;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.common.UserConfig;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.fragments.CarConditionFragment_new;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


import stubs.CarDevice;
import stubs.PlatformServer;

import static com.jaltato.dayangek.BleCarTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 job 2: binding a new device from BindingDeviceActivity; issue 13: its MAC is kept. */
@RunWith(RobolectricTestRunner.class)
public class BleBindTest {

    static final String USER = "13800000002";
    static final String SERIAL = "860000004321";
    PlatformServer server;
    PhoneApplication app;
    CarDevice car;
    CarDevice farther;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        // The template device record is copied through its JSON text, so the template stays
        // unchanged and the copy carries this test's serial and device id.
        server.data.getJSONArray("devices").put(new JSONObject(server.device("860000000000001").toString())
                .put("serial", SERIAL).put("deviceId", "d8"));
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
        TestSupport.storeLogin(app, USER, "1002", "654321", "token-0123456789");
        app.restoreSession();
        TestSupport.services(app);
        // The farther device has the weaker signal (-70 against -50); bindNearest asserts that
        // only the nearer one ends up linked.
        farther = new CarDevice("860000009999", "00:11:22:33:99:99");
        farther.rssi = -70;
        farther.start();
        car = new CarDevice(SERIAL, "00:11:22:33:43:21");
        car.rssi = -50;
        car.start();
        car.setClassicConnected(true);
    }

    @After
    public void tearDown() {
        // Undoes what setUp started, including the server.url property, so the next test does not
        // reach a stopped server.
        server.stop();
        System.clearProperty("server.url");
        TestSupport.stopServices();
    }

    /** Opens the binding screen, waits until it has linked a device, and taps "绑定车辆". */
    BindingDeviceActivity bindNearest() throws Exception {
        BindingDeviceActivity bind = Robolectric.buildActivity(BindingDeviceActivity.class).setup().get();
        TextView button = bind.findViewById(R.id.new_btn_msg_scann);
        // BleCarTest.waitFor advances the looper's clock, bounded, until the button shows the bind
        // text; the link asserts then run at that moment.
        waitFor(() -> button.getVisibility() == View.VISIBLE && "绑定车辆".contentEquals(button.getText()));
        assertTrue(car.isLinked());
        assertFalse(farther.isLinked());
        button.performClick();
        return bind;
    }

    static String title(BindingDeviceActivity bind) {
        return ((TextView) bind.findViewById(R.id.new_bind_title)).getText().toString();
    }

    @Test
    public void bindsTheNearestDeviceOnDeviceAndServerThenOpensTheCarPage() throws Exception {
        BindingDeviceActivity bind = bindNearest();
        waitFor(() -> bind.isFinishing());
        assertEquals(USER, car.boundPhone);
        // The server's bindings must hold a record with this login id and serial; the check
        // matches the JSON text up to the serial's value.
        assertTrue(server.data.getJSONArray("bindings").toString().contains("{\"loginId\":1002,\"serial\":\"" + SERIAL));
        Intent next = shadowOf(bind).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent asks for page index 2, which the following asserts show opens
        // CarConditionFragment_new.
        assertEquals(2, next.getIntExtra("index", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_fragment)
                instanceof CarConditionFragment_new);
        assertEquals(SERIAL, app.session.deviceNumber);
    }

    @Test
    public void bindingStoresTheDevicesMacSoARestartConnectsToItWithoutScanning() throws Exception {
        BindingDeviceActivity bind = bindNearest();
        waitFor(() -> bind.isFinishing());
        // The device's MAC must be stored in the user_message row for login 1002 and this serial,
        // in the bt_mac column.
        assertEquals(car.mac, AppDatabase.getInstance(app).queryValue("user_message", "login_id", "1002", "bt_mac", SERIAL));

        // a new process: no link, no scan results, only what was stored is left
        car.stop();
        // Releasing Bluetooth, clearing scan results and replacing the session leave only the
        // database row. The reconnect below can therefore come only from the stored MAC.
        app.getBleTools().release(false);
        app.getBleTools().scanDevices.clear();
        app.session = new UserConfig();
        car.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> car.isLinked());
        assertEquals(car.mac, app.getBleTools().connectedAddress);
        // Empty scan results show the connection went to the stored address without a scan.
        assertTrue(app.getBleTools().scanDevices.isEmpty());
    }

    @Test
    public void deviceBoundToAnotherUserNamesWhomToContact() throws Exception {
        // A server binding to another login, plus the device already bound to another phone, must
        // make the bind fail with a title naming that phone.
        server.data.getJSONArray("bindings").put(new JSONObject().put("loginId", 1001).put("serial", SERIAL));
        car.boundPhone = "13800000001";
        BindingDeviceActivity bind = bindNearest();
        waitFor(() -> title(bind).startsWith("设备已绑定"));
        assertTrue(title(bind).contains("请联系:13800000001"));
        // The refused attempt leaves the device's own binding unchanged.
        assertEquals("13800000001", car.boundPhone);
    }

    @Test
    public void bindOutsideTheDevicesBindWindowTimesOut() throws Exception {
        // With the device's bind window closed, the bind never completes and the screen times out;
        // neither the device nor the session records a binding.
        car.bindOpen = false;
        BindingDeviceActivity bind = bindNearest();
        waitFor(() -> title(bind).equals("绑定超时，请长按一键启动按键重新绑定"));
        assertNull(car.boundPhone);
        assertFalse(app.session.deviceBound);
    }

    @Test
    public void ownRecordAfterAnotherOnTheServerBindsOnceWithNoBoundElsewhereError() throws Exception {
        // Another login's record comes first and this login's second; the bind must still succeed,
        // and only once.
        JSONArray bindings = server.data.getJSONArray("bindings");
        bindings.put(new JSONObject().put("loginId", 1001).put("serial", SERIAL));
        bindings.put(new JSONObject().put("loginId", 1002).put("serial", SERIAL));
        BindingDeviceActivity bind = bindNearest();
        waitFor(() -> bind.isFinishing());
        assertEquals(USER, car.boundPhone);
        assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        // Four more seconds of looper time give any second start or error the chance to appear;
        // neither may follow.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(bind).getNextStartedActivity());
        assertFalse(title(bind).startsWith("设备已绑定"));
    }

    @Test
    public void bluetoothSwitchedOnFromTheStartsPromptGoesOnToBind() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, opening the screen must ask the system to enable Bluetooth through
        // a request for a result.
        shadowOf(adapter).setEnabled(false);
        ActivityController<BindingDeviceActivity> screen = Robolectric.buildActivity(BindingDeviceActivity.class).setup();
        Intent prompt = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // the system's prompt covers the screen, the user switches Bluetooth on
        screen.pause().stop();
        assertFalse(screen.get().isFinishing());
        shadowOf(adapter).setEnabled(true);
        // The OK result is delivered before restart and resume, the order in which Android hands a
        // result back to a returning activity.
        shadowOf(screen.get()).receiveResult(prompt, Activity.RESULT_OK, null);
        screen.restart().resume();
        TextView button = screen.get().findViewById(R.id.new_btn_msg_scann);
        waitFor(() -> button.getVisibility() == View.VISIBLE && "绑定车辆".contentEquals(button.getText()));
        button.performClick();
        waitFor(() -> screen.get().isFinishing());
        assertEquals(USER, car.boundPhone);
    }
}
