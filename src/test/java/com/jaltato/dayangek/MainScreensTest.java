/*
 * Exercises MainActivity's tabs, exit dialog, mine-page rows, car-page grid and permission dialog
 * under Robolectric, with the server URL at a closed port. setUp stores a login for USER and binds
 * services through TestSupport; tests call bind with a device type before start(). expect() judges
 * each click by the next started intent or the latest toast, and launches the target screen from
 * that intent to check what it shows. tearDown clears the server property and nulls LinkService's
 * static ipInfoMap and socketClient, so later tests start with none.
 */
package com.jaltato.dayangek;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.DeviceMsgActivity;
import com.jaltato.dayangek.activitys.ItineraryReportActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.activitys.MoreActivity;
import com.jaltato.dayangek.activitys.PermissActivity;
import com.jaltato.dayangek.activitys.RegisterActivity;
import com.jaltato.dayangek.activitys.SettingActivity;
import com.jaltato.dayangek.activitys.WebViewActivity;
import com.jaltato.dayangek.activitys.XufeiActivity;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.fragments.CarConditionFragment_new;
import com.jaltato.dayangek.fragments.MineFragment;
import com.jaltato.dayangek.fragments.NavigationFragment;
import com.jaltato.dayangek.fragments.ShoppingFragment;
import com.jaltato.dayangek.views.CustomPromissDialog;
import com.jaltato.unistepnet.main.LinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.jaltato.dayangek.TestSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9 jobs 1-3: MainActivity's tabs and exit, the rows of the mine page and the car page's
 * grid, the permission dialog. No server: the app's requests go to a closed local port.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    static final String USER = "13800000000";
    /**
     * Base of the web pages that rows open; each expected address is this plus a page path.
     */
    static final String WEB = "http://gps.vendor.example:8099/";
    PhoneApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.serverAtClosedPort();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
        // Stores USER with loginId 7, the same pair bind() saves its device under.
        TestSupport.storeLogin(app, USER, "7", "secret", "token-0123456789");
        TestSupport.bindServices(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("server.url");
        LinkService.ipInfoMap = null;
        LinkService.socketClient = null;
    }

    /** The account's bound device of this type, firmware AB-123 (web page prefix ab_123). */
    void bind(String type) {
        // The device number here is the one the device info screen must show; tests pass type 0,
        // or 20 for a device whose grid has a trips item.
        AppDatabase.getInstance(app).saveUserMessage(USER, "7", null, null, null, null, false, 0,
                "123456789012", 10000, "AB-123-000001", null, "小蓝", type, null, "1");
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment page(MainActivity activity) {
        // The fragment now in content_fragment, which is the page of the selected tab.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static void click(View view) {
        view.performClick();
        // Runs what the click posted, such as fragment changes and dialogs, before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    static View dialog() {
        // Root view of the latest dialog, searched for its buttons by text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Checks what the last click did: a Class or a web address (WebViewActivity) is the screen
     * that opened (it must start from that intent and, when given, show text), any other text is
     * the toast saying why not.
     */
    static void expect(MainActivity from, Object expected, String text) {
        Intent next = shadowOf(from).getNextStartedActivity();
        String what = String.valueOf(expected);
        // Strings not starting with http are toast texts: no activity may start, and the toast is
        // reset so a later check cannot match a stale one.
        if (expected instanceof String && !what.startsWith("http")) {
            assertNull(what, next);
            assertEquals(what, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            return;
        }
        // A web address means WebViewActivity; the screen is built from the captured intent so its
        // extras reach it.
        Class<?> cls = expected instanceof Class ? (Class<?>) expected : WebViewActivity.class;
        assertEquals(what, cls.getName(), next.getComponent().getClassName());
        View screen = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get()
                .getWindow().getDecorView();
        if (cls == WebViewActivity.class) {
            // For example WEB + userBook.html must be the WebView's last loaded URL.
            assertEquals(what, shadowOf((WebView) find(screen, WebView.class, null)).getLastLoadedUrl());
        }
        // text is the failure message, so a failed check names the missing text.
        assertTrue(text, text == null || find(screen, TextView.class, text) != null);
    }

    /** Clicks the car page's grid item titled title, which shows its icon. */
    static void clickGrid(MainActivity activity, String title) {
        GridView grid = activity.findViewById(R.id.car_gridview);
        // Item views come from the adapter rather than the grid's children, so items the grid has
        // not laid out are reached too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (find(item, TextView.class, title) != null) {
                assertNotNull(title, ((ImageView) item.findViewById(R.id.imageView)).getDrawable());
                // Passes the position as the id to fire the grid's item listener.
                grid.performItemClick(item, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no grid item " + title);
    }

    @Test
    public void tabsShowTheirPagesAndBackConfirmFinishes() {
        bind("0");
        MainActivity activity = start();
        // The car condition page is the start page.
        assertTrue(page(activity) instanceof CarConditionFragment_new);
        // Each pair is a tab button and the fragment class it must show; the last pair returns to
        // the start page.
        Object[][] tabs = {{R.id.locus, ShoppingFragment.class}, {R.id.navigation, NavigationFragment.class},
                {R.id.mine, MineFragment.class}, {R.id.car_condition, CarConditionFragment_new.class}};
        for (Object[] tab : tabs) {
            click(activity.findViewById((Integer) tab[0]));
            assertEquals(tab[1], page(activity).getClass());
            assertTrue(page(activity).getView().isShown());
        }

        // The first back press is cancelled and leaves the activity running; the second is
        // confirmed and finishes it.
        activity.onBackPressed();
        click(find(dialog(), TextView.class, "取消"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(find(dialog(), TextView.class, "确定"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unboundUserIsGuidedToBindingAndNotAskedForPermissions() {
        MainActivity activity = start();
        // No dialog at start: an unbound user is not shown the permission dialog.
        assertNull(ShadowDialog.getLatestDialog());
        click(activity.findViewById(R.id.mine));
        click(activity.findViewById(R.id.car_condition));
        click(find(page(activity).getView(), TextView.class, "绑定设备"));
        expect(activity, BindingDeviceActivity.class, null);
        click(activity.findViewById(R.id.mine));
        click(activity.findViewById(R.id.device_msg));
        // Device info is refused with a toast while unbound, while car_bind opens the binding
        // screen.
        expect(activity, "请先绑定车辆", null);
        click(activity.findViewById(R.id.car_bind));
        expect(activity, BindingDeviceActivity.class, null);
    }

    @Test
    public void rowsOpenTheirScreensOrSayWhyNot() {
        bind("0");
        MainActivity activity = start();
        // Each item pairs a grid title with its outcome; with Bluetooth down most give a toast.
        Object[][] grid = {{"车辆设置", "请先连接蓝牙设备"}, {"鞍座锁", "蓝牙未连接"},
                {"使用指南", WEB + "userBook.html"}, {"智能升级", "蓝牙未连接"}, {"更多功能", MoreActivity.class}};
        for (Object[] item : grid) {
            clickGrid(activity, (String) item[0]);
            expect(activity, item[1], null);
        }

        click(activity.findViewById(R.id.mine));
        // An optional third element is text the opened screen must show; firmware AB-123 gives the
        // ab_123 prefix of the troubleshooting and online service pages.
        Object[][] rows = {{R.id.device_msg, DeviceMsgActivity.class, "设备号：123456789012"},
                {R.id.car_gyangli, DeviceMsgActivity.class}, {R.id.car_device_reset, "蓝牙未连接"},
                {R.id.msg_setting, "暂不支持"}, {R.id.protect_setting, "暂不支持"},
                {R.id.shock_setting, "请先连接蓝牙设备"}, {R.id.electronic_fence, "暂不支持"},
                {R.id.user_guide, WEB + "hebuUserBook_dayang.html"}, {R.id.car_wenti, WEB + "hebuUserBook_dayang.html"},
                {R.id.troubleshooting, WEB + "ab_123/fault_index.html"}, {R.id.theft_report, WEB + "common_problem_index.html"},
                {R.id.online_service, WEB + "ab_123/online_server.html"}, {R.id.lin_permiss, PermissActivity.class},
                {R.id.modify_password, RegisterActivity.class, "修改密码"}, {R.id.ic_setting_icon, SettingActivity.class}};
        for (Object[] row : rows) {
            click(activity.findViewById((Integer) row[0]));
            expect(activity, row[1], row.length > 2 ? (String) row[2] : null);
        }
        click(activity.findViewById(R.id.car_unbind));
        // Unbinding only asks for confirmation; the dialog is left unanswered.
        assertNotNull(find(dialog(), TextView.class, "解绑确认"));
    }

    @Test
    public void fourGDeviceTripsAndRenewalSubUserRefused() {
        bind("20");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        clickGrid(activity, "我的行程");
        expect(activity, ItineraryReportActivity.class, null);
        // Marks USER as a sub user; the pause and resume make the activity pick this up before the
        // same trips item is refused.
        app.getSpHelper().putString("sp_phone_sub_user_id", USER);
        controller.pause().resume();
        clickGrid(activity, "我的行程");
        expect(activity, "子用户不支持该操作", null);
        click(activity.findViewById(R.id.mine));
        click(activity.findViewById(R.id.car_xufei));
        // Renewal still opens for the sub user, but device info is then refused with its own
        // toast.
        expect(activity, XufeiActivity.class, null);
        click(activity.findViewById(R.id.device_msg));
        expect(activity, "子用户不支持", null);
    }

    /** The state text at the end of the permission dialog's row named name. */
    static TextView state(String name) {
        // Picks the permission dialog among all shown dialogs; get() throws if none was shown.
        Dialog permissions = ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof CustomPromissDialog).findFirst().get();
        // Climbs two parents from the name label to its row and takes the row's last child as the
        // state text.
        ViewGroup row = (ViewGroup) find(permissions.getWindow().getDecorView(), TextView.class, name).getParent().getParent();
        return (TextView) row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void permissionDialogListsMissingOnesAndGrantUpdatesRow() {
        bind("0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With a bound device the permission dialog shows at start, with both rows asking.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("去授权", state("位置权限").getText().toString());
        assertEquals("去授权", state("蓝牙扫描和连接").getText().toString());

        // a tap on the row asks Android for that permission with its request code
        click((View) state("位置权限").getParent());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(32, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        while (shadowOf(app).getNextStartedService() != null) ;
        // Robolectric does not deliver permission results itself, so the result for code 32 is
        // passed by hand.
        activity.onRequestPermissionsResult(32, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("已授权", state("位置权限").getText().toString());
        assertEquals("去授权", state("蓝牙扫描和连接").getText().toString());
        // Granting location starts LinkService.
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // a refusal keeps the row asking; a grant made in the system settings shows on return
        activity.onRequestPermissionsResult(35, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PERMISSION_DENIED});
        assertEquals("去授权", state("蓝牙扫描和连接").getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller.pause().resume();
        // Scan and connect alone are not enough; the row changes only once advertise is also
        // granted, and only on resume.
        assertEquals("去授权", state("蓝牙扫描和连接").getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        controller.pause().resume();
        assertEquals("已授权", state("蓝牙扫描和连接").getText().toString());
    }
}
