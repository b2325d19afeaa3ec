/*
 * Runs the app's main screen. A RadioGroup of tabs swaps one fragment at a time into
 * content_fragment, and the start page depends on the session's binding state. At startup it
 * restores the shared `app.session`, re-logs in when the saved login is stale, asks for location
 * and Bluetooth permissions, then starts and binds LinkService and BleService. It also tries to
 * reconnect the saved Bluetooth device through `app.getBleTools()`. A main-looper Handler polls
 * until a sub-user state appears. Update checks run at most every five days, and shop
 * advertisement dialogs follow a successful login.
 */
package com.jaltato.dayangek.activitys;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.R;
import com.jaltato.dayangek.login.LoginHelper;
import com.jaltato.dayangek.bean.ShopInfo;
import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.fragments.CarConditionFragment;
import com.jaltato.dayangek.fragments.CarConditionFragment_new;
import com.jaltato.dayangek.fragments.FuWuFragment;
import com.jaltato.dayangek.fragments.GuideBindingFragment;
import com.jaltato.dayangek.fragments.LocusFragment;
import com.jaltato.dayangek.fragments.MineFragment;
import com.jaltato.dayangek.fragments.NavigationFragment;
import com.jaltato.dayangek.fragments.ShoppingFragment;
import com.jaltato.dayangek.http.HttpClient;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;
import com.jaltato.dayangek.interfaces.ILoginPagerCallback;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.service.BleService;
import com.jaltato.dayangek.update.UpdateManage;
import com.jaltato.dayangek.utils.AppStateManager;
import com.jaltato.dayangek.utils.SpHelper;
import com.jaltato.dayangek.utils.TimeFormatter;
import com.jaltato.dayangek.views.BackDialog;
import com.jaltato.dayangek.views.CustomADVDialog;
import com.jaltato.dayangek.views.CustomDialog;
import com.jaltato.dayangek.views.CustomPromissDialog;
import com.jaltato.dayangek.views.ProgressDialogView;
import com.jaltato.dayangek.views.UpdateDialog;
import com.jaltato.unistepnet.main.LinkService;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the listener for the exit dialog (onConfirmClick/onCancelClick), for the
 * update-check result (updateChekResult), and for the update dialog's buttons
 * (onConfirm/onCancel).
 */
public class MainActivity extends BaseActivity implements BackDialog.OnDialogActionClickListener, UpdateManage.UPdateChekLissenner, UpdateDialog.onUpdateListener {
    /**
     * Handler message that flips the overlay window between 1x1 and 2x2 pixels and then reposts
     * itself every 20000 ms. onResume removes any pending copy.
     */
    private static final int MSG_UPDATE_WINDOW = 200;

    /**
     * Because this is constant true, addFloatWindow always adds FLAG_NOT_TOUCHABLE, so touches
     * pass through the overlay.
     */
    private static final boolean OVERLAY_NOT_TOUCHABLE = true;
    /**
     * Request code passed with the battery-optimization settings screen.
     */
    private static final int REQUEST_IGNORE_BATTERY = 100;
    /**
     * Handler message that waits for `app.session.userType` to become 1. It reposts every 1000
     * ms until then, and onPause cancels it.
     */
    private static final int MSG_CHECK_CAR_CONDITION = 201;
    /**
     * Posted by onResume 2000 ms after resuming, after any earlier copy is removed.
     */
    private static final int MSG_BLUETOOTH_CHECK = 203;

    private ImageView settingButton;
    private TextView titleText;
    private RadioGroup pagerSwitch;
    private View titleLayout;
    /**
     * Fetched lazily in addFloatWindow and kept for the later update and remove calls.
     */
    private WindowManager windowManager;
    /**
     * Created once and reused, so flags OR-ed into it on one addFloatWindow call persist into
     * later calls.
     */
    private WindowManager.LayoutParams windowParams = null;
    /**
     * Always holds the last view inflated by addFloatWindow; update and remove act only on that
     * view.
     */
    private LinearLayout windowLayout;
    /**
     * Current overlay size in pixels. It starts at 1x1, and the MSG_UPDATE_WINDOW handler toggles
     * it between 1 and 2.
     */
    private int windowWidth = 1, windowHeight = 1;

    // 子页面单例
    private CarConditionFragment carConditionFragment;
    /**
     * Created on first use and reused by every path that shows the car-condition page: tab clicks,
     * onResume, the polling handler and showInitialPage.
     */
    private CarConditionFragment_new carConditionNewFragment;
    private LocusFragment locusFragment;
    private NavigationFragment navigationFragment;
    private MineFragment mineFragment;
    /**
     * Shown in place of the car-condition page when the session is neither bound nor a sub-user.
     */
    private GuideBindingFragment guideBindingFragment;
    /**
     * Despite its field name, the R.id.locus tab shows this fragment.
     */
    private ShoppingFragment shoppingFragment;
    private FuWuFragment serviceFragment;
    /**
     * Exit confirmation shown by onBackPressed. Its buttons call back into this activity, and
     * confirm finishes it.
     */
    private BackDialog backDialog;
    /**
     * Built lazily and reused. Later builds only replace its message.
     */
    private CustomDialog bluetoothDialog;
    /**
     * Built on the first showPermissionDialog call. Later calls only replace its message.
     */
    private CustomDialog permissionTipDialog;
    /**
     * Lists missing permissions with their request codes (32 location, 35 Bluetooth scan).
     * onRequestPermissionsResult reports each outcome back through updateResult.
     */
    private CustomPromissDialog permissionDialog;
    /**
     * Shown through the fragment manager when an update is found. Its buttons call onConfirm and
     * onCancel here.
     */
    private UpdateDialog updateDialog;
    private UpdateManage updateManager;
    /**
     * Null until onCreate assigns it after autoLogin has run, so code that runs earlier reads
     * preferences through `app.getSpHelper()` instead.
     */
    private SpHelper spHelper;
    private RadioButton carConditionButton;
    private ProgressDialogView progressDialog;
    private LoginHelper loginHelper;
    /**
     * One advertisement dialog per selected shop, up to three. Each is created on first need and
     * reused on later loads.
     */
    private CustomADVDialog advDialog1;
    private CustomADVDialog advDialog2;
    private CustomADVDialog advDialog3;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. The binding code checks
     * it to skip another bindService.
     */
    private LinkService linkService;


