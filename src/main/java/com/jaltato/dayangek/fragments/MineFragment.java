/*
 * Runs the account screen, which shows login and device-binding state and starts the other
 * settings screens, an in-app update, and device unbinding. onAttach must run first: it takes the
 * application, preferences helper and BLE tool that everything else reads. onCreateView then
 * parses the stored card config, builds the DeviceManager, and runs initViews and initListeners
 * before registering the BLE listener, which onDestroy later removes. Unbinding goes from the
 * confirm dialog to onConfirmClick, then through DeviceManager to deviceCallback, which resets the
 * shared session and preferences. BLE state events come back through the main-looper handler, and
 * update checks and downloads report through UpdateManage callbacks that switch to the UI thread.
 */
package com.jaltato.dayangek.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.R;
import com.jaltato.dayangek.activitys.BaseActivity;
import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.CarSetActivity;
import com.jaltato.dayangek.activitys.DeviceMsgActivity;
import com.jaltato.dayangek.activitys.ItineraryReportActivity;
import com.jaltato.dayangek.activitys.PermissActivity;
import com.jaltato.dayangek.activitys.RegisterActivity;
import com.jaltato.dayangek.activitys.SettingActivity;
import com.jaltato.dayangek.activitys.WebViewActivity;
import com.jaltato.dayangek.activitys.XufeiActivity;
import com.jaltato.dayangek.manager.DeviceManager;
import com.jaltato.dayangek.bean.BoundDevice;
import com.jaltato.dayangek.bean.OperationLog;
import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.ftp.FTPContants;
import com.jaltato.dayangek.http.HttpClient;
import com.jaltato.dayangek.http.HttpLink;
import com.jaltato.dayangek.interfaces.IMineCallback;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.update.UpdateManage;
import com.jaltato.dayangek.utils.SpHelper;
import com.jaltato.dayangek.utils.CacheUtils;
import com.jaltato.dayangek.utils.ImageUtils;
import com.jaltato.dayangek.utils.ToastUtils;
import com.jaltato.dayangek.views.BackDialog;
import com.jaltato.dayangek.views.ListDialogFragment;
import com.jaltato.dayangek.views.LoadingView;
import com.jaltato.dayangek.views.ProgressDialogView;
import com.jaltato.dayangek.views.UpdateDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves as the click listener for most rows, as the BackDialog listener for unbind
 * confirmation (onConfirmClick/onCancelClick) and as the UpdateDialog listener
 * (onConfirm/onCancel), so all of those callbacks share the fields below.
 */
