/*
 * Checks what MainActivity restores at start from a stored login and stored devices, how renaming
 * the car updates the screen and the database, and the rules of AppDatabase's saveUserMessage and
 * login rows. Tests write state through storeLogin and storeDevice, then call start(), which
 * builds the activity and drains the main looper, and page(), which returns the fragment shown in
 * the content area. Some tests skip the activity and call restoreSession or restoreLoginState on
 * PhoneApplication directly, then read the session fields. The server URL points at a closed local
 * port and is put back in tearDown.
 */
package com.jaltato.dayangek;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.fragments.CarConditionFragment_new;
import com.jaltato.dayangek.fragments.GuideBindingFragment;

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

import java.util.HashMap;
import java.util.List;

import static com.jaltato.dayangek.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3: the stored login and devices restored at start, the car's name, AppDatabase's rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {

    /**
     * Every row the helpers store is keyed by this user and login id.
     */
    static final String USER = "13800000000";
    static final String LOGIN_ID = "42";

    String serverUrl;
    PhoneApplication app;
    AppDatabase db;

    @Before
    public void setUp() throws Exception {
        // the platform server is not needed here: point the app at a closed local port
        serverUrl = TestSupport.serverAtClosedPort();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        TestSupport.restoreProperty("server.url", serverUrl);
    }

    /** The login that a former run stored, with a fresh token so the start does not log in again. */
    static void storeLogin(PhoneApplication app) {
        TestSupport.storeLogin(app, USER, LOGIN_ID, "secret", "token-0123456789");
    }

    /**
     * Saves one user_message row for the test login. The IMEI and ICCID are built from the number,
     * so number 860000000000002 gives imei-860000000000002, as the restore test checks. type is
     * the device type as text. selector "1" marks the chosen device.
     */
    static void storeDevice(PhoneApplication app, String number, String mac, String nick, String type,
                            String selector) {
        AppDatabase.getInstance(app).saveUserMessage(USER, LOGIN_ID, "imei-" + number, mac, null,
                null, false, 0, number, 10000, null, null, nick, type, "iccid-" + number, selector);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling afterwards runs the work
     * those steps posted, before the tests read the result.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The fragment that is currently in the content_fragment container.
     */
    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    // job 1
    @Test
    public void startShowsGuideBindingWithoutDeviceAndCarPageWithOne() {
        // With a login but no device rows, the start shows the guide-binding page. The first
        // activity is finished before the next start builds a new one.
        storeLogin(app);
        MainActivity first = start();
        assertTrue(app.session.loggedIn);
        assertEquals(LOGIN_ID, app.session.loginId);
        assertEquals(USER, app.session.userName);
        assertTrue(page(first) instanceof GuideBindingFragment);
        first.finish();

        // After one device is stored, a new start marks the session as bound and shows the car
        // page instead.
        storeDevice(app, "860000000000001", "AA:BB:CC:DD:EE:01", "Blue", "0", "1");
        MainActivity second = start();
        assertTrue(app.session.deviceBound);
        assertTrue(page(second) instanceof CarConditionFragment_new);
        assertFalse(second.isFinishing());
    }

    // job 2
    @Test
    public void restorePicksSelectedDeviceOverFirstRow() {
        storeLogin(app);
        // The first row has selector "0" and the second "1". Restore takes the selected row over
        // the first one: its type "2" becomes 2, deviceCount counts both rows, and the car name
        // shows its nick.
        storeDevice(app, "860000000000001", "AA:BB:CC:DD:EE:01", "First", "0", "0");
        storeDevice(app, "860000000000002", "AA:BB:CC:DD:EE:02", "Chosen", "2", "1");
        MainActivity activity = start();
        assertEquals("860000000000002", app.session.deviceNumber);
        assertEquals("AA:BB:CC:DD:EE:02", app.session.btMac);
        assertEquals("imei-860000000000002", app.session.btImei);
        assertEquals("iccid-860000000000002", app.session.deviceIccid);
        assertEquals(2, app.session.deviceType);
        assertEquals(2, app.deviceCount);
        assertEquals("Chosen", ((TextView) activity.findViewById(R.id.car_name)).getText().toString());
    }

    @Test
    public void restoreFallsBackToFirstBoundRowAndNoneWithoutNumber() {
        storeLogin(app);
        app.restoreSession();
        // a row whose device was unbound (empty number) does not count
        storeDevice(app, "860000000000009", "AA:BB:CC:DD:EE:09", "Old", "0", "1");
        // Saves again under the same login and number, so the existing row is changed rather than
        // a new one added. After that, restoreLoginState finds no usable device and returns false.
        db.saveUserMessage(USER, LOGIN_ID, null, null, null, null, true, 0, "860000000000009",
                10000, null, null, null, null, null, null);
        assertFalse(app.restoreLoginState(LOGIN_ID));
        // Neither new row is selected: the first has a null selector and the second "0". Restore
        // falls back to the first bound row, and its null type reads as 0.
        storeDevice(app, "860000000000001", "AA:BB:CC:DD:EE:01", "First", null, null);
        storeDevice(app, "860000000000002", "AA:BB:CC:DD:EE:02", "Second", null, "0");
        assertTrue(app.restoreLoginState(LOGIN_ID));
        assertEquals("860000000000001", app.session.deviceNumber);
        assertEquals("First", app.session.deviceNick);
        assertEquals(0, app.session.deviceType);
    }

    @Test
    public void a524DeviceBoundAfterTheStartIsTakenForABluetoothDevice() {
        storeLogin(app);
        start(); // no device yet: its version is read as "default"
        assertFalse(app.isBtDevice());
        // A device with version "BT-524-000001" is bound after the start. Once restoreLoginState
        // reads it again, the app counts it as Bluetooth and reports device type 0, even though
        // the row holds "1".
        db.saveUserMessage(USER, LOGIN_ID, null, "AA:BB:CC:DD:EE:01", null, null, false, 0, "860000000000001",
                10000, "BT-524-000001", null, "Blue", "1", null, "1");
        assertTrue(app.restoreLoginState(LOGIN_ID));
        assertTrue(app.isBtDevice());
        assertEquals(0, app.getDeviceType());
    }

    // job 5
    @Test
    public void renameCarStoresAndShowsNameAndRefusesEmpty() {
        storeLogin(app);
        storeDevice(app, "860000000000001", "AA:BB:CC:DD:EE:01", "Blue", "0", "1");
        MainActivity activity = start();
        TextView name = activity.findViewById(R.id.car_name);
        assertEquals("Blue", name.getText().toString());

        // The new name shows on screen and is stored in the device_nike column of the row keyed by
        // this login and device number.
        rename(activity, "Red Fox");
        assertEquals("Red Fox", name.getText().toString());
        assertEquals("Red Fox", db.queryValue("user_message", "login_id", LOGIN_ID, "device_nike",
                "860000000000001"));

        // An empty name shows the refusal toast and leaves both the label and the stored name as
        // they were. The dialog still closes, since rename checks that.
        rename(activity, "");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("Red Fox", name.getText().toString());
        assertEquals("Red Fox", db.queryValue("user_message", "login_id", LOGIN_ID, "device_nike",
                "860000000000001"));
    }

    /**
     * Opens the rename dialog, types into its first EditText and clicks the button with the
     * confirm text. Idling runs the posted updates before the dialog is checked as closed.
     */
    private static void rename(MainActivity activity, String text) {
        activity.findViewById(R.id.lin_car_msg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        find(root, EditText.class, null).setText(text);
        find(root, Button.class, "确定").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saveIsKeyedByLoginAndDeviceAndNullLeavesColumn() {
        storeDevice(app, "860000000000001", "AA:BB:CC:DD:EE:01", "One", "0", "1");
        storeDevice(app, "860000000000002", "AA:BB:CC:DD:EE:02", "Two", "0", "0");
        // A second login, "77", holds the same device number with its own nick, to show that saves
        // are keyed by login and device together.
        db.saveUserMessage("other", "77", null, "FF:FF:FF:FF:FF:FF", null, null, false, 0,
                "860000000000001", 10000, null, null, "Theirs", "0", null, "1");
        // only the nick is given: the other columns of that row stay, the other rows are untouched
        db.saveUserMessage(USER, LOGIN_ID, null, null, null, null, false, 0, "860000000000001",
                10000, null, null, "Renamed", null, null, null);

        // Only this login's two rows come back. The renamed row keeps its bt_mac and selector
        // because null arguments leave those columns as they were.
        List<HashMap<String, String>> rows = db.queryList("user_message", "login_id", LOGIN_ID,
                "bind_device_number", null);
        assertEquals(2, rows.size());
        assertEquals("Renamed", rows.get(0).get("device_nike"));
        assertEquals("AA:BB:CC:DD:EE:01", rows.get(0).get("bt_mac"));
        assertEquals("1", rows.get(0).get("device_selector"));
        assertEquals("Two", rows.get(1).get("device_nike"));
        assertEquals("Theirs", db.queryValue("user_message", "login_id", "77", "device_nike",
                "860000000000001"));
        // A device number with no row gives null.
        assertNull(db.queryValue("user_message", "login_id", LOGIN_ID, "device_nike", "860000000000003"));
    }

    @Test
    public void loginRowWithoutPasswordAndTokenIsNoLogin() {
        // A fresh database has no login. A row with an empty password and a null token reads as no
        // login. A password alone, with the token still null, is enough for restoreSession to
        // succeed.
        assertFalse(app.restoreSession());
        db.updateLoginInfo(USER, LOGIN_ID, "", null);
        assertNull(db.getLoginInfo());
        assertFalse(app.restoreSession());
        db.updateLoginInfo(USER, LOGIN_ID, "secret", null);
        assertEquals("secret", db.getLoginInfo().get("user_password"));
        assertTrue(app.restoreSession());
        assertEquals(USER, app.session.userName);
    }
}