    // 绑定 LinkService
    ServiceConnection linkServiceConnection = new ServiceConnection() {

        // Binding is asynchronous, so linkService stays null until this runs. The binder is cast
        // to LinkService.LocalBinder, so the service must hand out that local binder type.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            linkService = ((LinkService.LocalBinder) service).getService();
            linkService.setApplication(app);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference lets the next permission or start-up path bind again.
            linkService = null;
        }
    };

    /**
     * Callbacks are empty. Binding with BIND_AUTO_CREATE still creates BleService if it is not
     * running and keeps it alive while bound.
     */
    private ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * 请求忽略电池优化
     */
    private void requestIgnoreBatteryOptimization() {
        // The battery-optimization whitelist exists only from API 23, so older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ) {
            try {
                String packageName = getPackageName();
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // Only prompts when the package is not already exempt, so repeated calls do not
                // reopen the screen.
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));

                    // Checks for a handler first so devices without this settings screen do not
                    // throw ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_IGNORE_BATTERY);
                        // 使用 startActivityForResult 并提供请求码
                    }
                }
            } catch (Exception e) {
                // 处理异常
                e.printStackTrace();
            }
        }
    }


    /**
     * Page request taken from the "index" extra in onNewIntent and consumed once by onResume. A
     * value of 1 reopens the initial page with the locus tab, and 2 checks the car-condition tab.
     * It is then reset to -1.
     */
    int targetIndex = -1;

    // 登录 API 回调
    private ILoginPagerCallback loginCallback =new ILoginPagerCallback() {
        @Override
        public void passwordLoginSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                        try {
                            loadAdvertisements();
                        } catch (Exception e) {
                        }

                }
            });

        }

        @Override
        public void passwordLoginFail(String errMsg) {
            //登录异常
        }
    };

    /**
     * Runs on the main looper, so the fragment switches it triggers happen on the UI thread. The
     * custom branches run after super.dispatchMessage, which invokes the default no-op
     * handleMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_UPDATE_WINDOW) {
                LogUtils.record("xhd", "--Main update window---" + TimeFormatter.format(System.currentTimeMillis()));
                // Toggle example: a 1x1 window becomes 2x2 on this tick and back to 1x1 twenty
                // seconds later.
                if (windowHeight == 1) {
                    windowHeight = 2;
                    windowWidth = 2;
                } else {
                    windowHeight = 1;
                    windowWidth = 1;
                }
                updateFloatWindow(true);
                // Removing before reposting keeps at most one pending toggle, even when a message
                // was also posted from elsewhere.
                handler.removeMessages(MSG_UPDATE_WINDOW);
                handler.sendEmptyMessageDelayed(MSG_UPDATE_WINDOW, 20000);
            } else if (msg.what == MSG_CHECK_CAR_CONDITION) {

                // Once the sub-user state is 1, polling stops. The car-condition page is shown
                // only if its tab is currently selected, otherwise nothing changes on screen.
                // After the state is saved (the app went to the background), onResume shows it.
                if (app.session.userType == 1) {
                    if (carConditionButton.isChecked() && !getSupportFragmentManager().isStateSaved()) {
                        if (carConditionNewFragment == null) {
                            carConditionNewFragment = new CarConditionFragment_new();
                        }
                        switchFragment(carConditionNewFragment);
                    }

                } else {
                    // Not yet a sub-user: check again in one second. onPause and onDestroy are
                    // what end this loop.
                    handler.removeMessages(MSG_CHECK_CAR_CONDITION);
                    handler.sendEmptyMessageDelayed(MSG_CHECK_CAR_CONDITION, 1000);
                }
            }
        }
    };


    //添加浮窗
    private void addFloatWindow() {
        // Without overlay permission on API 23+, addView would fail, so the method quietly does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        if (windowManager == null) {
            //窗口管理者
            windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        }
        if (windowParams == null) {
            //窗口的属性
            windowParams = new WindowManager.LayoutParams();
        }
        //设置背景
        windowLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_window, null);

        // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26, and TYPE_SYSTEM_ALERT
        // is used before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //API 26以上
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        //设置标记
        //窗口不可触摸,不可拖动,false：可拖动，true：不可拖
        if (OVERLAY_NOT_TOUCHABLE) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        //窗口不可获取焦点，否则会导致其它窗口无法获取焦点无法获得焦点，也无法点击触发
        windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The window is 1x1 or 2x2 pixels at x=20, y=600 from the top-left corner with alpha 0, so
        // it is not visibly drawn.
        windowParams.format = PixelFormat.RGBA_8888;
        // 设置窗口初始停靠位置
        windowParams.x = 20;
        windowParams.y = 600;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;//调整悬浮窗口至左上角
        //设置宽度
        windowParams.width = windowWidth;
        //设置高度
        windowParams.height = windowHeight;
        windowParams.alpha = 0;


        // Throws if the overlay permission was revoked between the check above and this call.
        windowManager.addView(windowLayout, windowParams);

    }

    /**
     * Resizes the overlay: true applies the toggled windowWidth/windowHeight, false shrinks it to
     * 1x1. It does nothing until addFloatWindow has set windowManager and windowLayout. Failures
     * such as a view that is no longer attached are logged, not thrown.
     */
    private void updateFloatWindow(boolean visible) {
        try {
            if (windowManager != null) {
                if (windowLayout != null) {
                    if (visible) {
                        windowParams.width = windowWidth;
                        windowParams.height = windowHeight;
                        windowManager.updateViewLayout(windowLayout, windowParams);
                    } else {
                        windowParams.width = 1;
                        windowParams.height = 1;
                        windowManager.updateViewLayout(windowLayout, windowParams);
                    }
                }

            }
        } catch (Exception e) {
            LogUtils.i("xhd", "updateWindow--eorr-" + e.getMessage());
        }

    }

    //移除浮窗
    private void removeFloatWindow() {
        // removeView throws IllegalArgumentException for a view that is not attached, so a second
        // removal is caught and logged. The fields are not cleared here.
        try {
            if (windowManager != null) {
                if (windowLayout != null) {
                    windowManager.removeView(windowLayout);
                }
            }
        } catch (Exception e) {
            LogUtils.error("xhd--windor err--" + e.getMessage());
        }

    }

    /**
     * 申请主动请求悬浮窗权限
     */
    public void requestOverlayPermission() {

        // The prompt appears only when the permission is missing on API 23+. Allow opens the
        // system overlay screen for this package with request code 3, and deny does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            BackDialog dialog = new BackDialog(this);
            dialog.setTitle("权限申请");
            dialog.setContent("保证部分功能正常，请授予浮窗权限");
            dialog.setConfirmText("允许");
            dialog.setCancelText("拒绝");
            dialog.setOnDialogActionClickListener(new BackDialog.OnDialogActionClickListener() {
                @Override
                public void onConfirmClick() {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
                    startActivityForResult(intent, 3);
                }

                @Override
                public void onCancelClick() {

                }
            });
            // Showing can fail, for example while the activity is finishing; the dialog is then
            // skipped silently.
            try {
                dialog.show();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Requests microphone access with request code 20. onRequestPermissionsResult has no branch
     * for 20, so that result goes to the superclass.
     */
    public void requestRecordAudioPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    20);
        }
    }

    /**
     * Rebuilds the permission dialog's entries from the current grant state and starts the link
     * and BLE services once the needed permissions are present. The dialog is reused across calls
     * and is shown only when the session is bound.
     */
    private void checkPermissions() {
        if (permissionDialog == null) {
            permissionDialog = new CustomPromissDialog(this);
        }
        permissionDialog.setTitle("权限申请");
        permissionDialog.setMessage(getResources().getString(R.string.app_name) + "需要允许以下权限才能正常使用部分功能");
        // The location entry is listed when both fine and coarse are denied. Otherwise the
        // rationale branch catches a user who granted only coarse location but earlier denied
        // fine. Both entries carry request code 32.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionDialog.addPermissionItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION,
                    32, 0);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionDialog.addPermissionItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION,
                    32, Dialog.BUTTON_NEGATIVE);
        }
        // BLUETOOTH_SCAN exists only from Android 12 (API 31). Its entry uses request code 35, in
        // the same two forms as the location entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            permissionDialog.addPermissionItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)", Manifest.permission.BLUETOOTH_SCAN,
                    35, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
            permissionDialog.addPermissionItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)", Manifest.permission.BLUETOOTH_SCAN,
                    35, Dialog.BUTTON_NEGATIVE);
        }
        // Services start when scan permission is granted on Android 12+, or otherwise when both
        // location permissions are granted. On Android 12+ with scan denied, the location branch
        // can still start them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            Intent linkServiceIntent = new Intent(this, LinkService.class);
            startService(linkServiceIntent);
            // linkService is filled only asynchronously, so an earlier bind that has not connected
            // yet does not stop this one.
            if (linkService == null) {
                bindService(linkServiceIntent, linkServiceConnection, Context.BIND_AUTO_CREATE);
            }
            Intent bleServiceIntent = new Intent(this, BleService.class);

            bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
        } else if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Intent linkServiceIntent = new Intent(this, LinkService.class);
            startService(linkServiceIntent);
            if (linkService == null) {
                bindService(linkServiceIntent, linkServiceConnection, Context.BIND_AUTO_CREATE);
            }
            Intent bleServiceIntent = new Intent(this, BleService.class);

            bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Unbound users never see the dialog, though the services above may still be started.
        if (app.session.deviceBound) {

            permissionDialog.showPermissions();


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session must be restored first; the page choice, auto-login and Bluetooth logic
        // below all read `app.session`.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app.restoreSession();
        if (!app.session.deviceBound) {
            app.restoreLoginState(app.session.loginId);
        }
        // Views must be looked up before bindListeners attaches listeners to them and before
        // showInitialPage checks buttons.
        initViews();
        bindListeners();

        // 检查并尝试自动登录
        autoLogin();

        updateManager = UpdateManage.getInstance(getApplicationContext());
        spHelper = app.getSpHelper();


        Intent intent = getIntent();
        // An "index" extra of 1 opens the initial page with the locus tab. Any other value,
        // including the missing default -1, shows the car-condition page.
        int index = intent.getIntExtra("index", -1);
        if (index == 1) {
            showInitialPage(true);
        } else {
            showInitialPage(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkPermissions();
        }

        // A second route to starting LinkService, gated by the application's own permission check.
        // The binding guard sees null if the bind from checkPermissions has not connected yet.
        if (app.checkPermissions(this)) {

            Intent linkServiceIntent = new Intent(this, LinkService.class);
            startService(linkServiceIntent);
            if (linkService == null) {
                bindService(linkServiceIntent, linkServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // When Bluetooth is off but permissions are held, the user is asked to enable it, except
        // when getDeviceType() is 1. No reconnect is attempted in that case.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && app.hasBluetoothPermissions(this)) {
            if(app.getDeviceType()!=1){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, PhoneApplication.REQUEST_ENABLE_BT);
            }
        } else if(!app.isBtDevice()){
            if(!app.session.deviceBound||!app.hasBluetoothPermissions(this)) {
                return;
            }
            // Reconnection runs from the profile proxy callback, so everything below happens after
            // onCreate has returned.
            app.getBleTools().queryConnectedDevices(new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                    if (connectedDevices != null && connectedDevices.size() > 0) {
                        // A BLE link that is already up needs nothing more.
                        if (app.getBleTools().isConnected()) {
                            return;
                        }
                        for (BluetoothDevice device : connectedDevices) {
                            // Only the first connected device whose name starts with the
                            // BleCTools.deviceName prefix is used. Its full name is copied into
                            // the BLE tools, then either a scan runs (no saved MAC) or the saved
                            // MAC is connected.
                            if (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith(BleCTools.deviceName)) {
                                boolean isConnectBle = true;
                                if (isConnectBle) {
                                    app.getBleTools().deviceName = device.getName();
                                    if (app.session.deviceBound) {
                                        if (TextUtils.isEmpty(app.session.btMac)) {
                                            if (app.hasBluetoothPermissions(app)) {
                                                app.getBleTools().startScan(true, null);
                                            }
                                        } else {
                                            if (app.hasBluetoothPermissions(app)) {
                                                app.getBleTools().connect(app.session.btMac);
                                            }
                                        }
                                    }
                                    // Whichever branch runs, the sub-user poll is started two
                                    // seconds later so the car page can appear once the state
                                    // arrives. The return stops after the first matching device.
                                    handler.removeMessages(MSG_CHECK_CAR_CONDITION);
                                    handler.sendEmptyMessageDelayed(MSG_CHECK_CAR_CONDITION, 2000);
                                    return;
                                }

                            }
                        }
                        // Devices are connected but none matches the prefix: fall back to the
                        // saved MAC when one exists.
                        if (!TextUtils.isEmpty(app.session.btMac)) {
                            app.getBleTools().connect(app.session.btMac);
                        }
                        handler.removeMessages(MSG_CHECK_CAR_CONDITION);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_CAR_CONDITION, 2000);
                    } else {
                        boolean isConnectBle = true;
                        if (!isConnectBle) {
                            if (bluetoothDialog == null) {
                                bluetoothDialog = new CustomDialog(MainActivity.this);
                                bluetoothDialog.setTitle("提示");
                                if (app.stateD == 1) {
                                    bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                } else {
                                    bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                }
                                bluetoothDialog.setConfirmText("确定");
                                bluetoothDialog.setCancelText("取消");
                                bluetoothDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {

                                    @Override
                                    public void onConfirmClick() {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onCancelClick() {

                                    }

                                    @Override
                                    public void onTextTitleClick() {

                                    }
                                });
                            } else {
                                if (app.stateD == 1) {
                                    bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                } else {
                                    bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                                }
                            }
                            try {
                                if (!bluetoothDialog.isShowing()) {
                                    bluetoothDialog.show();
                                }
                            } catch (Exception e) {
                                LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
                            }

                        }
                        // No device is connected on the profile. A scan is started only when the
                        // name prefix is at least 8 characters; otherwise the saved MAC is
                        // connected directly.
                        if (app.getBleTools().isConnected()) {
                            return;
                        }
                        if (app.session.deviceBound) {
                            if (TextUtils.isEmpty(app.session.btMac)) {
                                if (BleCTools.deviceName.length() >= 8) {
                                    app.getBleTools().startScan(true, null);
                                }
                            } else {
                                app.getBleTools().connect(app.session.btMac);
                            }
                        }
                        handler.removeMessages(MSG_CHECK_CAR_CONDITION);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_CAR_CONDITION, 2000);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    boolean isConnectBle = true;
                    if (!isConnectBle) {
                        if (bluetoothDialog == null) {
                            bluetoothDialog = new CustomDialog(MainActivity.this);
                            bluetoothDialog.setTitle("提示");
                            if (app.stateD == 1) {
                                bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            } else {
                                bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            }
                            bluetoothDialog.setConfirmText("确定");
                            bluetoothDialog.setCancelText("取消");
                            bluetoothDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                                @Override
                                public void onConfirmClick() {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCancelClick() {

                                }

                                @Override
                                public void onTextTitleClick() {

                                }
                            });
                        } else {
                            if (app.stateD == 1) {
                                bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            } else {
                                bluetoothDialog.setMessage("经典蓝牙未连接，为保证部分功能正常，请连接经典蓝牙");
                            }
                        }
                        try {
                            if (!bluetoothDialog.isShowing()) {
                                bluetoothDialog.show();
                            }
                        } catch (Exception e) {
                            LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
                        }

                    }
                }
            });
        }else{
            // Legacy devices skip the profile query and connect straight to the saved MAC. They
            // allow a longer 3000 ms before the sub-user poll starts.
            if(app.session.deviceBound&&!TextUtils.isEmpty(app.session.btMac)) {
                app.getBleTools().connect(app.session.btMac);
            }
            handler.removeMessages(MSG_CHECK_CAR_CONDITION);
            handler.sendEmptyMessageDelayed(MSG_CHECK_CAR_CONDITION, 3000);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A user who is neither logged in nor migrated is sent to the login guide. Finishing stops
        // back navigation from returning here, and the early return skips all the resume work
        // below.
        if (!(app.session.loggedIn||app.migrated)) {
            startActivity(new Intent(this, GuideLoginActivity.class));
            finish();
            return;
        } else {

            Intent bleServiceIntent = new Intent(this, BleService.class);
            // Started, not only bound, on every resume, so BleService keeps running after this
            // activity unbinds or is destroyed.
            startService(bleServiceIntent);

            // Refreshing lets the visible permission list reflect grants the user changed in
            // system settings while away.
            if (permissionDialog != null) {
                if (permissionDialog.isShowing()) {
                    permissionDialog.refreshPermissions();
                }
            }

            if (targetIndex == 1) {
                showInitialPage(true);
                targetIndex = -1;
            } else {
                // The stored sub-user id is compared with the current user; the string "null" is
                // the default when nothing is stored. On a match the session becomes a sub-user
                // and takes the stored sub-user MAC.
                if (app.getSpHelper().getString("sp_phone_sub_user_id", "null").equals(app.session.userName)) {
                    app.session.userType = 1;
                    app.session.btMac = app.getSpHelper().getString("sp_phone_sub_user_mac", "null");
                }
                // Checking the radio button fires the tab listener, which shows the car-condition
                // or binding page.
                if(targetIndex==2) {
                    pagerSwitch.check(R.id.car_condition);
                }
                targetIndex   = -1;
                // Re-shows the car page on every resume while its tab is selected, so a binding or
                // sub-user state gained elsewhere takes effect.
                if(carConditionButton.isChecked()){
                    if (app.session.deviceBound||app.session.userType==1) {
                        if (carConditionNewFragment == null) {
                            carConditionNewFragment = new CarConditionFragment_new();
                        }
                        switchFragment(carConditionNewFragment);
                    }
                }

            }


            // The gap is 5 * 86400000 = 432,000,000 ms, which is five days and still fits in an
            // int. An update check runs only when the last stored check is older than that.
            long lastUpdate = spHelper.getLong("sp_update_app_time");
            if (System.currentTimeMillis() - lastUpdate > 5 * 86400000) {
                updateManager.checkUpdate(this, 0);
            }
        }
        // Stops any pending overlay resize.
        handler.removeMessages(MSG_UPDATE_WINDOW);
        // With Bluetooth off and no bound device, the delayed Bluetooth check is not scheduled.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !app.session.deviceBound) {
            return;
        }

        handler.removeMessages(MSG_BLUETOOTH_CHECK);
        handler.sendEmptyMessageDelayed(MSG_BLUETOOTH_CHECK, 2000);

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored rather than acted on here; onResume, which follows onNewIntent when the activity
        // is reused, consumes it.
        targetIndex = intent.getIntExtra("index", -1);
        if (!app.session.deviceBound) {
            app.restoreLoginState(app.session.loginId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears cross-screen flags so the next launch starts from a fresh login and binding
        // state.
        app.migrated = false;
        BindingDeviceActivity.bindSucceeded = false;
        AppStateManager.getInstance(getApplicationContext()).release();
        // The BLE tools are released unless connectMode is 1.
        if(app.getBleTools().connectMode!=1) {
            app.getBleTools().release(false);
        }

        // Removing every message stops the sub-user poll and the overlay toggle from touching
        // views after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Socket 0 is closed only when its map entry exists and reports linkState 1.
        if (LinkService.ipInfoMap != null) {
            if (LinkService.ipInfoMap.containsKey(0)) {
                if (LinkService.ipInfoMap.get(0) != null) {
                    if (LinkService.ipInfoMap.get(0).linkState == 1) {
                        LinkService.socketClient.closeSocket(0);
                    }
                }
            }
        }
        // unbindService throws for a connection that is not bound. A bind that has not connected
        // yet is bound all the same, so it is undone too.
        try {
            unbindService(linkServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        linkService = null;
        try {
            unbindService(bleServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        // Resets the shared session status and cache, and stops the scanning flag, so a later
        // screen does not inherit this one's state.
        app.busy = false;
        app.session.status = 0;
        app.session.cache = null;
        if (app.getBleTools().isScanning()) {
            app.getBleTools().setScanning(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sub-user poll while in the background. onResume does not repost it; only the
        // Bluetooth paths in onCreate start it.
        handler.removeMessages(MSG_CHECK_CAR_CONDITION);

    }

    /**
     * Finds the tab bar, title and settings views, and builds the exit and update dialogs once.
     * The exit text is formatted with the app name.
     */
    private void initViews() {
        titleLayout = findViewById(R.id.title_mai);
        pagerSwitch = findViewById(R.id.switch_pager);
        titleText = findViewById(R.id.title_white_bar);
        settingButton = findViewById(R.id.setting);
        carConditionButton = findViewById(R.id.car_condition);
        findViewById(R.id.close).setVisibility(View.INVISIBLE);
        if (backDialog == null) {
            backDialog = new BackDialog(this);
            backDialog.setOnDialogActionClickListener(this);
            backDialog.setContent(getResources().getString(R.string.dialog_back_content, getResources().getString(R.string.app_name)));
        }
        if (updateDialog == null) {
            updateDialog = new UpdateDialog();
            updateDialog.setUpdateListener(this);
        }

    }

    private void bindListeners() {
        // Each tab first hides the title bar and then shows its fragment. Only the mine tab shows
        // the title text and the settings button.
        pagerSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                titleLayout.setVisibility(View.GONE);
                switch (checkedId) {
                    case R.id.locus:

                        titleLayout.setVisibility(View.GONE);
                        if (shoppingFragment == null) {
                            shoppingFragment = new ShoppingFragment();
                        }
                        switchFragment(shoppingFragment);
                        titleText.setVisibility(View.GONE);
                        settingButton.setVisibility(View.GONE);

                        break;
                    case R.id.car_condition:
                        // Binding state is restored again on each click, so a binding made in
                        // another screen is picked up. The car page is shown when bound or a
                        // sub-user; otherwise the guide-binding page is shown.
                        if(!app.session.deviceBound){
                            app.restoreLoginState(app.session.loginId);
                        }
                        if (app.session.deviceBound) {
                            if (carConditionNewFragment == null) {
                                carConditionNewFragment = new CarConditionFragment_new();
                            }
                            switchFragment(carConditionNewFragment);
                        }else{
                            if(app.session.userType==1) {
                                if (carConditionNewFragment == null) {
                                    carConditionNewFragment = new CarConditionFragment_new();
                                }
                                switchFragment(carConditionNewFragment);

                            }else {
                                if (guideBindingFragment == null) {
                                    guideBindingFragment = new GuideBindingFragment();

                                }
                                titleLayout.setVisibility(View.GONE);
                                switchFragment(guideBindingFragment);

                            }
                        }
                        settingButton.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        break;
                    case R.id.navigation:
                        titleLayout.setVisibility(View.GONE);
                        if (navigationFragment == null) {
                            navigationFragment = new NavigationFragment();
                        }
                        switchFragment(navigationFragment);
                        titleText.setVisibility(View.GONE);
                        settingButton.setVisibility(View.GONE);

                        break;
                    case R.id.mine:
                        // The title text is set to the mine label before the fragment swap.
                        titleText.setText("我的");
                        if (mineFragment == null) {
                            mineFragment = new MineFragment();
                        }
                        switchFragment(mineFragment);
                        titleText.setVisibility(View.VISIBLE);
                        settingButton.setVisibility(View.VISIBLE);

                        break;
                }
            }
        });
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Picks the first page. Migrated users go straight to the car page. Otherwise a failed
     * restoreLoginState shows the guide-binding page, and success shows either the locus tab
     * (openLocus) or the car page.
     */
    private void showInitialPage(boolean openLocus) {
        if(app.migrated){
            if (carConditionNewFragment == null) {
                carConditionNewFragment = new CarConditionFragment_new();
            }
            switchFragment(carConditionNewFragment);
        }else{
            if (!app.restoreLoginState(app.session.loginId)) {
                if (guideBindingFragment == null) {
                    guideBindingFragment = new GuideBindingFragment();
                }
                switchFragment(guideBindingFragment);
            } else {

                if (openLocus) {
                    if (locusFragment == null) {
                        // Created with argument 1 and given pendingActionId before the tab is
                        // checked. Checking R.id.locus fires the tab listener, which swaps in
                        // shoppingFragment.
                        locusFragment = new LocusFragment(1);
                    }
                    locusFragment.pendingActionId = R.id.car_msg_btn;
                    pagerSwitch.check(R.id.locus);
                } else {
                    if (carConditionNewFragment == null) {
                        carConditionNewFragment = new CarConditionFragment_new();
                    }
                    switchFragment(carConditionNewFragment);
                    // Checking the button also fires the listener's car-condition case, which runs
                    // switchFragment again for the current state.
                    carConditionButton.setChecked(true);
                }
            }
        }

    }

    /**
     * Replaces whatever occupies content_fragment and commits synchronously, so the new fragment
     * is attached when this returns. commitNow throws IllegalStateException if called after the
     * activity's state has been saved.
     */
    private void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commitNow();
    }

    /**
     * Shows shop advertisement dialogs after login. Bound users without a shop history first fetch
     * it, and success refreshes the car image. Selected shops are then shown one dialog each, up
     * to three. When nothing is selected and every shop list is empty, shops are requested and
     * shown from the success callback.
     */
    private void loadAdvertisements() {
        if (app.session.deviceBound) {
            if (app.historyShops.size() <= 0) {
                HttpClient.getInstance(app).requestHistoryShops(app.session.memberId, new HttpResultListener.HttpShoppingListener() {
                    @Override
                    public void success(int count) {
                        if (carConditionNewFragment != null) {
                            carConditionNewFragment.reloadCarImage();
                        }
                    }

                    @Override
                    public void fail(String message) {

                    }

                    @Override
                    public void successInfo(ShopInfo bean) {

                    }

                    @Override
                    public void successList(ArrayList<Object> ls) {

                    }
                });
            }

        }
        // Example: 2 selected shops open advDialog1 and advDialog2 with images 0 and 1. With 4 or
        // more shops, only the first image is shown.
        if (app.selectedShops.size() > 0) {
            if (app.selectedShops.size() == 1) {
                if (advDialog1 == null) {
                    advDialog1 = new CustomADVDialog(MainActivity.this);
                }
                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
            } else if (app.selectedShops.size() == 2) {
                if (advDialog1 == null) {
                    advDialog1 = new CustomADVDialog(MainActivity.this);
                }
                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
                if (advDialog2 == null) {
                    advDialog2 = new CustomADVDialog(MainActivity.this);
                }
                advDialog2.showImage(app.selectedShops.get(1).imageUrl);
            } else if (app.selectedShops.size() == 3) {
                if (advDialog1 == null) {
                    advDialog1 = new CustomADVDialog(MainActivity.this);
                }
                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
                if (advDialog2 == null) {
                    advDialog2 = new CustomADVDialog(MainActivity.this);
                }
                advDialog2.showImage(app.selectedShops.get(1).imageUrl);
                if (advDialog3 == null) {
                    advDialog3 = new CustomADVDialog(MainActivity.this);
                }
                advDialog3.showImage(app.selectedShops.get(2).imageUrl);
            } else {

                if (advDialog1 == null) {
                    advDialog1 = new CustomADVDialog(MainActivity.this);
                }
                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
            }
        } else {
            // The request is made only when all three shop lists are empty, so later calls with
            // cached lists fetch nothing.
            if (app.bannerShops.size() <= 0 && app.partShops.size() <= 0 && app.carShops.size() <= 0) {


                HttpClient.getInstance(app).requestShops(1, new HttpResultListener.HttpShoppingListener() {
                    @Override
                    public void success(int count) {
                        if (carConditionNewFragment != null) {
                            carConditionNewFragment.reloadCarImage();
                        }
                        // Dialogs open only when the callback reports a count of 1. They show the
                        // first one to three entries of selectedShops, using the same size mapping
                        // as above.
                        if (count == 1) {
                            if (app.selectedShops.size() == 1) {
                                if (advDialog1 == null) {
                                    advDialog1 = new CustomADVDialog(MainActivity.this);
                                }
                                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
                            } else if (app.selectedShops.size() == 2) {
                                if (advDialog1 == null) {
                                    advDialog1 = new CustomADVDialog(MainActivity.this);
                                }
                                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
                                if (advDialog2 == null) {
                                    advDialog2 = new CustomADVDialog(MainActivity.this);
                                }
                                advDialog2.showImage(app.selectedShops.get(1).imageUrl);
                            } else if (app.selectedShops.size() == 3) {
                                if (advDialog1 == null) {
                                    advDialog1 = new CustomADVDialog(MainActivity.this);
                                }
                                advDialog1.showImage(app.selectedShops.get(0).imageUrl);
                                if (advDialog2 == null) {
                                    advDialog2 = new CustomADVDialog(MainActivity.this);
                                }
                                advDialog2.showImage(app.selectedShops.get(1).imageUrl);
                                if (advDialog3 == null) {
                                    advDialog3 = new CustomADVDialog(MainActivity.this);
                                }
                                advDialog3.showImage(app.selectedShops.get(2).imageUrl);
                            } else {
                                if (app.selectedShops.size() > 0) {
                                    if (advDialog1 == null) {
                                        advDialog1 = new CustomADVDialog(MainActivity.this);
                                    }
                                    advDialog1.showImage(app.selectedShops.get(0).imageUrl);
                                }
                            }
                        }
                    }

                    @Override
                    public void fail(String message) {

                    }

                    @Override
                    public void successInfo(ShopInfo bean) {

                    }

                    @Override
                    public void successList(ArrayList<Object> ls) {

                    }
                });

            }
        }
    }

    @Override
    public void onCancelClick() {
        // Cancelling the exit dialog only dismisses it; the activity keeps running.
        backDialog.dismiss();
    }

    @Override
    public void onConfirmClick() {
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back never leaves directly; it only opens the exit confirmation, and its confirm button
        // finishes the activity.
        if (!backDialog.isShowing()) {
            backDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 comes from the storage request in onConfirm. A grant starts the services,
        // and a denial opens the tip dialog pointing to app settings.
        if (requestCode == 1) {
            // An empty grantResults array, as when a request is cancelled, counts as denied. Only
            // the first entry is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent linkServiceIntent = new Intent(this, LinkService.class);
                startService(linkServiceIntent);
                if (linkService == null) {
                    bindService(linkServiceIntent, linkServiceConnection, Context.BIND_AUTO_CREATE);
                }
                Intent bleServiceIntent = new Intent(this, BleService.class);

                bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                showPermissionDialog("位置和存储等相关权限未授予，可能会影响相关功能，请允许相关权限");
            }
        } else if (requestCode == 32) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent linkServiceIntent = new Intent(this, LinkService.class);
                    startService(linkServiceIntent);
                    if (linkService == null) {
                        bindService(linkServiceIntent, linkServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                    Intent bleServiceIntent = new Intent(this, BleService.class);
                    bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
                }
                permissionDialog.updatePermissionState(32, 1);
            } else {
                permissionDialog.updatePermissionState(32, 0);
            }
        } else if (requestCode == 35) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent linkServiceIntent = new Intent(this, LinkService.class);
                startService(linkServiceIntent);
                if (linkService == null) {
                    bindService(linkServiceIntent, linkServiceConnection, Context.BIND_AUTO_CREATE);
                }
                Intent bleServiceIntent = new Intent(this, BleService.class);
                bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
                permissionDialog.updatePermissionState(35, 1);
            } else {

                permissionDialog.updatePermissionState(35, 0);
            }
        } else if (requestCode == 34) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updatePermissionState(34, 1);

            } else {
                permissionDialog.updatePermissionState(34, 0);

            }
        } else if (requestCode == 33) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updatePermissionState(33, 1);

            } else {
                permissionDialog.updatePermissionState(33, 0);

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Builds the tip dialog once; later calls only swap its message, and it is shown unless
     * already visible. Confirm opens this package's details screen through an explicit stock
     * Settings component. If that launch throws, a toast tells the user to grant the permissions
     * manually.
     */
    private void showPermissionDialog(String message) {
        if (permissionTipDialog == null) {


            permissionTipDialog = new CustomDialog(this);
            permissionTipDialog.setTitle("权限提示");
            permissionTipDialog.setMessage(message);
            permissionTipDialog.setConfirmText("授权");
            permissionTipDialog.setCancelText("取消");
            permissionTipDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {

                @Override
                public void onConfirmClick() {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
                        intent.setComponent(componentName);
                        intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                        MainActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(app, "授权失败，请到手机应用管理，允许" + getResources().getString(R.string.app_name) + "相关权限", Toast.LENGTH_LONG).show();

                    }

                }

                @Override
                public void onCancelClick() {

                }

                @Override
                public void onTextTitleClick() {

                }
            });
        } else {
            permissionTipDialog.setMessage(message);
        }
        try {
            if (!permissionTipDialog.isShowing()) {
                permissionTipDialog.show();
            }
        } catch (Exception e) {
            LogUtils.i("showPermissDialog", "---bt dialog erorr---" + e.getMessage());
        }

    }

    @Override
    public void onConfirm() {
        // Storage permission is requested with code 1, but the download below starts at once
        // without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        updateManager.downloadPackage(new UpdateManage.UPdateLissenner() {
            @Override
            public void updateState(int state, String msg) {
                // The listener may run off the main thread, so every UI change is posted with
                // runOnUiThread. State -1 means failure, 1 success, and 3 progress.
                if (state == -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(MainActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (state == 1) {
                    // Storing the time on success suppresses the next check for five days.
                    spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (state == 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialogView(MainActivity.this);
                                progressDialog.setTitle("下载更新中");
                                progressDialog.setOnCancelListener(null);
                            }
                            // msg carries the progress as a decimal string. A non-numeric value
                            // makes Integer.valueOf throw NumberFormatException on the UI thread.
                            int percent = Integer.valueOf(msg);
                            progressDialog.updateProgress(percent, "apk");
                            // At 100 the file is in and the installer takes over.
                            if (percent >= 100) {
                                progressDialog.dismiss();
                            } else if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }
                    });

                }
            }
        }, 0);
    }



    /**
     * Declining also stores the time, so the user is not prompted again for five days.
     */
    @Override
    public void onCancel() {
        updateDialog.dismiss();
        spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
    }

    /**
     * State 1 shows the update dialog with the version from msg. The isAdded guard stops the same
     * dialog fragment from being added twice. States 0 and 6 store the check time; any other state
     * leaves it, so the next resume checks again.
     */
    @Override
    public void updateChekResult(int state, String msg) {
        if (state == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDialog.setMessage("版本号：" + msg);
                    if (!updateDialog.isAdded()) {
                        updateDialog.show(getSupportFragmentManager(), "updateDialog");
                    }
                }
            });

        } else if (state == 0 || state == 6) {
            spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
        }
    }

    /**
     * Re-logs in with the saved password when needed; the login callback then loads ads. It does
     * nothing unless both user id and password are saved.
     */
    private void autoLogin() {
        if (!TextUtils.isEmpty(app.session.userName) && !TextUtils.isEmpty(app.session.password)) {
            // 检查token有效性，并尝试重新登录（如果需要）
            // 登录过期
            if (Math.abs(System.currentTimeMillis() - app.session.loginTime) > 28800000) {
                if (loginHelper == null) {
                    loginHelper = new LoginHelper(app, loginCallback);
                }
                loginHelper.loginPassword(app.session.userName, 1, app.session.password);

            }

            else {
                // Token stored under "fxft_token_" plus the user id. A missing token, or one of 8
                // characters or fewer, forces a fresh login; otherwise ads load directly without
                // logging in.
                String token = app.getSpHelper().getString("fxft_token_"+app.session.userName, null);
                if (TextUtils.isEmpty(token)||token.length()<=8) {
                    if (loginHelper == null) {
                        loginHelper = new LoginHelper(app, loginCallback);
                    }
                    loginHelper.loginPassword(app.session.userName, 1, app.session.password);
                }else{
                loadAdvertisements();
                }
            }

        }
    }


}