public class MineFragment extends Fragment implements View.OnClickListener,
        BackDialog.OnDialogActionClickListener, UpdateDialog.onUpdateListener {

    private static final String TAG = "MineFragment";

    /**
     * Inflated only while null, so the same view tree is kept if onCreateView runs again; every
     * findViewById in this class goes through it, so it must be set before initViews and
     * initListeners run.
     */
    private View rootView = null;
    private ImageView logoView;
    private TextView userNameView;
    private TextView deviceStateView;
    private RelativeLayout carBindLayout;
    private LinearLayout deviceMsgContainer;
    private Button deviceMsgButton;
    private RelativeLayout carUnbindLayout;
    private Button msgSettingButton;
    /**
     * Created lazily in initViews and reused afterwards; the car_unbind click shows it, and its
     * confirm button lands in onConfirmClick.
     */
    private BackDialog unbindDialog;
    /**
     * Created lazily in initListeners; its confirm starts the download in onConfirm, and its
     * cancel records the time in onCancel.
     */
    private UpdateDialog updateDialog;
    private TextView versionNameView;
    private Context context;
    /**
     * Taken from the application in onAttach, so it is null until the fragment is attached.
     */
    private SpHelper spHelper = null;
    private PhoneApplication app;
    /**
     * Application-wide singleton fetched in onCreateView; used by both the update check and the
     * download.
     */
    private UpdateManage updateManager = null;
    /**
     * Built on the first progress tick in onConfirm and kept for later ticks and later downloads.
     */
    private ProgressDialogView downloadDialog;
    private TextView xufeiText;
    /**
     * Shared BLE tool from the application, set in onAttach; bleListener is registered on it in
     * onCreateView.
     */
    private BleCTools bleTool;
    /**
     * The only message code the handler reacts to; bleListener uses it to forward onBleState.
     */
    private static final int MSG_BLE_STATE = 1;
    /**
     * Built in onCreateView with deviceCallback, so every search or unbind result it reports
     * arrives in that callback.
     */
    private DeviceManager deviceManager;
    /**
     * Stays null unless the "sp_json_type" preference holds parseable JSON; see onCreateView.
     */
    private JSONObject jsonConfig = null;

    // 蓝牙状态监听
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        // Only onBleState does any work here; packet, header, common-message and raw-data
        // callbacks are accepted and ignored.
        @Override
        public void onBleMsg(int packType, String jsonData) {
        }

        @Override
        public void onBleHealderMsg() {

        }

        @Override
        public void onBleCommonMsg(int commonType) {

        }

        // Rather than act here, the event is posted to handler, which runs on the main looper, so
        // the view and Toast work in dispatchMessage runs on the UI thread whichever thread calls
        // this.
        @Override
        public void onBleState(int state, int result) {
            // arg1 carries state and arg2 carries result. The handler reads them back in that
            // order.
            handler.sendMessage(handler.obtainMessage(MSG_BLE_STATE, state, result));

        }

        @Override
        public void getdate(byte[] buffer, int cmdNum) {
        }
    };

    /**
     * Bound to the main looper. It handles MSG_BLE_STATE and also runs the one-second delayed
     * scans posted by the unbind paths.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        // Overriding dispatchMessage rather than handleMessage means super must run first: it
        // executes any Runnable posted with postDelayed and the default handleMessage. The what
        // check then picks out the BLE state messages.
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_BLE_STATE) {
                int state = msg.arg1;
                int code = msg.arg2;

                // Only state 7 is acted on. With result 1 and a bound device, it restarts the same
                // server unbind path that onConfirmClick uses; any other result only shows the
                // unbind-failure toast. A bound-state check fails silently.
                if (state == 7) {
                    if (code == 1) {
                        if (app.session.deviceBound) {
                            // If isValidSerial rejects loginId, the device id is not known yet, so
                            // a search is sent and searchDeviceSuccess later unbinds the match;
                            // otherwise boundDeviceId is used directly. Both calls parse
                            // getLoginId() as an int, so it must hold a decimal number.
                            if (!app.isValidSerial(app.session.loginId)) {
                                deviceManager.searchDevice(Integer.parseInt(app.getLoginId()), 0);
                            } else
                                deviceManager.unBindingDevice(Integer.parseInt(app.getLoginId()),
                                        app.session.boundDeviceId);
                            // The sub-user table is cleared as soon as the request is issued,
                            // without waiting for the callback's result.
                            AppDatabase.getInstance(app).clearTable("user_sub_message");
                        }

                    } else {
                        Toast.makeText(context, "解绑设备失败", Toast.LENGTH_SHORT).show();
                    }


                }
            }
        }
    };

    /**
     * Looks up the views that the click handlers and onResume use (loading, cache size, log), so
     * it must run before the first onResume; onCreateView calls it right after initViews.
     */
    private void initListeners() {
        loadingView = rootView.findViewById(R.id.load_view);
        cacheSizeView = rootView.findViewById(R.id.cache_file_size);
        clearCacheLayout = rootView.findViewById(R.id.clear_cache);
        logView = rootView.findViewById(R.id.log);// 日志视图
        logSwitch = rootView.findViewById(R.id.log_switch);
        permissionLayout = rootView.findViewById(R.id.lin_permiss);

        // 权限设置监听
        permissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK is added the same way for the other activities started from this
                // screen.
                Intent intent = new Intent(getActivity() , PermissActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // getVersionName returns null when the package lookup fails, in which case the label is
        // set to null.
        versionNameView = rootView.findViewById(R.id.version_code);
        versionNameView.setText(getVersionName());

        // Kept across view recreation; the title and listener are set again each time so the
        // reused instance keeps calling back into this fragment.
        if (updateDialog == null) {
            updateDialog = new UpdateDialog();
        }
        updateDialog.setTitle("版本升级确认");
        updateDialog.setUpdateListener(this);

        // 退出登录监听
        rootView.findViewById(R.id.un_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.session.loggedIn) {
                    // Both database writes read userName and loginId from the session, so they
                    // must run before session.clear() below.
                    AppDatabase.getInstance(getActivity())
                            .insertLog(new OperationLog(app.session.userName
                                    , app.session.loginId
                                    , "退出登录"
                                    , System.currentTimeMillis())
                                    , 1);
                    Toast.makeText(getActivity(), "退出登录", Toast.LENGTH_SHORT).show();
                    AppDatabase.getInstance(getActivity())
                            .updateLoginInfo(app.session.userName
                                    , app.session.loginId
                                    , ""
                                    , null);

                    app.session.clear();
                    // Called with an empty string and 0 once local state is already gone, so the
                    // server call does not rely on session data.
                    HttpLink.getInstance(getActivity()).logout("", 0);
                } else {
                    Toast.makeText(getActivity(), "当前没有登录", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 修改密码操作
        rootView.findViewById(R.id.modify_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.session.loggedIn) {
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.putExtra("modify", "modify");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "您当前还没有登录账号", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 在线更新
        rootView.findViewById(R.id.online_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown until the check result arrives. Results other than 1, 6, 2 and 0 match no
                // case, so for them the spinner stays visible.
                loadingView.setVisibility(View.VISIBLE);

                // Drops any update info kept by the singleton from an earlier check before a new
                // check starts.
                updateManager.updateInfo = null;
                // Every case switches to the UI thread with runOnUiThread before touching views,
                // so the callback can come from any thread.
                updateManager.checkUpdate(new UpdateManage.UPdateChekLissenner() {
                    @Override
                    public void updateChekResult(int result, final String msg) {
                        switch (result) {
                            case 1:// 有新版本
                            {// 提示是否要更新
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.setVisibility(View.GONE);
                                        updateDialog.setMessage("版本号：" + msg);
                                        // Showing a DialogFragment that is already added throws
                                        // IllegalStateException, so repeated "new version" results
                                        // only show it once.
                                        if (!updateDialog.isAdded()) {
                                            updateDialog.show(getActivity().getSupportFragmentManager(),
                                                    "update_dialog");
                                        }
                                    }
                                });

                            }
                            break;
                            case 6:// 已是最新版本
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        loadingView.setVisibility(View.GONE);
                                        Toast.makeText(app, "已是最新版本", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 2:// 正在更新
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        loadingView.setVisibility(View.GONE);
                                        Toast.makeText(app, "正在更新中", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 0:// 已是最新版本
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        loadingView.setVisibility(View.GONE);
                                        Toast.makeText(app, "已是最新版本", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                    }
                }, 0);

            }
        });


        // 清除缓存监听
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation-message table is cleared first, but the success or failure toast
                // reflects only the file-cache result.
                AppDatabase.getInstance(app).clearTable("navi_message");
                if (CacheUtils.clearCache(getActivity())) {
                    Toast.makeText(getActivity(), "清除成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "清除失败", Toast.LENGTH_SHORT).show();
                }

                // Refreshes the size label after clearing; if formatting throws, the trace is
                // printed and the old label stays.
                try {
                    cacheSizeView.setText(CacheUtils.formatCacheSize(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Hidden switch that reveals the log view. Example: tap 1 only records the time with count
        // 0, and each tap within 500 ms of the previous one adds 1, so the eleventh quick tap
        // reaches 10. That tap shows the log and calls saveLog, and every further quick tap calls
        // saveLog again.
        logSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once debug logging is on, taps only show a toast and the counter is no longer
                // touched.
                if (LogUtils.debugEnabled) {

                    Toast.makeText(getActivity(), "日志已开启", Toast.LENGTH_SHORT).show();
                } else {
                    // 连续快速点击10次开启日志
                    if (lastLogClickTime == 0) {
                        lastLogClickTime = System.currentTimeMillis();
                        logClickCount = 0;
                    } else {
                        // A gap of 500 ms or more restarts the count at 0 from this tap instead of
                        // ending the sequence; lastLogClickTime never returns to 0 after the first
                        // tap.
                        if (System.currentTimeMillis() - lastLogClickTime < 500) {
                            logClickCount = logClickCount + 1;

                            if (logClickCount >= 10) {
                                logView.setVisibility(View.VISIBLE);
                                LogUtils.saveLog(getActivity());
                            }

                            lastLogClickTime = System.currentTimeMillis();
                        } else {
                            lastLogClickTime = System.currentTimeMillis();
                            logClickCount = 0;
                        }

                    }
                }
            }
        });

    }

    private RelativeLayout logSwitch;
    private TextView logView;
    /**
     * 0 means the switch has not been tapped yet; see the tap counting in initListeners.
     */
    private long lastLogClickTime = 0;
    /**
     * Counts quick taps after the first one; the log opens when it reaches 10.
     */
    private int logClickCount = 0;
    private TextView cacheSizeView;

    /**
     * Spinner shown during an update check and hidden by the check callback.
     */
    private LoadingView loadingView;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout permissionLayout;

    // 初始化界面
    @SuppressLint("NewApi")
    private void initViews() {
        //图标设置
        logoView = rootView.findViewById(R.id.ic_logo);

        // 头部按钮
        FrameLayout headerButton = rootView.findViewById(R.id.header_btn);

        //用户信息显示
        userNameView = rootView.findViewById(R.id.user_name);
        // Also written by onResume and the unbind callbacks, which put the user role or binding
        // state in it.
        deviceStateView = rootView.findViewById(R.id.device_state);
        xufeiText = rootView.findViewById(R.id.xufei_txt);
        // Maps the session expire state to a label and colour: 5 or 7 shows the expired text in
        // red, -2 the soon-expiring text in yellow, and 0 the normal text in blue. Any other value
        // leaves the label as the layout defines it.
        if (app.session.expireState == 5 || app.session.expireState == 7) {
            xufeiText.setText("已到期,请续费");
            xufeiText.setTextColor(getResources().getColor(R.color.colorred, null));
        } else if (app.session.expireState == -2) {
            xufeiText.setText("即将到期 ");
            xufeiText.setTextColor(getResources().getColor(R.color.yellow, null));
        } else if (app.session.expireState == 0) {
            xufeiText.setText("正常");
            xufeiText.setTextColor(getResources().getColor(R.color.costom_activity_title_bg_bule, null));
        }

        // 绑定车辆
        carBindLayout = rootView.findViewById(R.id.car_bind);
        // Holds the device-info button; the unbind callbacks hide it and onResume shows or hides
        // it by binding state.
        deviceMsgContainer = rootView.findViewById(R.id.device_msg_container);

        // 防护设置
        RelativeLayout protectSetting = rootView.findViewById(R.id.protect_setting);
        // 震动设置
        RelativeLayout shockSetting = rootView.findViewById(R.id.shock_setting);
        //电子围栏
        RelativeLayout electronicFence = rootView.findViewById(R.id.electronic_fence);

        //使用指南
        LinearLayout userGuide = rootView.findViewById(R.id.user_guide);

        //故障排查
        LinearLayout troubleshooting = rootView.findViewById(R.id.troubleshooting);

        //防盗上报
        LinearLayout theftReport = rootView.findViewById(R.id.theft_report);

        //在线客服
        LinearLayout onlineService = rootView.findViewById(R.id.online_service);

        // 跳转到个人设置
        View settingIcon = rootView.findViewById(R.id.ic_setting_icon);
        // The settings icon has its own listener instead of going through onClick.
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(context , SettingActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingIntent);
            }
        });


        // 设备续费
        RelativeLayout carXufei = rootView.findViewById(R.id.car_xufei);
        // The renewal row is shown and wired only for device type 1. For other types it keeps its
        // layout visibility and gets no listener.
        if (app.getDeviceType() == 1) {

            carXufei.setVisibility(View.VISIBLE);
            carXufei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Renewal needs a bound device; otherwise a centred toast is shown and no
                    // activity starts.
                    if (!app.session.deviceBound) {

                        ToastUtils.instance.show(context , "未绑定设备" , Gravity.CENTER);
                        return;
                    }

                    Intent intent = new Intent(context , XufeiActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        // 设备解绑
        deviceMsgButton = rootView.findViewById(R.id.device_msg);
        carUnbindLayout = rootView.findViewById(R.id.car_unbind);
        // Exactly one of the bind and unbind rows is visible, chosen by deviceBound. onStart,
        // onResume and the unbind callbacks repeat this same toggle.
        if (!app.session.deviceBound) {
            carBindLayout.setVisibility(View.VISIBLE);
            carUnbindLayout.setVisibility(View.GONE);
        } else {
            carBindLayout.setVisibility(View.GONE);
            carUnbindLayout.setVisibility(View.VISIBLE);
        }

        // 能量管理
        rootView.findViewById(R.id.car_gyangli).setOnClickListener(this);

        // 点火开关复位
        rootView.findViewById(R.id.car_device_reset).setOnClickListener(this);

        // The reset row is only switched on here, never off, so when stateD is not 1 it keeps its
        // layout state; onClick checks stateD again anyway.
        if (app.stateD == 1) {
            rootView.findViewById(R.id.car_device_reset).setEnabled(true);
        }

        // 常见问题
        rootView.findViewById(R.id.car_wenti).setOnClickListener(this);

        // 消息推送
        msgSettingButton = rootView.findViewById(R.id.msg_setting);

        // 头部按钮
        headerButton.setOnClickListener(this);
        // 车辆绑定
        carBindLayout.setOnClickListener(this);
        // 防护设置
        protectSetting.setOnClickListener(this);
        // 震动设置
        shockSetting.setOnClickListener(this);
        // 电子围栏
        electronicFence.setOnClickListener(this);
        // 使用指南
        userGuide.setOnClickListener(this);
        // 故障排查
        troubleshooting.setOnClickListener(this);
        //防盗上报
        theftReport.setOnClickListener(this);
        //在线客服
        onlineService.setOnClickListener(this);
        // 能量管理
        deviceMsgButton.setOnClickListener(this);
        // 解绑设备
        carUnbindLayout.setOnClickListener(this);

        // 消息推送
        msgSettingButton.setOnClickListener(this);

        // The device nickname is put in the text when the view is built, so a nickname change
        // shows up only after initViews runs again.
        if (unbindDialog == null) {
            unbindDialog = new BackDialog(context);
        }
        unbindDialog.setTitle("解绑确认");
        unbindDialog.setContent("确定解绑该设备?\n" + app.session.deviceNick);
        unbindDialog.setOnDialogActionClickListener(this);

        // Consumes the long press without doing anything, so a long press on the unbind row does
        // not also fire the click.
        carUnbindLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        // Clears the cache automatically when getCacheSize reports more than 300, in whatever unit
        // that method returns.
        if (CacheUtils.getCacheSize(context) > 300) {
            CacheUtils.clearCache(context);
        }
    }

    /**
     * 重连蓝牙.
     */
    private void reconnectBle() {
        // Starts a scan with the same arguments the unbind paths use after their one-second delay.
        bleTool.startScan(true, null);
    }

    /**
     * 获取App版本信息
     */
    private String getVersionName() {
        // Returns null instead of throwing when the package lookup fails; the GET_CONFIGURATIONS
        // flag does not affect versionName.
        String version = null;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), PackageManager.GET_CONFIGURATIONS);

            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Receives DeviceManager results. A search that finds this device leads to an unbind by id. A
     * search without a match, and a successful unbind, both reset the local binding state.
     */
    private IMineCallback deviceCallback = new IMineCallback() {

        @Override
        public void searchDeviceFail(String reason) {
            LogUtils.info(TAG, "searchDeviceFail: " + reason);
            Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void searchDeviceSuccess(List<BoundDevice> result) {
            // Matches each device code case-insensitively against the session device number, and
            // the last match wins. Example: two entries with code "AB12" give boundDeviceId from
            // the second. If deviceNumber is null, equalsIgnoreCase returns false for every item,
            // so nothing matches.
            boolean deviceFound = false;
            for (BoundDevice item : result) {
                if (item.getDeviceCode().equalsIgnoreCase(app.session.deviceNumber)) {
                    app.session.boundDeviceId = item.getDeviceId();
                    deviceFound = true;
                }
            }
            LogUtils.debug(TAG, "searchDeviceSuccess: " + deviceFound);
            // With no match the device is treated as already unbound: the same success toast and
            // local reset follow as in unBindingDeviceSuccess.
            if (result.size() > 0 && deviceFound) {// 有绑定的设备
                // With an empty login id, nothing is sent and no toast is shown.
                if (!TextUtils.isEmpty(app.getLoginId())) {

                    deviceManager.unBindingDevice(Integer.parseInt(app.getLoginId()),
                            app.session.boundDeviceId);
                }
            } else {
                Toast.makeText(context, "解绑设备成功", Toast.LENGTH_SHORT).show();

                // The BLE connection is dropped before the screen and preferences are updated.
                bleTool.clearConnection();
                carBindLayout.setVisibility(View.VISIBLE);
                deviceMsgContainer.setVisibility(View.GONE);
                app.session.deviceStatusText = "未绑定设备";
                deviceStateView.setText(app.session.deviceStatusText);
                // Resets the per-device preferences; the password flag key includes the device
                // number, so it is written only when a number exists.
                spHelper.putInt("sp_location_carbt_bind", 0);
                // 装置版本号
                spHelper.putString("sp_hb_cat1_version", "null");
                if (!TextUtils.isEmpty(app.session.deviceNumber)) {
                    spHelper.putString("set_psw_" + app.session.deviceNumber, "0");
                }
                // Tells the device to drop the phone binding (value 0) only while BLE is still
                // connected.
                if (bleTool.isConnected()) {
                    bleTool.bindPhone(app.session.userName, 0);
                }
                // Session fields are cleared before saveUserMessage so the empty token, model and
                // serial are what get written.
                app.session.bindToken = "";
                app.session.deviceBound = false;
                // 子用户状态
                app.session.userType = 0;
                app.session.deviceStatusText = "";
                app.session.deviceState = 0;
                app.session.deviceSn = "";
                app.session.deviceModel = "";
                // The two writes differ only in the device-number argument: a non-empty number is
                // passed through and an empty one becomes null, so an empty string is never stored
                // as the number.
                if (!TextUtils.isEmpty(app.session.deviceNumber)) {
                    AppDatabase.getInstance(context)
                            .saveUserMessage(app.session.userName,
                                    app.session.loginId,
                                    "",
                                    "",
                                    app.session.bindToken,
                                    "",
                                    true,
                                    0,
                                    app.session.deviceNumber,
                                    10000,
                                    app.session.deviceModel,
                                    app.session.deviceSn,
                                    "我的爱车",
                                    "",
                                    "",
                                    "0");
                } else {
                    AppDatabase.getInstance(context)
                            .saveUserMessage(app.session.userName,
                                    app.session.loginId,
                                    "",
                                    "",
                                    app.session.bindToken,
                                    "",
                                    true,
                                    0,
                                    null,
                                    10000,
                                    app.session.deviceModel,
                                    app.session.deviceSn,
                                    "我的爱车",
                                    "",
                                    "",
                                    "0");
                }
                // The sub-user table is cleared after the user record is saved.
                AppDatabase.getInstance(app).clearTable("user_sub_message");

                spHelper.putString("sp_t_version", "default");

                // The pending device is cleared and the application cache is emptied, so no old
                // device data survives the reset.
                app.session.pendingDevice = null;
                app.clearCache();

                logoView.setImageResource(R.mipmap.ic_logo_round);

                // 开始扫描
                if (bleTool.isConnected()) {
                    // The scan starts one second later on the main looper, but only if BLE was
                    // connected when checked here; the lambda does not check again.
                    handler.postDelayed(() -> bleTool.startScan(true, null), 1000);
                }
                // deviceBound was set false above, so this normally leaves the bind row visible
                // and hides the unbind row.
                if (!app.session.deviceBound) {
                    carBindLayout.setVisibility(View.VISIBLE);
                    carUnbindLayout.setVisibility(View.GONE);
                } else {
                    carBindLayout.setVisibility(View.GONE);
                    carUnbindLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void unBindingDeviceFail(String reason) {

            // Concatenating with "" turns a null reason into the text "null" instead of failing.
            Toast.makeText(context, "" + reason, Toast.LENGTH_SHORT).show();
        }

        // Same local reset as the empty-search branch of searchDeviceSuccess, but it does not send
        // bindPhone to the device, and it clears deviceState before the database write.
        @Override
        public void unBindingDeviceSuccess() {
            Toast.makeText(context, "解绑设备成功", Toast.LENGTH_SHORT).show();

            bleTool.clearConnection();
            carBindLayout.setVisibility(View.VISIBLE);
            deviceMsgContainer.setVisibility(View.GONE);
            app.session.deviceStatusText = "未绑定设备";
            deviceStateView.setText(app.session.deviceStatusText);
            // Resetting mirrors searchDeviceSuccess; the preference keys and the database call
            // must match between the two methods so both ways of unbinding leave the same stored
            // state.
            app.session.deviceState = 0;
            spHelper.putInt("sp_location_carbt_bind", 0);
            // 装置版本号
            spHelper.putString("sp_hb_cat1_version", "null");
            if (!TextUtils.isEmpty(app.session.deviceNumber)) {
                spHelper.putString("set_psw_" + app.session.deviceNumber, "0");
            }
            app.session.deviceSn = "";
            app.session.bindToken = "";
            app.session.deviceModel = "";
            // As in searchDeviceSuccess, an empty device number is written as null, not as an
            // empty string.
            if (!TextUtils.isEmpty(app.session.deviceNumber)) {
                AppDatabase.getInstance(context)
                        .saveUserMessage(app.session.userName,
                                app.session.loginId,
                                "",
                                "",
                                app.session.bindToken,
                                "",
                                true,
                                0,
                                app.session.deviceNumber,
                                10000,
                                app.session.deviceModel,
                                app.session.deviceSn,
                                "我的爱车",
                                "",
                                "",
                                "0");
            } else {
                AppDatabase.getInstance(context)
                        .saveUserMessage(app.session.userName,
                                app.session.loginId,
                                "",
                                "",
                                app.session.bindToken,
                                "",
                                true,
                                0,
                                null,
                                10000,
                                app.session.deviceModel,
                                app.session.deviceSn,
                                "我的爱车",
                                "",
                                "",
                                "0");
            }
            // deviceBound is cleared only after the database write here, but the write passes
            // literal values, so the order does not change what is stored.
            app.session.deviceBound = false;
            app.session.pendingDevice = null;
            app.session.deviceStatusText = "";

            // 子用户状态
            app.session.userType = 0;
            spHelper.putString("sp_t_version", "default");

            app.session.pendingDevice = null;

            // Cleared only after both writes, as in the search branch.
            AppDatabase.getInstance(app).clearTable("user_sub_message");

            app.clearCache();
            logoView.setImageResource(R.mipmap.ic_logo_round);

            // 开始扫描
            if (bleTool.isConnected()) {
                // Same delayed rescan as the search branch, checked once now and run one second
                // later.
                handler.postDelayed(() -> bleTool.startScan(true, null), 1000);
            }
            // Same bind/unbind row toggle as initViews and onStart.
            if (!app.session.deviceBound) {
                carBindLayout.setVisibility(View.VISIBLE);
                carUnbindLayout.setVisibility(View.GONE);
            } else {
                carBindLayout.setVisibility(View.GONE);
                carUnbindLayout.setVisibility(View.VISIBLE);
            }
        }

    };

    private ListDialogFragment listDialog;

    /**
     * Runs before onCreateView, which is why app, spHelper and bleTool are ready for it. The host
     * must be a BaseActivity, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.app = (PhoneApplication) ((BaseActivity) context).getApplication();
        // sp表
        this.spHelper = app.getSpHelper();
        this.bleTool = app.getBleTools();
    }

    /**
     * Dismissing the update prompt writes the current time under the same key a successful update
     * writes.
     */
    @Override
    public void onCancel() {
        updateDialog.dismiss();
        spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
    }

    /**
     * Cancelling unbind only closes the dialog; no state changes.
     */
    @Override
    public void onCancelClick() {
        unbindDialog.dismiss();
    }

    /**
     * ImmersionBar is set up on every view creation, and onDestroy tears it down.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ImmersionBar.with(this).init();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mine_new, container, false);
        }

        // 初始化更新管理器
        this.updateManager = UpdateManage.getInstance(app);

        // "default" is the value for no stored config. optInt gives 0 for missing keys: example
        // {"card_jsonversion":3} sets cardJsonVersion to 3 and the other five to 0. On a parse
        // error only the message is logged and the app fields keep their earlier values.
        String json = app.getSpHelper().getString("sp_json_type", "default");
        if (!json.equals("default")) {

            try {
                this.jsonConfig = new JSONObject(json);
                app.cardJsonVersion = this.jsonConfig.optInt("card_jsonversion", 0);
                app.cardAutoFlame = this.jsonConfig.optInt("card_autoFlame", 0);
                app.cardWarnType = this.jsonConfig.optInt("card_warnType", 0);
                app.cardCarFindType = this.jsonConfig.optInt("card_carFindType", 0);
                app.cardBtConnect = this.jsonConfig.optInt("card_carbtConnect", 0);// 蓝牙连接流程
                app.cardStartType = this.jsonConfig.optInt("card_startType", 0);//遥控器启动流程

                LogUtils.debug("CarSet", "-----mjsonUpdate---- " + this.jsonConfig.toString());
            } catch (Exception e) {
                LogUtils.info("CarSet", "-----mjsonUpdate----" + e.getMessage());

            }

        }

        // deviceManager must exist before the BLE listener is registered, because the handler's
        // state-7 path uses it. initViews comes before initListeners, and the listener is
        // registered last, keyed by the activity class name.
        deviceManager = new DeviceManager(app, deviceCallback);
        initViews();
        initListeners();
        // 注册监听
        bleTool.registerListener(bleListener, getActivity().getLocalClassName());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters with the activity class name, the same key used when registering in
        // onCreateView, so the host activity must not change between the two calls.
        bleTool.unregisterListener(bleListener, getActivity().getLocalClassName());

        // Gets the bar for this fragment before destroy is called.
        ImmersionBar.with(this);
        ImmersionBar.destroy(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The log view follows the debug flag on every resume, so a log view revealed by taps is
        // hidden again here unless debug logging is on.
        if (LogUtils.debugEnabled) {
            logView.setVisibility(View.VISIBLE);
        } else {
            logView.setVisibility(View.GONE);
        }

        try {
            String size = CacheUtils.formatCacheSize(getActivity());
            // A size text ending in "GB" clears the cache, but the label still shows the size
            // measured before clearing. Example: "1.2GB" clears the cache yet shows 1.2GB until
            // the next refresh.
            if (size != null && size.endsWith("GB")) {
                CacheUtils.clearCache(getActivity());
            }
            cacheSizeView.setText(size);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 用户信息显示
        if (app.session.loggedIn) {
            // The name shows only when logged in; otherwise both labels read the not-logged-in
            // text.
            userNameView.setText(app.session.userName);

            // For non-BT devices the second label shows the user role (sub or main); for BT
            // devices its title is renamed to vehicle state and it shows the status text or the
            // not-bound text.
            if (!app.isBtDevice()) {
                if (app.session.userType == 1) {
                    deviceStateView.setText("子用户");
                } else {
                    deviceStateView.setText("主用户");
                }
            } else {
                ((TextView) rootView.findViewById(R.id.user_type)).setText("车辆状态");

                if (app.session.deviceBound) {
                    deviceStateView.setText(app.session.deviceStatusText);
                } else {
                    deviceStateView.setText("未绑定设备");
                }
            }
        } else {
            // The block below runs whether or not the user is logged in, so when userType is not 1
            // it sets the bind and unbind rows again and these GONE values do not last.
            userNameView.setText("未登录");
            deviceStateView.setText("未登录");

            carBindLayout.setVisibility(View.GONE);
            carUnbindLayout.setVisibility(View.GONE);
        }

        // For users who are not sub-users, binding state picks between the bind row and the device
        // info; a sub-user always sees the unbind row and the device info.
        if (app.session.userType != 1) {
            // 绑定设备与解绑设备
            carBindLayout.setVisibility(app.session.deviceBound ? View.INVISIBLE : View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the container's space in the layout when no device is
            // bound.
            deviceMsgContainer.setVisibility(app.session.deviceBound ? View.VISIBLE : View.INVISIBLE);
            if (!app.session.deviceBound) {
                carBindLayout.setVisibility(View.VISIBLE);
                carUnbindLayout.setVisibility(View.GONE);
            } else {
                carBindLayout.setVisibility(View.GONE);
                carUnbindLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // 子用户
            carBindLayout.setVisibility(View.GONE);
            carUnbindLayout.setVisibility(View.VISIBLE);
            deviceMsgContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (app.session.deviceBound) {
            // The device image folder sits under the parent of the app's external cache directory,
            // joined with the FTP root and image directory names.
            String avatarPath = context.getExternalCacheDir().getParent() + "/" +
                    FTPContants.ROOT_DIR + "/" + ImageUtils.IMAGE_DIR;

            app.loadImageInto(avatarPath, logoView, context);

        } else {
            logoView.setImageResource(R.mipmap.ic_logo_round);
        }

        if (!app.session.deviceBound) {
            carBindLayout.setVisibility(View.VISIBLE);
            carUnbindLayout.setVisibility(View.GONE);
        } else {
            carBindLayout.setVisibility(View.GONE);
            carUnbindLayout.setVisibility(View.VISIBLE);
        }

        // Sub-users see the unbind row whatever the binding state, which overrides the toggle just
        // above.
        if (app.session.userType == 1) {
            carBindLayout.setVisibility(View.GONE);
            carUnbindLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles every row wired with setOnClickListener(this) in initViews; ids with no case fall
     * through to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_msg:
            case R.id.car_gyangli:
                // Sub-users are turned away before the binding check, so they get the sub-user
                // toast even when no device is bound.
                if (app.session.userType == 1) {
                    Toast.makeText(context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!app.session.deviceBound) {

                    Toast.makeText(context, "请先绑定车辆", Toast.LENGTH_SHORT).show();
                    return;
                }

                startActivity(new Intent(context, DeviceMsgActivity.class));
                break;

            // Needs a BLE connection and stateD 1; then it sends command 26 with argument 0 and
            // shows success at once, without waiting for a reply.
            case R.id.car_device_reset:
                // 点火开关复位
                if (!bleTool.isConnected()) {

                    Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (app.stateD == 1) {
                    bleTool.sendCommand(26, 0);
                    Toast.makeText(app, "操作成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
                }
                break;

            // Both roles show the same dialog; the difference between sub-user and main-user
            // unbinding is handled in onConfirmClick by userType.
            case R.id.un_Binding:
            case R.id.car_unbind:

                if (app.session.userType == 1) {
                    // 子用户解绑操作

                    // 显示对话框
                    if (!unbindDialog.isShowing()) {
                        unbindDialog.show();
                    }

                } else {// 主用户执行解绑操作
                    if (!unbindDialog.isShowing()) {
                        unbindDialog.show();
                    }
                }

                break;

            case R.id.car_wenti:
            case R.id.user_guide:
                // 问题帮助
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("web_url", "http://gps.vendor.example:8099/hebuUserBook_dayang.html");
                startActivity(intent);
                break;

            //电子围栏设置
            case R.id.electronic_fence:
                Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
                break;

            //消息推送设置
            case R.id.msg_setting:
                // start itinerary report activity.
                if (app.isBtDevice()) {

                    startActivity(new Intent(context, ItineraryReportActivity.class));
                } else {
                    Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
                }
                break;

            //在线客服
            case R.id.online_service: {

                // The page path includes app.getVersionPrefix(), so the page shown depends on that
                // value.
                String serviceUrl = "http://gps.vendor.example:8099/" + app.getVersionPrefix() + "/online_server.html";
                Intent onLineIntent = new Intent(context, WebViewActivity.class);
                onLineIntent.putExtra("web_url", serviceUrl);
                startActivity(onLineIntent);
            }
            break;

            //防护设置
            case R.id.protect_setting:
                Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
                break;

            //震动设置
            case R.id.shock_setting:
                // Checked in order: connected and bound opens the settings unless the user is a
                // sub-user; connected but unbound asks to bind; not connected asks to connect.
                if (bleTool.isConnected() && app.session.deviceBound) {
                    if (app.session.userType == 1) {
                        Toast.makeText(context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    startActivity(new Intent(context, CarSetActivity.class));
                } else if (bleTool.isConnected()) {
                    Toast.makeText(context, "请先绑定设备", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
                }



                break;


            // 故障排查
            case R.id.troubleshooting:

                // Built the same way as the online service address, with the prefix as a path
                // segment.
                String helpUrl = "http://gps.vendor.example:8099/" + app.getVersionPrefix() + "/fault_index.html";
                Intent helpIntent = new Intent(context, WebViewActivity.class);
                helpIntent.putExtra("web_url", helpUrl);
                startActivity(helpIntent);
                break;

            case R.id.theft_report:
                // 防盗上报
                Intent theftIntent = new Intent(context, WebViewActivity.class);
                theftIntent.putExtra("web_url", "http://gps.vendor.example:8099/common_problem_index.html");
                startActivity(theftIntent);
                break;

            // 绑定设备
            case R.id.bind_device_container:
            case R.id.car_bind:
                // The bind screen opens whatever the login or role state; only the row's
                // visibility limits it.
                startActivity(new Intent(context, BindingDeviceActivity.class));
                break;

            default:
                break;
        }
    }

    /**
     * Starts the download after the user confirms the update prompt. The callback handles states 1
     * (done), -1 (failed) and 3 (progress); other states are ignored.
     */
    @Override
    public void onConfirm() {
        // 更新以及下载
        Toast.makeText(getActivity(), "开始更新", Toast.LENGTH_SHORT).show();

        updateManager.downloadPackage(new UpdateManage.UPdateLissenner() {
            @Override
            public void updateState(int state, final String msg) {
                switch (state) {
                    case 1:// 更新成功
                    {
                        // Records the time of the successful update under the same key that
                        // onCancel writes.
                        spHelper.putLong("sp_update_app_time",
                                System.currentTimeMillis());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "更新成功", Toast.LENGTH_SHORT).show();
                                // Reads the installed package again, so the label shows whichever
                                // version is installed at that moment.
                                versionNameView.setText(getVersionName());
                            }
                        });

                    }
                    break;

                    case -1:// 更新失败
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only dismissed if a progress tick already created the dialog.
                                if (downloadDialog != null) {
                                    downloadDialog.dismiss();
                                }
                                Toast.makeText(getActivity(), "更新失败", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                    break;

                    case 3:// 更新中

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadDialog == null) {
                                    downloadDialog = new ProgressDialogView(
                                            getActivity());
                                    downloadDialog.setTitle("下载更新中");
                                    // A null cancel listener means nothing extra runs when the
                                    // dialog is cancelled.
                                    downloadDialog.setOnCancelListener(null);
                                }

                                // The progress text must be a decimal integer string;
                                // Integer.valueOf throws NumberFormatException otherwise.
                                int percent = Integer.valueOf(msg);
                                downloadDialog.updateProgress(percent, "apk");

                                // The dialog is created once and updated on every progress tick,
                                // and only shown if not already showing. At 100 the file is in and
                                // the installer takes over.
                                if (percent >= 100) {
                                    downloadDialog.dismiss();
                                } else if (!downloadDialog.isShowing()) {
                                    downloadDialog.show();
                                }
                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        }, 0);

    }

    /**
     * Nothing happens if loginId is empty. Otherwise an optional sub-user unbind is sent to the
     * server, then sub-users get a local-only reset and main users go through DeviceManager.
     */
    @Override
    public void onConfirmClick() {
        if (!TextUtils.isEmpty(app.session.loginId)) {
            // When the default code is 1 and both stored ids are non-zero, an extra sub-user
            // unbind is sent with no response callback. The keys are built from the names; for
            // example user "u" reads "fxft_login_u".
            if (app.getDefaultCode() == 1) {
                int fxftLoginId = app.getSpHelper()
                        .getInt("fxft_login_" + app.session.userName, 0);

                if (fxftLoginId != 0) {
                    int unBindingId = app.getSpHelper()
                            .getInt("fxft_bind_" + app.session.deviceNumber, 0);

                    if (unBindingId != 0) {
                        HttpClient.getInstance(app)
                                .unbindSubUser(fxftLoginId, String.valueOf(unBindingId), null);
                    }
                }
            }

            // The sub-user path changes only local state and preferences and makes no
            // DeviceManager call.
            if (app.session.userType == 1) {
                Toast.makeText(context, "子用户解绑设备成功", Toast.LENGTH_SHORT).show();

                carBindLayout.setVisibility(View.VISIBLE);
                deviceMsgContainer.setVisibility(View.GONE);
                app.session.deviceStatusText = "未绑定设备";
                deviceStateView.setText("未绑定设备");
                // Stores the literal text "null" rather than removing the key.
                app.getSpHelper().putString("sp_phone_sub_user_id", "null");
                if (!TextUtils.isEmpty(app.session.deviceNumber)) {
                    spHelper.putString("set_psw_" + app.session.deviceNumber, "0");
                }
                app.session.deviceBound = false;
                app.session.deviceStatusText = "";
                app.session.userType = 0;

                // The same one-second delayed rescan as the main-user reset, checked once now.
                if (bleTool.isConnected()) {
                    handler.postDelayed(() -> bleTool.startScan(true, null), 1000);
                }
                if (!app.session.deviceBound) {
                    carBindLayout.setVisibility(View.VISIBLE);
                    carUnbindLayout.setVisibility(View.GONE);
                } else {
                    carBindLayout.setVisibility(View.GONE);
                    carUnbindLayout.setVisibility(View.VISIBLE);
                }

            } else {
                // prepareUnbind runs before the request is sent. The branch after it matches the
                // handler's state-7 path: search when isValidSerial rejects loginId, otherwise
                // unbind with the stored id.
                app.prepareUnbind();

                if (!TextUtils.isEmpty(app.session.loginId)) {
                    if (!app.isValidSerial(app.session.loginId)) {
                        deviceManager.searchDevice(Integer.parseInt(app.getLoginId()), 0);
                    } else
                        deviceManager.unBindingDevice(Integer.parseInt(app.getLoginId()),
                                app.session.boundDeviceId);
                }

            }
        }

    }

}
