/*
 * Robolectric tests that drive MainActivity's car page against a stub platform server, with a
 * stored login and, per test, a device record saved to the local database before the activity is
 * built. Each test launches through start(), which passes in the firmware string, then clicks
 * views and checks the popup, dialogs, started intents and stored values. dialog() gives the
 * newest showing dialog's view or null, so polls can wait for a dialog to appear. tearDown stops
 * the server and resets the server.url property and the static bindSucceeded flag, so no test
 * leaks state into the next.
 */
package com.jaltato.dayangek;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.help.Tip;
import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.activitys.ShowMarkActivity;
import com.jaltato.dayangek.activitys.XufeiActivity;
import com.jaltato.dayangek.common.UserConfig;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.utils.AppStateManager;
import com.jaltato.dayangek.utils.DateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9 job 4: the car page's address opens ShowMarkActivity; the rename dialog and the renewal
 * reminder (which share one dialog) each run their own action. Issue 12: the car model picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CarPageTest {

    /**
     * Account and device keys used by setUp and start(); SERIAL also selects the server's device
     * record through server.device.
     */
    static final String USER = "13800000001";
    static final String SERIAL = "860000000000001";
    PlatformServer server;
    PhoneApplication app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // Written before any activity is built, so MainActivity reads a timestamp equal to the
        // test's start time rather than none.
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
        // "1001" is the login id that the rename test later uses to look up user_message.
        TestSupport.storeLogin(app, USER, "1001", "123456", "token-0123456789");
    }

    @After
    public void tearDown() {
        server.stop();
        // Removes the property so a later test does not inherit this class's server address.
        System.clearProperty("server.url");
        // The flag is static and outlives the activity, so the renewal test's true would carry
        // into other tests without this reset.
        BindingDeviceActivity.bindSucceeded = false;
    }

    /** Starts MainActivity on the car page of the account's device with this firmware. */
    MainActivity start(String version) {
        // The firmware argument ends up in the stored record, so MainActivity built next reads it
        // as the account's device.
        AppDatabase.getInstance(app).saveUserMessage(USER, "1001", null, null, null, null, false, 0, SERIAL,
                10000, version, null, null, null, null, "1");
        // setup() runs create, start and resume, so the car page is laid out when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the looper run (bounded) until done, giving the HTTP thread time to answer. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        TestSupport.advanceClockUntil(done, 400);
    }

    static TextView find(View v, String text) {
        return TestSupport.find(v, TextView.class, text);
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, which lets waitFor keep polling until a new one
        // shows.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    @Test
    public void shippedCarModelIsChosenAndKeptOverARestart() {
        MainActivity main = start("HB-518-001");
        main.findViewById(R.id.car_xinghao).performClick();
        // The tap on the model field opens a popup window whose content view is the model list.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> models = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            models.add((String) list.getAdapter().getItem(i));
        }
        // Order matters: the pick below is by index.
        assertEquals(Arrays.asList("弯梁车", "电动自行车", "跨骑车", "踏板车"), models);
        // Index 2 is the third entry, the one asserted next; the same number is passed as the item
        // id.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("跨骑车", ((TextView) main.findViewById(R.id.car_xinghao)).getText().toString());

        // Replacing the session drops in-memory state, so the second activity can only show the
        // model if it was persisted.
        app.session = new UserConfig(); // a new process: only what was stored is left
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("跨骑车", ((TextView) main.findViewById(R.id.car_xinghao)).getText().toString());
        // The entry picked at index 2 comes back as type id 3.
        assertEquals(3, app.session.carTypeId);
    }

    @Test
    public void addressOpensShowMarkWithAddressAndPoint() throws Exception {
        MainActivity main = start("HB-518-001");
        TextView address = main.findViewById(R.id.tv_address);
        // The address arrives asynchronously from the server's position, so this waits for more
        // than three non-blank characters.
        waitFor(() -> address.getText().toString().trim().length() > 3);
        address.performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowMarkActivity.class.getName(), show.getComponent().getClassName());
        Bundle bund = show.getBundleExtra("bund");
        // The bundle needs the map library's class loader to unparcel Tip; without it
        // getParcelable cannot find the class.
        bund.setClassLoader(Tip.class.getClassLoader());
        Tip tip = bund.getParcelable("tip");
        assertEquals(address.getText().toString().trim(), tip.getAddress());
        JSONObject position = server.device(SERIAL).getJSONObject("position");
        // The expected point is the server's raw position passed through the same conversion the
        // app uses, compared within 1e-9.
        LatLng point = AppStateManager.getInstance(app).convertCoordinate(
                new LatLng(position.getDouble("latitude"), position.getDouble("longitude")));
        assertEquals(point.latitude, tip.getPoint().getLatitude(), 1e-9);
        assertEquals(point.longitude, tip.getPoint().getLongitude(), 1e-9);
        // The page is built from the captured intent, so this checks that ShowMarkActivity can
        // read what the car page sent.
        View mark = Robolectric.buildActivity(ShowMarkActivity.class, show).setup().get().getWindow().getDecorView();
        assertNotNull(find(mark, tip.getAddress()));
    }

    @Test
    public void renameAndRenewalEachRunTheirOwnAction() throws Exception {
        // a HID device whose SIM expires this month
        server.device(SERIAL).getJSONObject("sim").put("invDate", DateUtils.formatDate(System.currentTimeMillis()));
        // A BT-HID firmware makes this a HID device, which is what the SIM check after a binding
        // applies to.
        MainActivity main = start("BT-HID-0001");
        // Opening the rename dialog and cancelling it first means the renewal reminder later shows
        // in a dialog that has already served a rename.
        main.findViewById(R.id.lin_car_msg).performClick();
        find(dialog(), "取消").performClick();

        // back from a binding, the car page asks the phone's headset profile (no car on it) and
        // checks the SIM, which reminds of the renewal
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
                Shadow.newInstanceOf(BluetoothHeadset.class));
        // Makes the car page act as if returning from a successful binding.
        BindingDeviceActivity.bindSucceeded = true;
        // Leaving for the mine tab and coming back to the car page starts that return path.
        main.findViewById(R.id.mine).performClick();
        main.findViewById(R.id.car_condition).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "续费提醒") != null);
        find(dialog(), "去续费").performClick();
        // getNextStartedActivity consumes this intent, so the null check after the rename sees
        // only what the rename started.
        assertEquals(XufeiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.lin_car_msg).performClick();
        assertNotNull(find(dialog(), "修改名称"));
        TestSupport.find(dialog(), EditText.class, null).setText("小红");
        find(dialog(), "确定").performClick();
        // Confirming the rename must not run the renewal's action left on the shared dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("小红", ((TextView) main.findViewById(R.id.car_name)).getText().toString());
        // The new name must be stored in the device_nike column of the record for login 1001 and
        // SERIAL.
        assertEquals("小红", AppDatabase.getInstance(app).queryValue("user_message", "login_id", "1001", "device_nike", SERIAL));
    }
}
