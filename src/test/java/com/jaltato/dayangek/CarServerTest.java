/*
 * Robolectric tests for the car page of a 4G device that is commanded through the stub platform
 * server, not Bluetooth: position refresh, an account with no device, remote commands and their
 * failure, unbinding from the mine tab and the SIM expiry check. setUp keeps a live reference to
 * the device's position JSON, which tests change to alter what the server answers next, and seeds
 * a login and shared preferences before any activity is built. Tests enter through openCarPage,
 * which waits for a first position, or through simCheck, and command() drives one confirm dialog
 * then polls for a condition. find and waitFor come from LoginServerTest.
 */
package com.jaltato.dayangek;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.activitys.XufeiActivity;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.utils.DateUtils;
import com.jaltato.dayangek.views.CustomImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.PlatformServer;

import static com.jaltato.dayangek.LoginServerTest.find;
import static com.jaltato.dayangek.LoginServerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4 jobs 2, 3, 4 and 6: the car page, remote control, unbinding and the SIM reminder. */
@RunWith(RobolectricTestRunner.class)
public class CarServerTest {

    static final String SERIAL = "860000000000001";
    private PlatformServer server;
    private PhoneApplication app;
    /**
     * The same object the server answers from: the refresh test changes it and expects the new
     * values on screen.
     */
    private JSONObject position;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        position = server.device(SERIAL).getJSONObject("position");
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
        LoginServerTest.storeLogin(app, 0);
        // a 4G device with seat lock and find-car: it is commanded through the server
        app.getSpHelper().putString("sp_t_version", "HB-518-001");
        app.getSpHelper().putInt(SERIAL, 1);
        app.getSpHelper().putString("sp_json_type", "{\"card_carFindType\":1}");
    }

    @After
    public void tearDown() {
        server.stop();
        // bindSucceeded is static, and simCheck sets it to true, so it is reset for the next test.
        BindingDeviceActivity.bindSucceeded = false;
    }

    private MainActivity openCarPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // lastPosition is set once the first position answer is handled; the idle after it lets
        // the views catch up.
        waitFor(() -> app.session.lastPosition != null);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void pullToRefreshShowsServerPosition() throws Exception {
        MainActivity main = openCarPage();
        // Values from the stub's seeded position; the battery view adds a "v" to the voltage, e.g.
        // "12.6" shows as "12.6v".
        assertEquals("1234.5", text(main, R.id.mileage));
        assertEquals("12.6v", text(main, R.id.battery));
        assertFalse(text(main, R.id.tv_address).trim().isEmpty());

        // Changes the server's next answer, so only a real new query can show "1300.0" and
        // "11.8v".
        position.put("mileage", "1300.0").put("voltage", "11.8");
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refreshlayout);
        TestSupport.pullToRefresh(refresh);
        // Waits for the spinner to stop, then idles so the result toast has been posted before it
        // is read.
        waitFor(() -> !refresh.isRefreshing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1300.0", text(main, R.id.mileage));
        assertEquals("11.8v", text(main, R.id.battery));
    }

    @Test
    public void accountWithoutDeviceClearsBinding() throws Exception {
        // Removes the account's first binding so the server reports no device.
        server.data.getJSONArray("bindings").remove(0);
        openCarPage();
        assertFalse(app.session.deviceBound);
        // A cleared binding leaves an empty MAC string rather than null.
        assertEquals("", app.session.btMac);
    }

    /** Confirms the remote command dialog that a tap on the button opens, then waits for done. */
    private void command(MainActivity main, int button, String question, Callable<Boolean> done) throws Exception {
        main.findViewById(button).performClick();
        // Assumes the tap opened a new dialog; the question doubles as the assert message so a
        // failure names the missing prompt.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(question, find(dialog, TextView.class, question));
        find(dialog, Button.class, "确定").performClick();
        waitFor(done);
    }

    @Test
    public void remoteControlWithoutBluetooth() throws Exception {
        MainActivity main = openCarPage();
        CustomImageView power = main.findViewById(R.id.carImg_power_on_off);
        CustomImageView lock = main.findViewById(R.id.carImg_lockSwitch);
        // Power and lock are toggles, so the second tap on each asks the opposite question; each
        // wait needs both the server flag and the button state to agree.
        command(main, R.id.carImg_power_on_off, "是否远程点火", () -> position.getBoolean("engineOn") && power.getMySelected());
        command(main, R.id.carImg_power_on_off, "是否远程熄火", () -> !position.getBoolean("engineOn") && !power.getMySelected());
        command(main, R.id.carImg_lockSwitch, "是否远程设防", () -> position.getBoolean("locked") && lock.getMySelected());
        command(main, R.id.carImg_lockSwitch, "是否远程解防", () -> !position.getBoolean("locked") && !lock.getMySelected());
        // optBoolean because the key may be absent on the server before the first seat command.
        command(main, R.id.carImg_power_zuotong, "是否远程开座桶", () -> position.optBoolean("seatOpen"));
        // The find-car command is only seen as the raw value the server stored last, compared as a
        // literal.
        command(main, R.id.carImg_find, "是否远程寻车鸣笛", () -> "0:00000100".equals(position.optString("lastRemote")));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals(5, AppDatabase.getInstance(app).queryList("operation_log", "content", "操作成功", null, null).size());
    }

    @Test
    public void remoteCommandSucceedingBeforeAnyPositionCameShowsItsResult() throws Exception {
        JSONObject device = server.device(SERIAL);
        // Without a position the first query finds none, which the null check below confirms.
        device.remove("position"); // the position query finds none
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(app.session.lastPosition);
        // Puts the same object back so the command's later reads of the server find a position.
        device.put("position", position);
        CustomImageView power = main.findViewById(R.id.carImg_power_on_off);
        command(main, R.id.carImg_power_on_off, "是否远程点火", () -> position.getBoolean("engineOn") && power.getMySelected());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteControlErrorIsShownAndButtonsReset() throws Exception {
        MainActivity main = openCarPage();
        // An offline device makes the server refuse the command; the wait ends when its error
        // shows as a toast.
        position.put("online", false);
        command(main, R.id.carImg_power_on_off, "是否远程点火", () -> "设备不在线".equals(ShadowToast.getTextOfLatestToast()));
        CustomImageView power = main.findViewById(R.id.carImg_power_on_off);
        // After a failure the button must be tappable again and not left selected.
        assertTrue(power.isClickable());
        assertFalse(power.getMySelected());
        // The failure is logged once, with the server's error text appended to the log content.
        assertEquals(1, AppDatabase.getInstance(app).queryList("operation_log", "content", "操作失败，错误信息：设备不在线", null, null).size());
    }

    @Test
    public void unbindFromMine() throws Exception {
        MainActivity main = openCarPage();
        main.findViewById(R.id.mine).performClick();
        // Lets the mine tab finish showing before its unbind button is tapped.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.car_unbind).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "确定").performClick();
        waitFor(() -> !app.session.deviceBound);
        // The server side is checked too: no binding may remain.
        assertEquals(0, server.data.getJSONArray("bindings").length());
        assertEquals(View.VISIBLE, main.findViewById(R.id.car_bind).getVisibility());
        // After unbinding, the login state for id 1001 must no longer be restorable.
        assertFalse(app.restoreLoginState("1001"));
    }

    /** After a binding the car page checks the SIM of a HID device. */
    private MainActivity simCheck(String expiry) throws Exception {
        // The expiry date the server reports for the device's SIM.
        server.device(SERIAL).getJSONObject("sim").put("invDate", expiry);
        // A HID firmware string, so the car page runs the SIM check after the binding.
        app.getSpHelper().putString("sp_t_version", "BT-HID-0001");
        BindingDeviceActivity.bindSucceeded = true;
        // Bluetooth off: no headset profile to look the car up in
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, null);
        // Set before launch; waitFor treats any other value as the check having finished.
        app.session.expireState = 99;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> app.session.expireState != 99);
        return main;
    }

    private static String mineLabel(MainActivity main) {
        main.findViewById(R.id.mine).performClick();
        ShadowLooper.idleMainLooper();
        // Reads the renewal label the mine tab shows for the SIM state.
        return text(main, R.id.xufei_txt);
    }

    @Test
    public void simExpiringWithinMonthShowsReminder() throws Exception {
        MainActivity main = simCheck(DateUtils.formatDate(System.currentTimeMillis()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "续费提醒"));
        find(dialog.getWindow().getDecorView(), Button.class, "去续费").performClick();
        assertEquals(XufeiActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The expected label ends in a space.
        assertEquals("即将到期 ", mineLabel(main));
    }

    @Test
    public void simFarFromExpiryShowsNothing() throws Exception {
        // Two years ahead: 2 * 365 * 86400000 ms is 63,072,000,000, which overflows int, hence the
        // long literal.
        MainActivity main = simCheck(DateUtils.formatDate(System.currentTimeMillis() + 2 * 365 * 86400000L));
        // Checks every dialog shown, not only the latest, so a reminder behind another dialog
        // still fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(find(dialog.getWindow().getDecorView(), TextView.class, "续费提醒"));
        }
        assertEquals("正常", mineLabel(main));
    }
}
