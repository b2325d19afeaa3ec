/*
 * Drives a single-vehicle status screen: it reads connection, ignition, lock, battery, mileage and
 * position from the shared BLE helper (bleTools) and the application session (app.session), and
 * renders them on control buttons, a slide control, a feature grid and, for device type 1, a map
 * with a reverse-geocoded address. Control actions go over BLE when a link is up; otherwise device
 * type 1 asks for confirmation and sends a server control command, whose result comes back through
 * HTTP callbacks. BLE events arrive through bleListener and are posted to a main-looper handler,
 * which, like pull-to-refresh, onResume and delayed retries, calls refreshCarStatus, updateCarInfo
 * and updateCarState; updateCarState stores app.session.carState and maps its codes onto the
 * widgets. onAttach must run first, onCreateView runs bindViews before setupGridItems, and
 * onResume registers the BLE listener that onPause removes.
 */
package com.jaltato.dayangek.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Tip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.dayangek.APPConfigInfo;
import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.R;
import com.jaltato.dayangek.activitys.BaseActivity;
import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.CarSetActivity;
import com.jaltato.dayangek.activitys.ItineraryReportActivity;
import com.jaltato.dayangek.activitys.LocusActivity;
import com.jaltato.dayangek.activitys.MoreActivity;
import com.jaltato.dayangek.activitys.ShowMarkActivity;
import com.jaltato.dayangek.activitys.WebViewActivity;
import com.jaltato.dayangek.activitys.XufeiActivity;
import com.jaltato.dayangek.activitys.YunBoxActivity;
import com.jaltato.dayangek.bean.BoundDevice;
import com.jaltato.dayangek.bean.CarPosition;
import com.jaltato.dayangek.bean.OperationLog;
import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.http.HttpClient;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;
import com.jaltato.dayangek.interfaces.SlideCarViewDragHelperListenner;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.utils.AppStateManager;
import com.jaltato.dayangek.utils.ByteUtils;
import com.jaltato.dayangek.utils.DateUtils;
import com.jaltato.dayangek.utils.SimInfoHelper;
import com.jaltato.dayangek.utils.ToastUtils;
import com.jaltato.dayangek.views.CarXHInfoWindow;
import com.jaltato.dayangek.views.CustomBindDialog;
import com.jaltato.dayangek.views.CustomDialog;
import com.jaltato.dayangek.views.CustomImageView;
import com.jaltato.dayangek.views.LoadingView2;
import com.jaltato.dayangek.views.SlideCarViewDragHelper;
import com.jaltato.unistepnet.main.LinkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class CarConditionFragment_new extends Fragment implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener{

    /**
     * Set in onAttach from the host activity's application; almost every method reads app.session
     * or app settings through it, so none of them may run before onAttach.
     */
    PhoneApplication app;
    Context context;
    /**
     * The application's shared BLE helper; its public fields (ignitionState, lockState,
     * silentMode, bleMode, voltage, batteryLevel, bindState, connectRetry) are read and, after BLE
     * results, written directly by this fragment.
     */
    private BleCTools bleTools;
    AppDatabase dbHelper;
    private static final String TAG = "CarConditionFragment_new";
    /**
     * Message codes for handler: MSG_BLE_STATE carries a BLE event type in arg1 and its result in
     * arg2; MSG_CHECK_STATUS re-derives and redraws the car state; MSG_QUERY_POSITION re-runs
     * refreshCarStatus(1) for retries and for the follow-up after a server command;
     * MSG_REFRESH_DIALOG only calls refreshStatusView.
     */
    private static final int MSG_BLE_STATE = 1;
    private static final int MSG_CHECK_STATUS = 2;
    private static final int MSG_REFRESH_DIALOG = 3;
    private static final int MSG_QUERY_POSITION = 4;
    private static final int MSG_DEFAULT = 1;
    private LinearLayout carMsgLayout;
    private ImageView carImage,batteryIcon,statusIcon,carNameLogo,spareIcon;
    private CustomImageView silentButton;
    private RelativeLayout batteryLayout;
    private CarGridAdapter gridAdapter;
    private GridView gridView;
    private CustomImageView findButton;//寻车
    CustomImageView powerButton;  //发动机开关
    CustomImageView lockButton;  //锁车部分，包含文字和背景
    SlideCarViewDragHelper slideHelper;  //滑动部分
    private CustomImageView barrelLockButton;
    private SwipeRefreshLayout refreshLayout;
    private CustomDialog infoDialog,warningDialog;
    private CustomBindDialog bleBindDialog;
    private View rootView = null;
    private TextureMapView mapView;
    private GeocodeSearch geocodeSearch;
    private TextView carNameText;
    private TextView bleStatusText;
    private TextView carModelText;
    private TextView gpsStatusText,netStatusText,addressText;
    private TextView batteryText,mileageText;
    private TextView motionText;
    private TextView positionTimeText;
    private CarXHInfoWindow carInfoPopup;
    private boolean isEngineOn = false;
    private HttpClient httpClient;
    // 控制命令等待时间（毫秒）
    private int commandTimeout = 30000;
    /**
     * Set when checkSimRenewal starts and cleared only by the query's fail callback, so after a
     * successful answer every later call on this instance returns at once.
     */
    private boolean isSimCheckRunning = false; // 防抖标记
    private CustomBindDialog hidBindDialog = null;
    /**
     * Written only by checkBluetoothBinding: cleared at its start and set true in mode 1 when a
     * system-connected device carries the expected name. Because the answer arrives in a callback,
     * a read straight after that call still sees false.
     */
    private boolean deviceConnected = false;
    /**
     * Feature bit mask of which this class tests only bit 0, the seat-barrel lock. It is OR-ed in
     * by onCreateView and refreshInfoVisibility and never cleared here, so once set (6 | 1 = 7)
     * the barrel item and button stay enabled.
     */
    private int featureFlags = 6;
    private LoadingView2 loadingDialog;
    private JSONObject jsonConfig;
    /**
     * Built by setupGridItems and handed to CarGridAdapter as the same list object, so later edits
     * here (enabled, highlightState, an appended trip item) appear after notifyDataSetChanged.
     */
    private ArrayList<GradViewInfo> gridItems;
    /**
     * Converts raw server coordinates before they are drawn on the map; see updateCarInfo.
     */
    private AppStateManager coordConverter;
    /**
     * Slide-control callback: a slide left asks for engine off, a slide right for engine start.
     * Devices other than type 1 are refused while BLE is down, since only type 1 has the server
     * fallback inside the request methods.
     */
    private SlideCarViewDragHelperListenner slideListener = new SlideCarViewDragHelperListenner() {
        @Override
        public void SlideCarViewDragHelperDir(int state, SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT event) {
            // The test account never touches BLE or the server: a left slide simulates a stop by
            // drawing state 2, a right slide a start by drawing state 1.
            if (PhoneApplication.testAccount) {
                if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT) {
                    updateCarState(2);
                    ToastUtils.instance.show(context, "熄火成功", Gravity.CENTER);
                } else if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT) {
                    updateCarState(1);
                    ToastUtils.instance.show(context, "启动成功", Gravity.CENTER);
                }
                return;
            }
            if (app.getDeviceType() != 1) {
                if (!bleTools.isConnected()) {
                    ToastUtils.instance.show(context, "蓝牙未连接", Gravity.CENTER);
                    return;
                }
            }
            if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT) { //灰色区域向左滑动 ---》执行关闭点火
                requestEngineOff();
            } else if (event == SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT) { //灰色区域向右滑动---->执行开始点火
                requestEngineStart();
            }
        }
    };

    /**
     * Forward-geocoding results are ignored; this fragment only issues reverse queries through
     * getFromLocationAsyn.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
    }
    /**
     * Becomes 1 once refreshCarStatus passes its sub-user check; from then on mode 0 calls stop
     * early and the account device search is not repeated. A failed position query during a pull
     * refresh sets it back to 0.
     */
    private int queryState = 0;//0:未查询 ,1:已查询
    /**
     * Counts consecutive position-query failures; each failure while the count is at most 2
     * schedules a retry in 3 s, so the third failure in a row stops retrying. A success resets it
     * to 0.
     */
    private int failCount = 0;


    /**
     * Map-ready coordinates of the last drawn position; null until updateCarInfo first gets one,
     * and the address click handlers do nothing while it is null.
     */
    private LatLonPoint lastLocation;
    /**
     * Time string of the last server position; updateCarState reads it for the running states when
     * choosing the GPS icon.
     */
    String gpsTime = null;

    /**
     * Reverse-geocode answer. On success the formatted address plus a trailing space is cached in
     * app.lastAddress and shown; a success without an address shows an empty text and leaves the
     * cache unchanged; any other result code leaves the address text as it was.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        LogUtils.debug(TAG, "onRegeocodeSearched:" + result + ",code:" + rCode);
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            String address;
            if(result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                address = result.getRegeocodeAddress().getFormatAddress() + " ";
                app.lastAddress = address;
            }else{
                address = "";
            }
            if (addressText != null) {
                addressText.setText(address);
            }
        }
    }

    /**
     * Grid tap handler. It switches on the tapped item's actionType, not its position, so
     * reordering gridItems keeps each entry's behaviour. Per action it checks BLE connection,
     * sub-user (userType 1) refusal and feature support before anything is sent or opened.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (gridItems.get(position).actionType){
                case 2:
                    if (!bleTools.isConnected()) {
                        Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    }else if (app.session.userType==1){
                        Toast.makeText(context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Silent arming needs a nonzero version character 9. The toggle flips
                    // bleTools.silentMode locally right after sending the command: mode 0 sends
                    // simple command 12, becomes 1 and the tile is unhighlighted; mode 1 sends 13,
                    // becomes 0 and is highlighted.
                    if (app.getVersionChar(9)>0) {
                        if (bleTools.silentMode == 0) {
                            gridItems.get(position).highlightState = 0;
                            app.getSpHelper().putInt("sp_jingyingshefang_switch", bleTools.silentMode);
                            bleTools.sendSimpleCommand(12);
                            bleTools.silentMode = 1;
                        } else {
                            gridItems.get(position).highlightState = 1;
                            app.getSpHelper().putInt("sp_jingyingshefang_switch", bleTools.silentMode);
                            bleTools.sendSimpleCommand(13);
                            bleTools.silentMode = 0;
                        }
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(app, "暂不支持", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                case 3:
                    // Passes when BLE is connected or the device is type 1. Inside, a live BLE
                    // link sends simple command 9 at once; without one (only type 1 gets that far)
                    // the server confirmation dialog opens with code 5.
                    if (!bleTools.isConnected() && app.getDeviceType() != 1) {
                        Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if ((featureFlags & 1) == 1) {
                        if (bleTools.isConnected()) {
                            bleTools.sendSimpleCommand(9);
                            Toast.makeText(app, "开座桶锁", Toast.LENGTH_SHORT).show();
                        } else {
                            showRemoteCommandDialog(5);
                        }
                    } else {
                        Toast.makeText(app, "暂不支持", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                // Settings open only with BLE connected, a main user and a bound device; each
                // failed gate shows its own toast.
                case 1:
                    if (bleTools.isConnected()){
                        if (app.session.userType == 1){
                            Toast.makeText(context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (app.session.deviceBound) {
                            Intent intent = new Intent(context, CarSetActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }else {
                            Toast.makeText(context, "请先绑定设备", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(context, "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Help pages open in WebViewActivity, which receives the page address in the
                // "web_url" extra.
                case 4:
                    Intent userGuideIntent = new Intent(context, WebViewActivity.class);
                    userGuideIntent.putExtra("web_url", "http://gps.vendor.example:8099/userBook.html");
                    userGuideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(userGuideIntent);
                    break;
                case 5:
                    Intent faqIntent = new Intent(context, WebViewActivity.class);
                    faqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    faqIntent.putExtra("web_url", "http://gps.vendor.example:8099/common_problem_index.html");
                    startActivity(faqIntent);
                    break;
                case 6:
                    if (!bleTools.isConnected()){
                        Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Sends BLE command 26 with argument 0; there is no server fallback for this
                    // action.
                    bleTools.sendCommand(26,0);
                    break;
                case 7:
                    //我的行程
                    if (app.session.userType==1){
                        Toast.makeText(context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent itineraryIntent = new Intent(context,ItineraryReportActivity.class);
                    itineraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(itineraryIntent);
                    break;
                case 8:
                    if (app.session.userType==1){
                        Toast.makeText(context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent locusIntent = new Intent(context,LocusActivity.class);
                    locusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(locusIntent);
                    break;
                // Same screen as case 8, but with the extra "type" set to 1.
                case 9:
                    if (app.session.userType==1){
                        Toast.makeText(context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent locusType1Intent = new Intent(context,LocusActivity.class);
                    locusType1Intent.putExtra("type", 1);
                    locusType1Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(locusType1Intent);
                    break;
                // The upgrade screen needs both a BLE link and a main user.
                case 10:
                    if (!bleTools.isConnected()){
                        Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        return;
                    }else if (app.session.userType==1){
                        Toast.makeText(context, "子用户不支持该操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent yunBoxIntent = new Intent(context,YunBoxActivity.class);
                    yunBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(yunBoxIntent);
                    break;
                case 12:
                    //更多功能
                    Intent moreIntent = new Intent(getActivity(), MoreActivity.class);
                    moreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(moreIntent);
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Asks the system for a Bluetooth profile proxy and checks whether any connected device's name
     * equals app.getDeviceName(). Mode 0 records the answer under "sp_location_carbt_bind" (1
     * found, 0 not) and opens the bind prompt when the device is missing; mode 1 only sets
     * deviceConnected. The answer arrives asynchronously in the listener.
     */
    @SuppressLint("MissingPermission")
    private void checkBluetoothBinding(final int mode){
        deviceConnected = false;
        bleTools.queryConnectedDevices(new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                boolean found = false;
                // With no connected devices at all, mode 0 shows the prompt without touching the
                // stored flag, unlike the "not found among several" branch, which writes 0 first.
                if (devices != null && devices.size() > 0) {
                    for (int i = 0; i <devices.size() ; i++) {
                        BluetoothDevice device = devices.get(i);
                        String name = device.getName();
                        if (!TextUtils.isEmpty(name) && name.equals(app.getDeviceName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (mode == 0) {
                            app.getSpHelper().putInt("sp_location_carbt_bind", 0);
                            showBleBindDialog(1);
                        }
                    } else {
                        if (mode == 0) {
                            app.getSpHelper().putInt("sp_location_carbt_bind", 1);
                        }else if(mode == 1){
                            deviceConnected = true;
                        }
                    }
                }else {
                    if (mode == 0) {
                        showBleBindDialog(1);
                    }
                }
            }

            // Losing the proxy counts as "not connected" for mode 0 and opens the prompt.
            @Override
            public void onServiceDisconnected(int profile) {
                if (mode == 0) {
                    showBleBindDialog(1);
                }
            }
        });
    }

    /**
     * Refreshes car state and, when allowed, server data. Mode 0 (BLE events, pull refresh on
     * non-type-1 devices) stops after the first query has been made; mode 1 always reaches the
     * position query. Order: derive carState from BLE, redraw, show BLE battery, stop for
     * sub-users, search account devices once, query the last position (type 1 only), then run the
     * fxft login or sync when getDefaultCode() is 1.
     */
    private void refreshCarStatus(final int mode){
        if (PhoneApplication.testAccount){ //测试账号不用刷新
            return;
        }
        // Ignition takes priority over the lock: ignitionState 1 gives carState 1; otherwise
        // lockState 1 gives 2 and 0 gives 3. Any other lockState leaves the previous carState in
        // place.
        if (bleTools.bleMode == 1){
            if (bleTools.ignitionState == 1) {
                app.session.carState = 1;
            } else {
                if (bleTools.lockState == 1) {
                    app.session.carState = 2;
                } else if (bleTools.lockState == 0){
                    app.session.carState = 3;
                }
            }
        }
        updateCarState(app.session.carState);
        // For devices other than type 1 the icon first follows batteryLevel buckets, e.g. 3 gives
        // ele_3 and anything above 4 gives ele_5; then, unless the type is 0, the icon is redone
        // from the voltage level below, so that result wins.
        if (app.getDeviceType() != 1){
            if (bleTools.batteryLevel<=0){
                batteryIcon.setImageResource(R.mipmap.ele_0);
            }else if (bleTools.batteryLevel<=1){
                batteryIcon.setImageResource(R.mipmap.ele_1);
            }else if (bleTools.batteryLevel<=2){
                batteryIcon.setImageResource(R.mipmap.ele_2);
            }else if (bleTools.batteryLevel<=3){
                batteryIcon.setImageResource(R.mipmap.ele_3);
            }else if (bleTools.batteryLevel<=4){
                batteryIcon.setImageResource(R.mipmap.ele_4);
            }else {
                batteryIcon.setImageResource(R.mipmap.ele_5);
            }
            batteryText.setText(bleTools.voltage +"v");
            mileageText.setText(bleTools.mileage + "");
            // The level from getLevelFromValue is compared with PhoneApplication.LEVEL_1 to
            // LEVEL_4; an exception leaves the icon chosen from batteryLevel.
            if (app.getDeviceType()!=0) {
                try {
                    int level = app.getLevelFromValue(bleTools.voltage);
                    if (level <= 0) {
                        batteryIcon.setImageResource(R.mipmap.ele_0);
                    } else if (level <= PhoneApplication.LEVEL_1) {
                        batteryIcon.setImageResource(R.mipmap.ele_1);
                    } else if (level <= PhoneApplication.LEVEL_2) {
                        batteryIcon.setImageResource(R.mipmap.ele_2);
                    } else if (level <= PhoneApplication.LEVEL_3) {
                        batteryIcon.setImageResource(R.mipmap.ele_3);
                    } else if (level <= PhoneApplication.LEVEL_4) {
                        batteryIcon.setImageResource(R.mipmap.ele_4);
                    } else {
                        batteryIcon.setImageResource(R.mipmap.ele_5);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Sub-users only get the local BLE refresh; the spinner is closed here because no server
        // call follows.
        if (app.session.userType == 1 ){ //子用户
            if(refreshLayout.isRefreshing()){
                refreshLayout.setRefreshing(false);
                Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // A pull refresh after the first query only ends the spinner; no network request is made.
        if (mode == 0 && queryState == 1) {
            if(refreshLayout.isRefreshing()){
                refreshLayout.setRefreshing(false);
                Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // At most one device search per fragment instance, skipped for BT-only and unsupported
        // devices; getLoginId() must parse as an int.
        if (!app.isBtDevice() && queryState==0 && !app.isUnsupportedDevice()) {  //查询账号设备
            httpClient.searchDevices(Integer.parseInt(app.getLoginId()), 0, new HttpResultListener.HttpSearchDeviceListener() {
                @Override
                public void fail(String error) {
                    if (refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(context, "刷新失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void success(List<BoundDevice> list) {
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
                    }
                    // An empty device list clears the stored BT MAC and the bound flag in the
                    // session.
                    if (list.size() == 0){
                        app.session.btMac = "";
                        app.session.deviceBound = false;
                        Intent intent = new Intent(context, BindingDeviceActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            });
        }
        // Marked as queried right away, before either callback has answered, so a second mode 0
        // call will not search again even if this search fails.
        queryState = 1;
        // Only type 1 devices report positions; everything below in this method is for them.
        if (app.getDeviceType() != 1) return;
        httpClient.queryLastPosition(new String[]{app.session.deviceNumber}, new HttpResultListener.HttpQueryCarLastPosition() {
            @Override
            public void fail(String error) {
                LogUtils.info(TAG,"queryCarLastPosition fail-------->" + error);
                if (refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(context, "刷新失败", Toast.LENGTH_SHORT).show();
                    queryState = 0;
                    refreshStatusView(0,getActivity(),null);
                }
                // removeMessages first keeps at most one retry pending, e.g. failures 1 and 2 each
                // queue MSG_QUERY_POSITION in 3000 ms and failure 3 queues none.
                failCount++;
                if (failCount<=2) {
                    handler.removeMessages(MSG_QUERY_POSITION);
                    handler.sendEmptyMessageDelayed(MSG_QUERY_POSITION, 3 * 1000);
                }
                // After a failure the cached lastPosition is still redrawn 100 ms later; if it is
                // null, updateCarInfo only shows the BLE voltage.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCarInfo(app.session.lastPosition,1);
                    }
                }, 100);
            }

            @Override
            public void success(List<CarPosition> list) {
                // Success cancels any pending retry; an empty list keeps the old cached position
                // and just redraws it.
                handler.removeMessages(MSG_QUERY_POSITION);
                failCount = 0;
                if(list.size() > 0){
                    app.session.lastPosition = list.get(0);
                    app.session.lastPositionTime = System.currentTimeMillis();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateCarInfo(app.session.lastPosition,1);
                            refreshStatusView(0,getActivity(),null);
                        }
                    },100);
                }else{
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateCarInfo(app.session.lastPosition,1);
                        }
                    },100);
                }

                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Login is redone when no fxft login id is stored, or the last login time is 0 or at least
        // 20 h old (20*60*60*1000 = 72,000,000 ms). Otherwise the stored flag "fxft_bind_" plus
        // the device number picks the next call: 0 binds the device, 1 syncs, any other value does
        // nothing.
        if(app.getDefaultCode() == 1){
            int loginid = app.getSpHelper().getInt("fxft_login_"+app.session.userName,0);
            if(loginid == 0){
                httpClient.fxftLogin(app.session.userName, app.session.token, 1, null);
            }else if (app.session.lastLoginTime==0 || System.currentTimeMillis() - app.session.lastLoginTime  >= 20*60*60*1000){
                httpClient.fxftLogin(app.session.userName, app.session.token, 1, null);
            }else{
                int isbind = app.getSpHelper().getInt("fxft_bind_"+app.session.deviceNumber,0);
                if(isbind == 0){
                    httpClient.syncBindDevice(loginid, app.session.deviceNumber, "", null);
                }else if(isbind == 1){
                    httpClient.fxftSync(loginid, 0, null);
                }
            }
        }
    }

    /**
     * Rebuilds the grid list from scratch in a fixed order: settings (1), seat lock (3, enabled
     * only when featureFlags bit 0 is set), trip (7, type 1 only), guide (4), upgrade (10, unless
     * session deviceType is 20) and more (12). It also sets silentButton, so bindViews must have
     * run first. Example: a type 1 device with deviceType 20 and bit 0 clear gets five items with
     * the seat lock disabled.
     */
    private void setupGridItems(){
        gridItems = new ArrayList<>();

        gridItems.add(new GradViewInfo("车辆设置" , 1, R.mipmap.icon_car, R.mipmap.grid_item_carset_icon,null,-1,1));
        if ((featureFlags & 1) == 1) {
            gridItems.add(new GradViewInfo("鞍座锁", 3, R.mipmap.grid_item_jiesuo_icon_p,R.mipmap.grid_item_jiesuo_icon_p,null,-1,1));
        }else{
            gridItems.add(new GradViewInfo("鞍座锁",3, R.mipmap.grid_item_jiesuo_icon_p, R.mipmap.grid_item_jiesuo_icon_p,null,-1,0));
        }
        app.getDeviceType();
        // silentMode 0 is shown as the selected state of the silent-arming button, matching the
        // grid highlight rule in refreshGridItems.
        if (app.getVersionChar(9)>0) {
            if (bleTools.silentMode==0){
                silentButton.setMySelected(true, "静音设防");
            }else {
                silentButton.setMySelected(false, "静音设防");
            }
        }
        if (app.getDeviceType() == 1) {
             gridItems.add(new GradViewInfo("我的行程" , 7, R.mipmap.grid_item_xingcheng_icon, R.mipmap.grid_item_xingcheng_icon,null,-1,1));
        }
        gridItems.add(new GradViewInfo("使用指南" , 4, R.mipmap.grid_item_shiyong_icon, R.mipmap.grid_item_shiyong_icon,null,-1,1));
        if (app.session.deviceType != 20) {
            gridItems.add(new GradViewInfo("智能升级", 10, R.mipmap.grid_item_shiyong_icon, R.mipmap.grid_item_shiyong_icon,null,-1,1));
        }
        app.getDeviceType();
        gridItems.add(new GradViewInfo("更多功能" ,12, R.mipmap.grid_item_shiyong_icon, R.mipmap.grid_item_shiyong_icon, null,-1,1));

        // A new adapter replaces any earlier one; itemClickListener resolves taps against
        // gridItems, the same list.
        gridAdapter = new CarGridAdapter(context,gridItems);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(itemClickListener);

        refreshInfoVisibility();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the UI settings and resets zoom to level 18, the same level showCarMarker uses.
     */
    private void refreshMap(){
        if (mapView == null) return;
        configureMapUi();
        mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(18));
    }
    /**
     * Only controls and gestures are changed; nothing happens when the map view is absent, as on
     * devices other than type 1.
     */
    private void configureMapUi(){
        if (mapView == null) return;
        mapView.getMap().getUiSettings().setZoomControlsEnabled(false);  //隐藏默认放大缩小控件
        mapView.getMap().getUiSettings().setCompassEnabled(false);  //隐藏默认指南针
        mapView.getMap().getUiSettings().setScaleControlsEnabled(false);  //隐藏比例尺
        // 锁定地图控制的多点触控手势-旋转、倾斜：
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(false);
        mapView.getMap().getUiSettings().setTiltGesturesEnabled(false);
        mapView.getMap().getUiSettings().setLogoBottomMargin(-50);
    }
    /**
     * Looks up all views from rootView and wires their listeners; needs rootView inflated and app
     * set. The map view exists only for type 1; for other types a map view kept from earlier is
     * destroyed and cleared, so later map calls become no-ops.
     */
    private void bindViews(){

        if (app.getDeviceType() == 1) {
            mapView = rootView.findViewById(R.id.carstate_mapview);
        }else if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        carModelText = rootView.findViewById(R.id.car_xinghao);
        // The model popup is created once with the text's width and a height of 400, and its
        // listener is re-set on each tap; a selection just re-reads app.session.carTypeName.
        carModelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (carInfoPopup==null){
                    carInfoPopup= new CarXHInfoWindow(getActivity(),carModelText.getWidth(),400);
                }
                carInfoPopup.setClickListener(new CarXHInfoWindow.PopWindowClikeLisenner() {
                    @Override
                    public void onWindowClike(int position) {
                        refreshCarModel();
                    }
                });
                carInfoPopup.showAsDropDown(carModelText,0, 5);
            }
        });

        carMsgLayout = rootView.findViewById(R.id.lin_car_msg);
        carMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        gridView = rootView.findViewById(R.id.car_gridview);
        carNameText = rootView.findViewById(R.id.car_name);
        carNameLogo = rootView.findViewById(R.id.car_name_logo);
        // Name source: sub-users always see the default name; main users see the session nickname,
        // falling back to the value stored in the database for this login and device, and then to
        // the default.
        if (app.session.userType == 1) { //子用户
            carNameText.setText("我的爱车");
        }else{
            if (TextUtils.isEmpty(app.session.deviceNick)){
                app.session.deviceNick = (String) dbHelper.queryValue("user_message", "login_id", app.session.loginId, "device_nike", app.session.deviceNumber);
            }
            if (TextUtils.isEmpty(app.session.deviceNick)){
                carNameText.setText("我的爱车");
            }else{
                carNameText.setText(app.session.deviceNick);
            }
        }

        findButton = rootView.findViewById(R.id.carImg_find);

        powerButton = rootView.findViewById(R.id.carImg_power_on_off);

        lockButton = rootView.findViewById(R.id.carImg_lockSwitch);

        barrelLockButton = rootView.findViewById(R.id.carImg_power_zuotong);

        silentButton = rootView.findViewById(R.id.carImg_jingyinshefang);

        slideHelper = rootView.findViewById(R.id.car_slidecarviewdraghelper);
        slideHelper.setSlideCarViewDragHelperListenner(slideListener);
        carImage = rootView.findViewById(R.id.ic_car);
        // Uses the first pending shop's image; loading shows loading_b and a failure shows ic_car.
        if (app.pendingShops.size()>0) {
            Glide.with(context).
                    load(app.pendingShops.get(0).imageUrl)
                    .placeholder(R.mipmap.loading_b).error(R.mipmap.ic_car)
                    .into(carImage);
        }
        bleStatusText = rootView.findViewById(R.id.ble_connect);
        gpsStatusText = rootView.findViewById(R.id.gps_connect);
        netStatusText = rootView.findViewById(R.id.net4g_connect);
        // Tapping the BLE status reconnects only when disconnected and a MAC is known.
        bleStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bleTools.isConnected() && !TextUtils.isEmpty(app.session.btMac)) {
                    bleTools.connect(app.session.btMac);
                }
            }
        });
        batteryText = rootView.findViewById(R.id.battery);
        batteryLayout = rootView.findViewById(R.id.lin_battery);
        batteryIcon = rootView.findViewById(R.id.battery_img);
        mileageText = rootView.findViewById(R.id.mileage);
        motionText = rootView.findViewById(R.id.car_motion);
        positionTimeText = rootView.findViewById(R.id.positioning_time);
        addressText = rootView.findViewById(R.id.tv_address);

        if (app.isHidDevice()){
            batteryText.setVisibility(View.GONE);
            batteryLayout.setVisibility(View.GONE);
        }
        // The navigation entry is visible only for type 1; updateNavigationVisibility repeats this
        // later together with the GPS and network indicators.
        if (app.getDeviceType() != 1) {
            rootView.findViewById(R.id.cat1_go_to_navi).setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.cat1_go_to_navi).setVisibility(View.VISIBLE);
        }
        // The three address views share one behaviour: a main user with a trimmed address longer
        // than 3 characters and a known lastLocation opens ShowMarkActivity in mode 1, with
        // address and point packed as a Tip under "tip" inside the "bund" bundle. The trailing
        // space stored with a geocoded address is removed by trim before the length test.
        rootView.findViewById(R.id.tv_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.session.userType==1){
                    Toast.makeText(context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                String adress = addressText.getText().toString().trim();
                if (adress.length() > 3 && lastLocation != null) {
                    Tip selectTip = new Tip();
                    selectTip.setAddress(adress);
                    selectTip.setPostion(lastLocation);
                    Bundle bund = new Bundle();
                    bund.putParcelable("tip", selectTip);
                    Intent showMark = new Intent(context, ShowMarkActivity.class);
                    showMark.putExtra("mode", 1);
                    showMark.putExtra("bund", bund);
                    context.startActivity(showMark);
                }
            }
        });
        rootView.findViewById(R.id.adress_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.session.userType==1){
                    Toast.makeText(context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                String adress = addressText.getText().toString().trim();
                if (adress.length() > 3 && lastLocation != null) {
                    Tip selectTip = new Tip();
                    selectTip.setAddress(adress);
                    selectTip.setPostion(lastLocation);
                    Bundle bund = new Bundle();
                    bund.putParcelable("tip", selectTip);
                    Intent showMark = new Intent(context, ShowMarkActivity.class);
                    showMark.putExtra("mode", 1);
                    showMark.putExtra("bund", bund);
                    context.startActivity(showMark);
                }
            }
        });
        rootView.findViewById(R.id.cat1_go_to_tv_address_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.session.userType==1){
                    Toast.makeText(context, "子用户不支持", Toast.LENGTH_SHORT).show();
                    return;
                }
                String adress = addressText.getText().toString().trim();
                if (adress.length() > 3 && lastLocation != null) {
                    Tip selectTip = new Tip();
                    selectTip.setAddress(adress);
                    selectTip.setPostion(lastLocation);
                    Bundle bund = new Bundle();
                    bund.putParcelable("tip", selectTip);
                    Intent showMark = new Intent(context, ShowMarkActivity.class);
                    showMark.putExtra("mode", 1);
                    showMark.putExtra("bund", bund);
                    context.startActivity(showMark);
                }
            }
        });

        refreshLayout = rootView.findViewById(R.id.swipe_refreshlayout);
        //设置下拉进度条颜色
        refreshLayout.setColorSchemeColors(Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE);
        //监听下拉刷新事件
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Type 1 uses mode 1 so every pull re-queries the position; other devices use mode
                // 0, which makes network calls only until the first query has run.
                if (app.getDeviceType() != 1) {
                    refreshCarStatus(0);
                }else{
                    refreshCarStatus(1);
                }
            }
        });

        // All controls start idle (mode 0) and the slider unknown (-1) until a real state arrives
        // through updateCarState.
        lockButton.setMode(0);
        findButton.setMode(0);
        powerButton.setMode(0);
        slideHelper.setCarState(-1);
        silentButton.setMode(0);

        powerButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        findButton.setOnClickListener(this);
        barrelLockButton.setOnClickListener(this);
        silentButton.setOnClickListener(this);

        // A failed construction is swallowed and leaves geocodeSearch null; updateCarInfo tries to
        // create it again before each query.
        try {
            geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(this);
        }catch (Exception e){
        }
        refreshMap();
        refreshCarModel();
    }


    /**
     * HID pairing prompt. Mode 0 only acts on a dialog that already exists while BLE is busy; mode
     * 1 builds and shows one. An open dialog is advanced instead of reopened: when countM is 1,
     * step 1 moves to step 3, and any other step resets to 0 and closes.
     */
    private void showHidBindDialog(int mode){
        if (mode==0 &&( hidBindDialog == null || !app.getBleTools().busy)){
            return;
        }
        if (hidBindDialog != null && hidBindDialog.isShowing()){
            if (app.countM == 1){
                if (hidBindDialog.getStep()==1) {
                    hidBindDialog.setStep(3);
                }else{
                    hidBindDialog.setStep(0);
                    if (hidBindDialog.isShowing()){
                        hidBindDialog.dismiss();
                    }
                }
            }
            return;
        }
        app.getBleName();
        // Dialog type and bind mode are set only on creation; the dismiss listener below nulls the
        // field, so the next call builds a new dialog.
        if (hidBindDialog == null) {
            hidBindDialog = new CustomBindDialog(getActivity());
            hidBindDialog.setDialogType(1);
            hidBindDialog.setBindMode(1);
        }
        hidBindDialog.setTitle("感应配对");
        hidBindDialog.setCanceledOnTouchOutside(false);
        hidBindDialog.setStep(0);
        hidBindDialog.setMessage("使用感应功能,请配对感应蓝牙");
        hidBindDialog.setConfirmText("下一步");
        hidBindDialog.setCancelText("取消");
        hidBindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // bindingActive stays true after a dismiss, which keeps showBleBindDialog from
                // opening its prompt until something clears the flag, as onCreateView does after a
                // successful bind.
                app.bindingActive = true;
                hidBindDialog = null;
            }
        });
        // Failures of show() are only logged.
        try {
            if (!hidBindDialog.isShowing()){
                hidBindDialog.show();
            }
        } catch (Exception e) {
            LogUtils.info("mDialogHIDBT","---bt showBtHIDdialog erorr---"+e.getMessage());
        }
    }

    /**
     * The context is cast to BaseActivity, so the fragment can only be attached to such an
     * activity; bleTools and the database and coordinate helpers are fetched once here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        app = (PhoneApplication) ((BaseActivity) context).getApplication();
        bleTools = app.getBleTools();
        dbHelper = AppDatabase.getInstance(context);
        coordConverter = AppStateManager.getInstance(context);
    }

    // 显示蓝牙绑定对话框（感应配对）
    private void showBleBindDialog(int mode) {
        // Sub-users get no bind prompt unless config bit (9, 2) is nonzero.
        if (app.session.userType == 1 && app.getConfigBit(9,2)==0){ //子用户不绑定
            return;
        }
        // HID devices, or HID RSSI mode with those config bits, use the HID pairing path. It opens
        // once a connection has been retried, only with cardBtConnect 1 and only when no binding
        // is active; otherwise it advances the open dialog or checks the SIM.
        if ((APPConfigInfo.mBT_RSSI_MODE == APPConfigInfo.BT_RSSI_MODE.HID_RSSI && app.getConfigBit(11, 5)==1 && app.getConfigBit(9, 2)==0) || app.isHidDevice()) {  //hid个人用户不绑定
            if (bleTools.connectRetry>=1 && app.cardBtConnect==1 && hidBindDialog ==null && !app.bindingActive) { //蓝牙连接上后再弹出
                showHidBindDialog(1);
                return;
            }
            if (hidBindDialog!=null && hidBindDialog.isShowing()){
                showHidBindDialog(0);
            }else {
                checkSimRenewal();
            }
            return;
        }
        // In mode 0, with no dialog yet, no bind success and bindState 1, the prompt is skipped
        // when countJ is 0 and config bit (10, 0) is 1.
        if (mode == 0 && bleBindDialog == null && !BindingDeviceActivity.bindSucceeded &&  bleTools.bindState==1){
            if(app.countJ == 0 && app.getConfigBit(10, 0)==1) return;
        }

        // With cardBtConnect 0 an existing dialog is only advanced or closed, never reopened.
        if (bleBindDialog != null && app.cardBtConnect == 0) {
            // At step 1, if the device was not seen connected and a bind succeeded, the connection
            // is re-checked through checkBluetoothBinding(1); otherwise the dialog moves to step
            // 3. At other steps without a successful bind it resets to 0 and closes.
            if (bleBindDialog.getStep() == 1) {
                if (!deviceConnected && BindingDeviceActivity.bindSucceeded) {
                    checkBluetoothBinding(1);
                } else {
                    bleBindDialog.setStep(3);
                }
            } else {
                if (!BindingDeviceActivity.bindSucceeded) {
                    bleBindDialog.setStep(0);
                    if (bleBindDialog.isShowing()) {
                        bleBindDialog.dismiss();
                    }
                }
            }
            return;
        }
        // Opening is guarded by bindingActive, set true before showing, so repeated events open at
        // most one prompt until the flag is cleared.
        if (app.cardBtConnect != 0) {
            if (!app.bindingActive) {
                app.bindingActive = true;
                String deviceName = app.getDeviceName();
                if (bleBindDialog == null) {
                    bleBindDialog = new CustomBindDialog(getActivity());
                }
                bleBindDialog.setTitle("提示");
                // Two variants. Step 5, closable by an outside touch, reports the car's Bluetooth
                // as not connected and offers manual connect or restart; it is used when the
                // stored flag says the device was found once and bindState is 0, countJ is 1, or a
                // standard model has config bit (10, 0) clear. Otherwise step 0 offers sensing
                // setup and ignores outside touches.
                if (app.getSpHelper().getInt("sp_location_carbt_bind", 0) == 1 && (bleTools.bindState == 0 || app.countJ==1 ||(app.isStandardModel() && app.getConfigBit(10, 0)==0))) {
                    bleBindDialog.setCanceledOnTouchOutside(true);
                    bleBindDialog.setStep(5);
                    bleBindDialog.setMessage("车辆蓝牙"+deviceName+"未连接,请断开空开电源三十秒上电或者重启设备连接");
                    bleBindDialog.setConfirmText("手动连接");
                    bleBindDialog.setCancelText("重启设备");
                } else {
                    bleBindDialog.setCanceledOnTouchOutside(false);
                    bleBindDialog.setStep(0);
                    bleBindDialog.setMessage("感应未设置,无感控车和一键启动需要连接车辆蓝牙:" + deviceName + ",是否进行设置？");
                    bleBindDialog.setConfirmText("下一步");
                    bleBindDialog.setCancelText("取消");
                }
                try {
                    if (!bleBindDialog.isShowing()) {
                        bleBindDialog.show();
                    }
                } catch (Exception e) {
                    LogUtils.info("dialog", "---bt showBtHinidialog erorr---" + e.getMessage());
                }
            }
        }
    }
    /**
     * 显示重命名对话框
     * 复用infoDialog实例进行设置
     */
    private void showRenameDialog(){
        // infoDialog is shared with the renewal reminder, so the rename listener is set each time.
        if (infoDialog == null){
            // Built lazily; title, texts and input mode are set on every call because the renewal
            // reminder reconfigures the same instance.
            infoDialog = new CustomDialog(getActivity());
        }
            // 添加对话框操作监听器
            infoDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                    infoDialog.dismiss();
                }
                @Override
                public void onConfirmClick() {
                    // 从输入框获取新的车辆名称
                    String content = infoDialog.getInputText();
                    // An empty name is rejected with a toast, but the dialog still closes below; a
                    // valid name updates the label, the session and the stored user record.
                    if (TextUtils.isEmpty(content)){
                        ToastUtils.instance.show(context, "名称不能为空", Gravity.CENTER);
                    }else {
                        // 更新界面显示的车辆名称
                        carNameText.setText(content);
                        ToastUtils.instance.show(context, "设置成功", Gravity.CENTER);
                        // 更新全局配置中的车辆名称
                        app.session.deviceNick = content;
                        // 更新数据库中的车辆名称（持久化保存）
                        AppDatabase.getInstance(context).saveUserMessage(app.session.userName, app.session.loginId+"", null, null, null, null, false, 0, app.session.deviceNumber, 10000, null, null, content, null, null, null);
                    }
                    infoDialog.dismiss();
                }
                @Override
                public void onTextTitleClick() {
                }
            });
        infoDialog.setTitleStyle(Color.TRANSPARENT,1);
        infoDialog.setTitle("修改名称");
        infoDialog.setMessage("设置自己的爱车名称");
        infoDialog.setConfirmText("确定");
        infoDialog.setCancelText("取消");
        infoDialog.setDialogType(1);
        infoDialog.setInputEnabled(true, "爱车名称");
        try {
            if (!infoDialog.isShowing()){
                infoDialog.show();
            }
        } catch (Exception e) {
            LogUtils.info("costom_dialog", "---bt dialog erorr---"+e.getMessage());
        }
    }
    /**
     * 检查SIM卡续费状态
     * 查询SIM卡信息，判断是否需要续费并弹出提示对话框
     */
    private void checkSimRenewal(){
        // Overlapping calls return early while a query is in flight.
        if (isSimCheckRunning) return;
        isSimCheckRunning = true;
        SimInfoHelper.getInstance(context).querySimInfo(new HttpResultListener.HttpSimInfoListener() {
            @Override
            public void success_Siminfo(HashMap<String, Object> siminfo) {
                // The year and month compared below come from the "invDate" value (held in
                // opDates); "aDate" is only checked to be non-empty and to contain a hyphen.
                // "opState" is stored as expireState before those checks.
                String opDate = (String) siminfo.get("aDate");
                String invdate = (String)siminfo.get("invDate");
                app.session.expireState = (Integer)siminfo.get("opState");
                if (TextUtils.isEmpty(opDate) || TextUtils.isEmpty(invdate)) return;
                try {
                    String invDates[] = opDate.split("-");
                    String opDates[] = invdate.split("-");
                    // Both values need at least year and month parts separated by "-"; otherwise
                    // nothing is shown.
                    if (invDates.length<2 || opDates.length<2) return;
                    int invDatesYears = Integer.valueOf(opDates[0]);
                    int invDatesMonths= Integer.valueOf(opDates[1]);
                    String currentDates[] = DateUtils.formatDate(System.currentTimeMillis()).split("-");
                    int currentYears = Integer.valueOf(currentDates[0]);
                    int currentMonths = Integer.valueOf(currentDates[1]);
                    LogUtils.debug("devlog","---get IsChongzhiDate-------"+invDatesYears+","+invDatesMonths+"   "+currentYears+","+currentMonths);
                    // Months are counted as year*12+month. Example: expiry year Y month 3 against
                    // current year Y month 2 gives 1, so the reminder opens; an expiry 5 months
                    // ahead gives 5 and nothing happens; a month already passed gives a negative
                    // number and also opens it.
                    if ((invDatesYears * 12 + invDatesMonths) - (currentYears * 12 + currentMonths) <= 1){
                        // -2 marks the renewal as due in the session.
                        app.session.expireState = -2;
                        // The dialog is built on the UI thread whatever thread the callback runs
                        // on; getActivity() must still be non-null at this point.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (infoDialog==null) {
                                    infoDialog = new CustomDialog(getActivity());
                                }
                                    // 添加对话框操作监听器
                                    infoDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                                        @Override
                                        public void onCancelClick() {
                                            infoDialog.dismiss();
                                        }

                                        @Override
                                        public void onConfirmClick() {
                                            infoDialog.dismiss();
                                            Intent intent = new Intent(context, XufeiActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onTextTitleClick() {
                                        }
                                    });
                                infoDialog.setTitleStyle(getResources().getColor(R.color.colorred),0);
                                infoDialog.setTitle("续费提醒");
                                infoDialog.setMessage("您的网络通信即将过期,请及时续费;\n过期后 设备定位、行程轨迹、远程控制将无法使用");
                                infoDialog.setConfirmText("去续费");
                                infoDialog.setCancelText("取消");
                                try {
                                    if (!infoDialog.isShowing()){
                                        infoDialog.show();
                                        // The flag is already true from the start of the query;
                                        // setting it again keeps later calls from reopening the
                                        // reminder.
                                        isSimCheckRunning = true;
                                    }
                                } catch (Exception e) {
                                    LogUtils.info("showCostomDialog_xufei", "---bt dialog erorr---"+e.getMessage());
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    LogUtils.info("devlog","---get IsChongzhiDate---erorr-----"+e.getMessage());
                }
            }

            @Override
            public void success_url(String url) {
            }

            @Override
            public void success(ArrayList<HashMap<String, Object>> list) {

            }

            @Override
            public void fail(String error) {
                // Only a failed query allows another check from this instance.
                isSimCheckRunning = false;
            }
        });
    }

    /**
     * Handles the five control buttons. Power, lock and find give simulated results for the test
     * account; otherwise devices other than type 1 need BLE, and type 1 without BLE falls back to
     * the server dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.carImg_power_on_off:
                if (PhoneApplication.testAccount){ //测试账号
                    if (powerButton.getMySelected()){ //已启动
                        updateCarState(2);
                        ToastUtils.instance.show(context, "熄火成功", Gravity.CENTER);
                    }else{
                        updateCarState(1);
                        ToastUtils.instance.show(context, "启动成功", Gravity.CENTER);
                    }
                    return;
                }
                if (app.getDeviceType() != 1) {
                    if (!bleTools.isConnected()) {
                        ToastUtils.instance.show(context, "蓝牙未连接", Gravity.CENTER);
                        return;
                    }
                }
                // A selected power button means the engine is shown as running, so a tap requests
                // engine off.
                if (powerButton.getMySelected()) {
                    requestEngineOff();
                } else {
                    requestEngineStart();
                }
                break;
            case R.id.carImg_lockSwitch:
                if (PhoneApplication.testAccount){
                    if (lockButton.getMySelected()){ //已设防
                        updateCarState(3);
                        ToastUtils.instance.show(context, "已解防", Gravity.CENTER);
                    }else{
                        updateCarState(2);
                        ToastUtils.instance.show(context, "已设防", Gravity.CENTER);
                    }
                    return;
                }
                if (app.getDeviceType() != 1) {
                    if (!bleTools.isConnected()) {
                        ToastUtils.instance.show(context, "蓝牙未连接", Gravity.CENTER);
                        return;
                    }
                }
                // A selected lock button means armed, so a tap disarms; arming is refused while
                // carState is 1 or 4, the running states.
                if (lockButton.getMySelected()) {
                    requestDisarm();
                } else {
                    int carState = app.session.carState;
                    if (carState == 1 || carState == 4) {
                        ToastUtils.instance.show(context, "请先熄火", Gravity.CENTER);
                    } else {
                        requestArm();
                    }
                }
                break;
            case R.id.carImg_find:
                if (PhoneApplication.testAccount){
                    ToastUtils.instance.show(context, "寻车鸣笛", Gravity.CENTER);
                    return;
                }
                if (!bleTools.isConnected() && app.getDeviceType() != 1) {
                    Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Car finding is enabled only by cardCarFindType 1 from the JSON config; over BLE
                // it sends command 1 with app.stateG as argument, otherwise it opens server dialog
                // code 6.
                if (app.cardCarFindType == 1){
                    if (bleTools.isConnected()){
                        bleTools.sendCommand(1, app.stateG);
                    } else {
                        showRemoteCommandDialog(6);
                    }
                }else {
                    ToastUtils.instance.show(context, "暂不支持", Gravity.CENTER);
                }
                break;
            case R.id.carImg_power_zuotong:
                if (!bleTools.isConnected() && app.getDeviceType() != 1) {
                    Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same rules as grid case 3: BLE sends simple command 9, type 1 without BLE asks
                // the server with code 5.
                if ((featureFlags & 1) == 1) {
                    if (bleTools.isConnected()) {
                        bleTools.sendSimpleCommand(9);
                        Toast.makeText(app, "开座桶锁", Toast.LENGTH_SHORT).show();
                    } else {
                        showRemoteCommandDialog(5);
                    }
                } else {
                    Toast.makeText(app, "暂不支持", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.carImg_jingyinshefang:
                if (!bleTools.isConnected()) {
                    Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }else if (app.session.userType==1){
                    Toast.makeText(context, "子用户不支持设置", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same toggle as grid case 2, but it updates the button instead of a tile and has
                // no version check.
                if (bleTools.silentMode == 0) {
                    app.getSpHelper().putInt("sp_jingyingshefang_switch", bleTools.silentMode);
                    bleTools.sendSimpleCommand(12);
                    bleTools.silentMode = 1;// 1：关闭静音设防,0：静音设防
                    silentButton.setMySelected(false, "静音设防");
                } else {
                    app.getSpHelper().putInt("sp_jingyingshefang_switch", bleTools.silentMode);
                    bleTools.sendSimpleCommand(13);
                    bleTools.silentMode = 0;
                    silentButton.setMySelected(true, "静音设防");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ImmersionBar.with(this).init();
        // Settings JSON is stored under "sp_json_type"; the literal "default" means none. A parse
        // failure is logged and keeps the earlier values; barrelLock is taken from the JSON only
        // while it is still 0.
        String json = app.getSpHelper().getString("sp_json_type","default");
        if (!json.equals("default")){
            try {
                jsonConfig = new JSONObject(json);
                app.cardJsonVersion =  jsonConfig.optInt("card_jsonversion",0);
                if (app.barrelLock == 0) {
                    app.barrelLock = jsonConfig.optInt("card_carBarrellock", 0);
                }
                app.cardCarFindType =  jsonConfig.optInt("card_carFindType",0);

                LogUtils.debug("CarSet_fragment", "-----mjsonUpdate---- " + jsonConfig.toString());
            }catch (Exception e){
                LogUtils.info("CarSet", "-----mjsonUpdate----"+e.getMessage());
            }

        }
        app.initialized = false;
        // The per-device fallback for barrelLock is read only for device codes of at least 10
        // characters.
        if (app.barrelLock == 0 && !TextUtils.isEmpty(app.session.deviceNumber) && app.session.deviceNumber.length()>=10){
            app.barrelLock = app.getSpHelper().getInt(app.session.deviceNumber,0);
        }
        // When Bluetooth is off or checkPermissions returns true: after a successful bind,
        // bindingActive is cleared so the bind prompt may open again, and the system connection is
        // checked in mode 0.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || app.checkPermissions(getActivity())){
            if (BindingDeviceActivity.bindSucceeded) {
                app.bindingActive  =  false;
                checkBluetoothBinding(0);
            }else if ((bleTools.connectRetry>=1 || !bleTools.isConnected()) && app.getDeviceType() == 1){
                CarPosition lastPosition = app.session.lastPosition;
            }
        }

        // The view tree is inflated once and kept in rootView; later calls reuse it and run
        // bindViews and setupGridItems on it again.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.car_state_fragment,container,false);
        }
        // Socket 0 of the link service is closed when BLE is down, the device is unbound or more
        // than 5 links are counted, and only if that socket's linkState is 1.
        if (!bleTools.isConnected() || !app.session.deviceBound || LinkService.linkCount>5) {  //未连接蓝牙或未绑定时断开4g连接
            if (LinkService.ipInfoMap != null && LinkService.ipInfoMap.containsKey(0) && LinkService.ipInfoMap.get(0)!=null && LinkService.ipInfoMap.get(0).linkState ==1) {
                LinkService.socketClient.closeSocket(0);
            }
        }

        // Those firmware prefixes, or barrelLock 1 with a cardJsonVersion no higher than the version
        // code, enable the seat-barrel lock (bit 0). featureFlags starts at 6, which has bit 0
        // clear.
        if (app.getVersionString().startsWith("B2-001") || app.getVersionString().startsWith("B2-002") || app.getVersionString().startsWith("B2-003")
                || app.getVersionString().startsWith("B2-004")|| app.getVersionString().startsWith("B2-005") || (app.barrelLock==1 && app.cardJsonVersion<=app.getVersionCode())){
            featureFlags = featureFlags | 0x01;
        }

        // Order matters: bindViews creates silentButton and gridView, which setupGridItems uses.
        httpClient = HttpClient.getInstance(context);
        bindViews();
        setupGridItems();

        // Without a BLE link the UI starts unknown. With no stored MAC the BLE name is derived
        // from the device number from index 8 on, e.g. a 12-character number gives its last 4
        // characters plus "-ble", and a scan starts with bindFlag 1; with a MAC a direct connect
        // is tried unless the HID dialog is showing or BLE is busy.
        if(!bleTools.isConnected()) {
            updateCarState(-1);
            if (TextUtils.isEmpty(app.session.btMac)) {
                if (!TextUtils.isEmpty(app.session.deviceNumber)) {
                    String deviceName = app.session.deviceNumber.substring(8) + "-ble";
                    bleTools.setBleName(deviceName);
                }
                app.session.bindFlag = 1;
                bleTools.startScan(true, null);
            }else {
                app.session.bindFlag = 0;
                app.session.bindToken = null;
                if ((hidBindDialog == null || !hidBindDialog.isShowing()) && !app.getBleTools().busy) {
                    bleTools.connect(app.session.btMac);
                }
            }
        }else {
            int carState = app.session.carState;
        }
        // The map needs its lifecycle calls forwarded: onCreate gets the saved state here, and
        // onResume, onPause and onDestroy follow in those callbacks.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImmersionBar.with(this);
        ImmersionBar.destroy(this);
        if(mapView != null){
            mapView.onDestroy();
        }
        // Drops delayed retries, status checks and posted Runnables so none of them reach this
        // fragment after it is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if(refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }
        refreshStatusView(0,getActivity(),null);
        // The listener is keyed by the activity class name and matches the registerListener call
        // in onResume.
        bleTools.unregisterListener(bleListener,getActivity().getLocalClassName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // All controls return to idle before the state is re-read, so no in-progress look from
        // before the pause stays visible.
        lockButton.setMode(0);
        silentButton.setMode(0);
        findButton.setMode(0);
        powerButton.setMode(0);
        barrelLockButton.setMode(0);
        slideHelper.setCarState(-1);
        refreshGridItems();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        bleTools.registerListener(bleListener,getActivity().getLocalClassName());
        // With no cached position a refresh runs (mode 1 for type 1). Otherwise a position at most
        // 3*60*1000 = 180,000 ms old is redrawn without a query, e.g. one 100 s old is redrawn and
        // one 200 s old triggers refreshCarStatus(1).
        if (app.session.lastPosition == null) {
            if (app.getDeviceType() == 1){
                refreshCarStatus(1);
            }else{
                refreshCarStatus(0);
            }
        }else{
            long time  = System.currentTimeMillis();
            if (time - app.session.lastPositionTime <= 3*60*1000) { //超过3分钟再刷新
                updateCarInfo(app.session.lastPosition,0);
            }else {
                refreshCarStatus(1);
            }
        }
        if (bleTools.bleMode == 1){
            if (bleTools.ignitionState == 1) {
                app.session.carState = 1;
            } else {
                if (bleTools.lockState == 1) {
                    app.session.carState = 2;
                } else if (bleTools.lockState == 0){
                    app.session.carState = 3;
                }
            }
        }
        // Ignition and lock are re-derived here because BLE state may have changed while the
        // fragment was paused.
        // New devices always show the unknown state (-1).
        if (app.isNewDevice()){
            updateCarState(-1);
        }else {
            updateCarState(app.session.carState);
        }
        // A status check runs 2 s after resume; removeMessages keeps only one pending.
        handler.removeMessages(MSG_CHECK_STATUS);
        handler.sendEmptyMessageDelayed(MSG_CHECK_STATUS, 2000);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * BLE callbacks. onBleState is forwarded as a handler message so the UI work runs on the main
     * looper; onBleCommonMsg with 3 opens the already-bound warning after 50 ms; the other
     * callbacks have empty bodies.
     */
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleState(int btType, int error) {
            handler.sendMessage(handler.obtainMessage(MSG_BLE_STATE, btType, error));
        }

        @Override
        public void getdate(byte[] gData, int command) {
        }

        @Override
        public void onBleMsg(int connectionState, String msg) {
        }
        @Override
        public void onBleHealderMsg() {
        }

        @Override
        public void onBleCommonMsg(int msg) {
            if (msg == 3) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUnboundWarning();
                    }
                }, 50);
            }
        }
    };


    /**
     * The warning dialog is built once and reused; both buttons just close it and the cancel
     * button is hidden.
     */
    private void showUnboundWarning(){
        if (warningDialog == null){
            warningDialog = new CustomDialog(getActivity());
            // 添加对话框操作监听器
            warningDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                    warningDialog.dismiss();
                }
                @Override
                public void onConfirmClick() {
                    warningDialog.dismiss();
                }
                @Override
                public void onTextTitleClick() {
                }
            });
        }
        warningDialog.setTitleStyle(Color.TRANSPARENT,1);
        warningDialog.setTitle("警告");
        warningDialog.setMessage("车辆已被他人绑定，请解除当前绑定后重新绑定");
        warningDialog.setConfirmText("确定");
        warningDialog.setCancelText("取消");
        warningDialog.setCancelVisible(false);
        warningDialog.setDialogType(1);
        try {
            if (!warningDialog.isShowing()){
                warningDialog.show();
            }
        } catch (Exception e) {
            LogUtils.info("costom_dialog", "---bt dialog erorr---"+e.getMessage());
        }
    }

    /**
     * Clears every overlay on the map, adds one flat, non-draggable car marker, then centres on it
     * at zoom 18. The coordinates passed in must already be converted; errors are logged.
     */
    private void showCarMarker(Double latitude, Double longitude){
        if (mapView == null) return;
        try {
            mapView.getMap().clear();
            LatLng markerPot = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(markerPot);
            markerOptions.draggable(false);// 设置Marker不可拖动
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.mark_car)));
            markerOptions.setFlat(true);
            mapView.getMap().addMarker(markerOptions);
            LatLng ll = new LatLng(latitude, longitude);
            mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(ll));
            mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(18));
        }catch (Exception e){
            LogUtils.info(TAG,"----showMark-erorr--"+e.getMessage());
        }
    }

    /**
     * Code of the server action awaiting confirmation: 1 start, 2 engine off, 3 disarm, 4 arm, 5
     * seat lock, 6 find; 0 means none.
     */
    private int pendingCommand = 0;
    private CustomDialog commandDialog = null;

    /**
     * Server-control confirmation. The dialog is built once, but its message and action listener
     * are replaced on every call, so confirm always acts on the latest pendingCommand. Codes
     * outside 1 to 6 keep the previous message.
     */
    private void showRemoteCommandDialog(int cmdFlag){
        pendingCommand = cmdFlag;

        if (commandDialog == null) {
            commandDialog = new CustomDialog(getActivity());
            commandDialog.setTitle("提示");
            commandDialog.setCanceledOnTouchOutside(false);
            commandDialog.setLayoutType(1);
            commandDialog.setConfirmText("确定");
            commandDialog.setCancelText("取消");
            commandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            // A back press resets the power and lock controls and the slider; pendingCommand keeps
            // its value.
            commandDialog.setOnBackPressedListener(new CustomDialog.OnDialogonBackPressedListener() {
                @Override
                public void ononBackPressedListener() {
                    powerButton.setMode(0);
                    lockButton.setMode(0);
                    slideHelper.setCarState(-1);
                }
            });
        }
        switch (pendingCommand) {
            case 1:
                commandDialog.setMessage("是否远程点火");
                break;
            case 2:
                commandDialog.setMessage("是否远程熄火");
                break;
            case 3:
                commandDialog.setMessage("是否远程解防");
                break;
            case 4:
                commandDialog.setMessage("是否远程设防");
                break;
            case 5:
                commandDialog.setMessage("是否远程开座桶");
                break;
            case 6:
                commandDialog.setMessage("是否远程寻车鸣笛");
                break;
        }
        commandDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
                pendingCommand = 0;
                powerButton.setMode(0);
                lockButton.setMode(0);
                slideHelper.setCarState(-1);
                commandDialog.dismiss();
            }
            @Override
            public void onConfirmClick() {
                // Finding sends a 4-byte payload with only byte 2 set to 1, encoded by
                // ByteUtils.encode, through sendRemoteControl. Codes 1 to 5 go through
                // sendControlCommand with a command name and value: 1 IgnitionControl=1, 2
                // IgnitionControl=0, 3 control flag 0, 4 control flag 1, 5 control flag 1 under
                // the unlock task name.
                if (pendingCommand == 6) {
                    byte b[] = new byte[4];
                    b[2] = 0x01;
                    httpClient.sendRemoteControl(new String[]{app.session.deviceNumber}, 0, ByteUtils.encode(b), new HttpResultListener.HttpRemoteControlListener() {
                        @Override
                        public void success() {
                            Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void fail(String msg) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if(pendingCommand > 0){
                    String cmd = "IgnitionControl";
                    String taskName = "点火控制";
                    int value = 1;
                    switch (pendingCommand) {
                        case 1:
                            value = 1;
                            break;
                        case 2:
                            value = 0;
                            break;
                        case 3:
                            value = 0;
                            cmd = "控制标志";
                            taskName = "车辆控制";
                            break;
                        case 4:
                            value = 1;
                            cmd = "控制标志";
                            taskName = "车辆控制";
                            break;
                        case 5:
                            value = 1;
                            cmd = "控制标志";
                            taskName = "开锁";
                            break;
                    }
                    // The reply is matched to the code sent, which another dialog may have
                    // changed or cleared by then.
                    final int sentCommand = pendingCommand;
                    // commandTimeout (30000 ms) is passed as the wait time for the device's
                    // answer.
                    httpClient.sendControlCommand(app.session.deviceNumber, taskName, cmd, value, commandTimeout, new HttpResultListener.HttpRemoteControlListener() {
                        @Override
                        public void success() {
                            // Codes 1 to 4 write into lastPosition when one has been loaded.
                            switch (sentCommand) {
                                case 1:
                                    powerButton.setMode(0);
                                    if (app.session.lastPosition != null) {
                                        app.session.lastPosition.setOperated(true);
                                        app.session.lastPosition.setEngineOn(true);
                                    }
                                    updateCarState(1);

                                    break;
                                // After engine off an armed car (2) stays armed; every other
                                // state, running included, becomes disarmed (3).
                                case 2:
                                    powerButton.setMode(0);
                                    if (app.session.lastPosition != null) {
                                        app.session.lastPosition.setOperated(true);
                                        app.session.lastPosition.setEngineOn(false);
                                    }
                                    if (app.session.carState == 1){
                                        updateCarState(3);
                                    }else if(app.session.carState == 2){
                                        updateCarState(2);
                                    }else if(app.session.carState == 3){
                                        updateCarState(3);
                                    }else{
                                        updateCarState(3);
                                    }
                                    break;
                                // Disarm keeps a running car shown as running (1); any other state
                                // becomes 3.
                                case 3:
                                    lockButton.setMode(0);
                                    if (app.session.lastPosition != null) {
                                        app.session.lastPosition.setOperated(true);
                                        app.session.lastPosition.setLocked(false);
                                    }
                                    if (app.session.carState==1){
                                        updateCarState(1);
                                    }else {
                                        updateCarState(3);
                                    }
                                    break;
                                case 4:
                                    lockButton.setMode(0);
                                    if (app.session.lastPosition != null) {
                                        app.session.lastPosition.setOperated(true);
                                        app.session.lastPosition.setLocked(true);
                                    }
                                    updateCarState(2);
                                    break;
                            }
                            // On success the operation is logged and the position is re-queried
                            // 11,000 ms later, so the server's view of the new state gets drawn.
                            pendingCommand = 0;
                            dbHelper.insertLog(new OperationLog(app.session.userName,app.session.loginId,"操作成功",System.currentTimeMillis()), 0);
                            Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show();
                            handler.removeMessages(MSG_QUERY_POSITION);
                            handler.sendEmptyMessageDelayed(MSG_QUERY_POSITION, 11*1000);
                        }

                        @Override
                        public void fail(String msg) {
                            // A failure resets only the controls of the command group that was
                            // sent.
                            if (sentCommand == 1 || sentCommand == 2){
                                powerButton.setMode(0);
                                slideHelper.setCarState(-1);
                            }else if(sentCommand == 3 || sentCommand == 4) {
                                lockButton.setMode(0);
                            }
                            pendingCommand = 0;
                            dbHelper.insertLog(new OperationLog(app.session.userName,app.session.loginId,"操作失败，错误信息："+ msg,System.currentTimeMillis()), 0);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The dialog closes as soon as the request is sent; results arrive later through
                // the callbacks.
                commandDialog.dismiss();
            }
            @Override
            public void onTextTitleClick() {
                commandDialog.dismiss();
            }
        });

        try {
            if (!commandDialog.isShowing()){
                commandDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void refreshStatusView(int a, Activity activity, String s) {
    }

    /**
     * For type 1 this shows the navigation, network and GPS indicators and makes sure exactly one
     * trip item (7) is in the grid, appending it at the end when missing, so repeated calls add no
     * duplicates. It needs gridAdapter to be set.
     */
    private void updateNavigationVisibility(){
        if (app.getDeviceType() != 1) {
            rootView.findViewById(R.id.cat1_go_to_navi).setVisibility(View.GONE);
            netStatusText.setVisibility(View.GONE);
            gpsStatusText.setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.cat1_go_to_navi).setVisibility(View.VISIBLE);
            netStatusText.setVisibility(View.VISIBLE);
            gpsStatusText.setVisibility(View.VISIBLE);
            boolean hasTripItem = false;
            for (int i=0;i<gridItems.size();i++){
                if (gridItems.get(i).actionType == 7){
                    hasTripItem = true;
                }
            }
            if (!hasTripItem){
                gridItems.add(new GradViewInfo("我的行程" , 7, R.mipmap.grid_item_xingcheng_icon, R.mipmap.grid_item_xingcheng_icon,null,-1,1));
            }
            gridAdapter.notifyDataSetChanged();
        }
    }

    private void refreshInfoVisibility(){
        // && binds tighter than ||, so this reads as (type 2 with a positive BLE voltage) or type
        // 1; only then is the voltage text shown, and HID devices hide the battery block either
        // way.
        if (app.getDeviceType()==2 && bleTools.voltage>0 || app.getDeviceType()==1) {
            if (app.isHidDevice()){
                batteryText.setVisibility(View.GONE);
                batteryLayout.setVisibility(View.GONE);
            }else {
                batteryText.setVisibility(View.VISIBLE);
            }
        }else{
            batteryText.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.VISIBLE);
            if (app.isHidDevice()) {
                batteryLayout.setVisibility(View.GONE);
            }
        }
        // barrelLock 1 sets feature bit 0 and re-enables the seat-lock item, but only when that
        // item sits at index 0 of gridItems.
        if (app.barrelLock==1){
            featureFlags = featureFlags | 0x01;
            if (gridItems!=null && gridItems.size()>0 && gridItems.get(0).actionType == 3 && gridItems.get(0).enabled != 1){
                gridItems.get(0).enabled = 1;
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws one server position. Mode 1 (fresh data) may start a reverse-geocode for new
     * coordinates; mode 0 (cached data on resume) keeps the shown address when one is cached. A
     * null position only refreshes the BLE voltage, and only while connected.
     */
    private void updateCarInfo(CarPosition gps, final int mode){
        if (gps == null){
            if (bleTools.isConnected()){
                batteryText.setText(bleTools.voltage + "v");
                try{
                    int level = app.getLevelFromValue(bleTools.voltage);
                    if (level<=0){
                        batteryIcon.setImageResource(R.mipmap.ele_0);
                    }else if (level<=PhoneApplication.LEVEL_1){
                        batteryIcon.setImageResource(R.mipmap.ele_1);
                    }else if (level<=PhoneApplication.LEVEL_2){
                        batteryIcon.setImageResource(R.mipmap.ele_2);
                    }else if (level<=PhoneApplication.LEVEL_3){
                        batteryIcon.setImageResource(R.mipmap.ele_3);
                    }else if (level<=PhoneApplication.LEVEL_4){
                        batteryIcon.setImageResource(R.mipmap.ele_4);
                    }else {
                        batteryIcon.setImageResource(R.mipmap.ele_5);
                    }
                }catch (Exception e){
                }
            }
            return;
        }
        LogUtils.debug(TAG,"updateInfo gps is no null");
        if (app.getDeviceType() == 1){
            updateNavigationVisibility();
            refreshStatusView(0,getActivity(),null);
        }
        // The default of 100 makes an unparsable server voltage count as valid here. Example:
        // "12.6" shows "12.6v"; "3.2" is below 10, so the BLE voltage is shown instead.
        float serverVoltage = 100;
        try {
            serverVoltage = Float.valueOf(gps.getVoltage());
        }catch (Exception e){}
        if (serverVoltage >= 10){
            batteryText.setText(gps.getVoltage() + "v");
        } else{
            batteryText.setText(bleTools.voltage + "v");
        }
        try{
            // The icon always follows the server voltage; a parse failure leaves the previous
            // icon.
            int level = app.getLevelFromValue(Float.valueOf(gps.getVoltage()));
            if (level<=0){
                batteryIcon.setImageResource(R.mipmap.ele_0);
            }else if (level<=PhoneApplication.LEVEL_1){
                batteryIcon.setImageResource(R.mipmap.ele_1);
            }else if (level<=PhoneApplication.LEVEL_2){
                batteryIcon.setImageResource(R.mipmap.ele_2);
            }else if (level<=PhoneApplication.LEVEL_3){
                batteryIcon.setImageResource(R.mipmap.ele_3);
            }else if (level<=PhoneApplication.LEVEL_4){
                batteryIcon.setImageResource(R.mipmap.ele_4);
            }else {
                batteryIcon.setImageResource(R.mipmap.ele_5);
            }
        }catch (Exception e){
        }
        app.session.mileage = gps.getMileage();
        mileageText.setText(gps.getMileage());
        gpsTime = gps.getTime();
        if (!TextUtils.isEmpty(gpsTime)) {
            // This exact timestamp is treated as "no fix": the time is blanked and GPS is shown as
            // off.
            if (gpsTime.equals("2023-08-26 00:00:00")) {
                positionTimeText.setText(" ");
                gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
            } else {
                positionTimeText.setText(gpsTime);
                long time = DateUtils.parseTime(gpsTime);
                // A fix more than 10 minutes (600,000 ms) in the past or the future shows GPS off;
                // a recent one shows GPS on only while the car runs (1 or 4), otherwise the icon
                // is left as it was.
                if (System.currentTimeMillis() - time > 10*60*1000 || System.currentTimeMillis() - time < -10*60*1000) {
                    gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                } else {
                    if (app.session.carState == 1 || app.session.carState == 4) {
                        gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                    }
                }
            }
        } else {
            gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
            positionTimeText.setText(" ");
        }
        // The marker and lastLocation use converted coordinates, while the reverse-geocode query
        // passes the raw ones tagged GeocodeSearch.GPS.
        LatLng latLng = coordConverter.convertCoordinate(new LatLng(gps.getLatitude(), gps.getLongitude()));
        lastLocation = new LatLonPoint(latLng.latitude,latLng.longitude);
        showCarMarker(lastLocation.getLatitude(), lastLocation.getLongitude());
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(new LatLonPoint(gps.getLatitude(), gps.getLongitude()), 0,GeocodeSearch.GPS);
        try {
            if (geocodeSearch == null) {
                geocodeSearch = new GeocodeSearch(context);
                geocodeSearch.setOnGeocodeSearchListener(this);
            }
            // An address longer than 4 characters is reused in mode 1 when app.latitude and
            // app.longitude equal the new position exactly; new coordinates clear the cache, store
            // the position and query again. With no usable cache a query is always made.
            if(!TextUtils.isEmpty(app.lastAddress) && app.lastAddress.length() > 4){
                if (mode == 1) {
                    if (app.latitude == gps.getLatitude() && app.longitude == gps.getLongitude()) {
                        addressText.setText(app.lastAddress);
                    } else {
                        app.lastAddress = null;
                        app.latitude = gps.getLatitude();
                        app.longitude = gps.getLongitude();
                        geocodeSearch.getFromLocationAsyn(regeocodeQuery);
                    }
                }
            }else{
                geocodeSearch.getFromLocationAsyn(regeocodeQuery);
            }
        }catch (Exception e){
            LogUtils.info(TAG,"---erorr---"+e.getMessage());
        }

        // Online state decides the motion text and the network and GPS icons; a speed above 5
        // counts as moving.
        boolean isOnline = gps.isOnline();
        app.session.onlineText = isOnline ? "在线":"离线";
        
        if(isOnline){
            motionText.setText(gps.getSpeed() > 5 ? "车辆运动中":"车辆静止中");
            netStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.net4g_p), null, null, null);
            isEngineOn = gps.isEngineOn();
            boolean isLocked = gps.isLocked();
            // Server ignition and lock set the state only when BLE is not in mode 1, so live BLE
            // state wins over the server's.
            if (isEngineOn){
                if (bleTools.bleMode != 1){
                    updateCarState(1);
                }
            }else {
                if (bleTools.bleMode != 1){
                    if (isLocked){
                        updateCarState(2);
                    }else {
                        updateCarState(3);
                    }
                }
            }
        }else{
            motionText.setText("离线");
            netStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.net4g_n), null, null, null);
            gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
        }
    }

    /**
     * Main-looper handler for BLE events and delayed work; dispatchMessage is overridden so the
     * isAdded guard also covers posted Runnables.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(Message msg) {
            // Server answers can post here after the fragment was detached; nothing runs then.
            if (!isAdded()) return;
            // super runs posted Runnables and handleMessage; Runnable messages have what 0, which
            // none of the cases below match.
            super.dispatchMessage(msg);
            switch (msg.what){
                case MSG_BLE_STATE:
                    int btType = msg.arg1;
                    int result = msg.arg2;
                    // btType 160 is the connection state: every change reschedules the 2 s status
                    // check, resets the controls, swaps the BT icon (result 1 connected, 0
                    // disconnected) and runs refreshCarStatus(0).
                    if (btType == 160) { // 蓝牙连接状态
                        handler.removeMessages(MSG_CHECK_STATUS);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_STATUS, 2000);
                        if (result == 1) {
                            powerButton.setMode(0);
                            lockButton.setMode(0);
                            slideHelper.setCarState(-1);
                            bleStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_bt), null, null, null);
                            refreshCarStatus(0);
                            if (bleTools.connectRetry < 1) {
                                boolean bound = BindingDeviceActivity.bindSucceeded;
                            }
                        } else if (result == 0) {
                            powerButton.setMode(0);
                            lockButton.setMode(0);
                            slideHelper.setCarState(-1);
                            bleStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_bt_n), null, null, null);
                            refreshCarStatus(0);
                        }
                    } else if (btType == 178) {
                        if (bleTools.bleMode == 1 && bleTools.ignitionState != 1 && bleTools.lockState != 1) {
                            int lockState = bleTools.lockState;
                        }
                        showBleBindDialog(0);
                        refreshCarStatus(0);
                        refreshStatusView(0, getActivity(), null);
                        updateNavigationVisibility();
                        refreshInfoVisibility();
                    } else if (btType == 2) { // 加锁结果
                        if (result == 1) {
                            bleTools.lockState = 1;
                            lockButton.setMode(0);
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙加锁成功", System.currentTimeMillis()), 0);
                            Toast.makeText(context, "加锁成功", Toast.LENGTH_SHORT).show();
                            updateCarState(2);
                        } else if (result == 0) {
                            lockButton.setMode(0);
                            Toast.makeText(context, "加锁失败", Toast.LENGTH_SHORT).show();
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙加锁失败", System.currentTimeMillis()), 0);
                        }
                    } else if (btType == 3) { // 解锁结果
                        if (result == 1) {
                            bleTools.lockState = 0;
                            lockButton.setMode(0);
                            Toast.makeText(context, "解锁成功", Toast.LENGTH_SHORT).show();
                            if (app.session.carState == 1) {
                                updateCarState(1);
                            } else {
                                updateCarState(3);
                            }
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙解锁成功", System.currentTimeMillis()), 0);
                        } else if (result == 0) {
                            lockButton.setMode(0);
                            // A failed unlock is neither toasted nor logged while the engine is
                            // on.
                            if (bleTools.ignitionState != 1) {
                                Toast.makeText(context, "解锁失败", Toast.LENGTH_SHORT).show();
                                dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙解锁失败", System.currentTimeMillis()), 0);
                            }
                        }
                    } else if (btType == 4) { // 点火结果
                        if (result == 1) {
                            bleTools.ignitionState = 1;
                            powerButton.setMode(0);
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙点火成功", System.currentTimeMillis()), 0);
                            Toast.makeText(context, "启动成功", Toast.LENGTH_SHORT).show();
                            updateCarState(1);
                        } else if (result == 0) {
                            powerButton.setMode(0);
                            slideHelper.setCarState(-1);
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙点火失败", System.currentTimeMillis()), 0);
                            Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
                        }
                    } else if (btType == 5) { // 熄火结果
                        if (result == 1) {
                            bleTools.ignitionState = 0;
                            powerButton.setMode(0);
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙熄火成功", System.currentTimeMillis()), 0);
                            Toast.makeText(context, "熄火成功", Toast.LENGTH_SHORT).show();
                            // Same mapping as the server engine-off success: an armed car stays 2,
                            // everything else becomes 3.
                            if (app.session.carState == 1) {
                                updateCarState(3);
                            } else if (app.session.carState == 2) {
                                updateCarState(2);
                            } else if (app.session.carState == 3) {
                                updateCarState(3);
                            } else {
                                updateCarState(3);
                            }
                        } else if (result == 0) {
                            powerButton.setMode(0);
                            slideHelper.setCarState(-1);
                            dbHelper.insertLog(new OperationLog(app.session.userName, app.session.loginId, "蓝牙熄火失败", System.currentTimeMillis()), 0);
                            Toast.makeText(context, "熄火失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // State check. In BLE mode 1 carState comes from ignition and lock; in any mode
                // other than 1 and 2 with a live link, authentication is sent and the check ends
                // there. Then new devices show -1, a missing link triggers a reconnect (MAC known,
                // no HID dialog open, BLE not busy) and a live link redraws the state.
                case MSG_CHECK_STATUS:
                    if (bleTools.bleMode == 1) {
                        if (bleTools.ignitionState == 1) {
                            app.session.carState = 1;
                        } else if (bleTools.lockState == 1) {
                            app.session.carState = 2;
                        } else if (bleTools.lockState == 0) {
                            app.session.carState = 3;
                        }
                    } else if (bleTools.bleMode != 2 && bleTools.isConnected()) {
                        bleTools.sendAuth(app.session.userName);
                        return;
                    }
                    if (app.isNewDevice()) {
                        updateCarState(-1);
                    } else if (!bleTools.isConnected()) {
                        if (!TextUtils.isEmpty(app.session.btMac)
                                && (hidBindDialog == null || !hidBindDialog.isShowing())
                                && !app.getBleTools().busy) {
                            bleTools.connect(app.session.btMac);
                        }
                    } else {
                        updateCarState(app.session.carState);
                    }
                    break;
                // Used both by position-query retries and by the follow-up after a server command.
                case MSG_QUERY_POSITION:
                    if(isAdded()){
                        refreshCarStatus(1);
                    }
                    break;
                case MSG_REFRESH_DIALOG:
                    refreshStatusView(0,getActivity(),null);
                    break;
            }
        }
    };

    /**
     * Syncs tile flags with current capabilities: the seat-lock item follows feature bit 0, and
     * the silent-arming item is enabled only with a nonzero version character 9 and highlighted
     * when silentMode is 0.
     */
    private void refreshGridItems(){
        for (int i = 0; i < gridItems.size(); i++) {
            if (gridItems.get(i).actionType == 3) { // 鞍座锁
                if ((featureFlags & 1) == 1) {
                    gridItems.get(i).enabled =1;
                }else{
                    gridItems.get(i).enabled =0;
                }
            }else if (gridItems.get(i).actionType == 2) { // 静音设防
                if (app.getVersionChar(9)>0) {
                    if (bleTools.silentMode == 0) {
                        gridItems.get(i).highlightState =1;
                    }else {
                        gridItems.get(i).highlightState =0;
                    }
                    gridItems.get(i).enabled = 1;
                }else{
                    gridItems.get(i).enabled = 0;
                }
            }
        }
    }

    /**
     * Central state renderer. It stores the state in the session first, then updates the BT icon,
     * tile flags and controls. Codes: -1 unknown, 1 running, 2 stopped and armed, 3 stopped and
     * disarmed, 4 running like 1 with a different lock label; other values only get the common
     * steps.
     */
    final void updateCarState(int state){
        app.session.carState = state;
        if (bleTools.isConnected()) {
            bleStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable( R.mipmap.icon_bt), null, null, null);
        }else{
            bleStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_bt_n), null, null, null);
        }
        if (PhoneApplication.testAccount){
            bleStatusText.setText("测试账号");
        }
        refreshGridItems();

        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        // For a new device the session state is forced to -1, but the switch below still draws the
        // state passed in.
        if (app.isNewDevice()){
            app.session.carState = -1;
        }else{
            powerButton.setEnabled(true);
            findButton.setEnabled(true);
            lockButton.setEnabled(true);
        }
        switch (state){
            case -1:
                powerButton.setMode(0);
                findButton.setMode(0);
                lockButton.setMode(0);
                slideHelper.setCarState(-1);
                powerButton.setEnabled(true);
                findButton.setEnabled(true);
                lockButton.setEnabled(true);
                powerButton.setMySelected(false,"已熄火");
                lockButton.setMySelected(false,"已解防");
                motionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot_n), null, null, null);
                gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                break;
            case 1:
                powerButton.setMySelected(true,"已启动");
                lockButton.setMySelected(false,"已解防");
                // Slider states used in this class: -1 idle, 0 running, 2 stopped; the request
                // methods set 1 and 3 while a start or stop is pending.
                slideHelper.setCarState(0);
                motionText.setText("车辆运动中");
                motionText.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.mipmap.ic_spot2), null, null, null);
                if (!TextUtils.isEmpty(gpsTime)) {
                    gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                    if (System.currentTimeMillis() - DateUtils.parseTime(gpsTime) <= 10*60*1000  || System.currentTimeMillis() - DateUtils.parseTime(gpsTime) >= -10*60*1000) {
                        gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                    }
                }else{
                    gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                }
                break;
            case 2:
                powerButton.setMySelected(false,"已熄火");
                slideHelper.setCarState(2);
                lockButton.setMySelected(true,"已设防");
                motionText.setText("车辆静止中");
                motionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot_n), null, null, null);
                gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                break;
            case 3:
                powerButton.setMySelected(false,"已熄火");
                slideHelper.setCarState(2);
                lockButton.setMySelected(false,"已解防");
                motionText.setText("车辆静止中");
                motionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot_n), null, null, null);
                gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_n), null, null, null);
                break;
            case 4:
                powerButton.setMySelected(true,"已启动");
                lockButton.setMySelected(false,"已设防");
                slideHelper.setCarState(0);
                motionText.setText("车辆运动中");
                motionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_spot2), null, null, null);
                if (!TextUtils.isEmpty(gpsTime)) {
                    gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                    if (System.currentTimeMillis() - DateUtils.parseTime(gpsTime) <= 10*60*1000  || System.currentTimeMillis() - DateUtils.parseTime(gpsTime) >= -10*60*1000) {
                        gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                    }
                }else{
                    gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gps_p), null, null, null);
                }
                break;
        }
    }

    /**
     * Keeps the previous text when no model name is known.
     */
    private void refreshCarModel(){
        if (!TextUtils.isEmpty(app.session.carTypeName)) {
            carModelText.setText(app.session.carTypeName);
        }
    }

    /**
     * Engine off. The pending look (power busy, slider 3) is set first. Over BLE, remote command 5
     * is sent and the result returns as btType 5 in handler. Without BLE, types other than 1 fall
     * back to state -1, sub-users are refused with the controls reset, and type 1 main users get
     * server dialog code 2.
     */
    public void requestEngineOff() {
        powerButton.setMode(1);
        slideHelper.setCarState(3);
        if(bleTools.isConnected()) { //这里只有连接到蓝牙才会走
            bleTools.sendRemoteCommand(5);//发送指令操作
            return;
        }
        if (app.getDeviceType() !=1){
            updateCarState(-1);
            Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (app.session.userType == 1){   //子用户
            powerButton.setMode(0);
            lockButton.setMode(0);
            slideHelper.setCarState(-1);
            Toast.makeText(context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
            return;
        }
        showRemoteCommandDialog(2);
    }

    /**
     * Engine start, like requestEngineOff but with slider state 1, BLE command 4 (answered as
     * btType 4) and dialog code 1.
     */
    public void requestEngineStart() {
        powerButton.setMode(1);
        slideHelper.setCarState(1);
        if(bleTools.isConnected()) {
            bleTools.sendRemoteCommand(4);//发送指令操作
            return;
        }
        if (app.getDeviceType() !=1){
            updateCarState(-1);
            Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (app.session.userType == 1){
            powerButton.setMode(0);
            lockButton.setMode(0);
            slideHelper.setCarState(-1);
            Toast.makeText(context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
            return;
        }
        showRemoteCommandDialog(1);
    }

    /**
     * Arm, like the engine requests but touching only the lock control: BLE command 2 (answered as
     * btType 2) or dialog code 4.
     */
    public void requestArm() {
        lockButton.setMode(1);
        if(bleTools.isConnected()){
            bleTools.sendRemoteCommand(2);
            return;
        }
        if (app.getDeviceType() !=1){
            updateCarState(-1);
            Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (app.session.userType == 1){
            powerButton.setMode(0);
            lockButton.setMode(0);
            Toast.makeText(context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
            return;
        }
        showRemoteCommandDialog(4);
    }

    /**
     * Disarm: BLE command 3 (answered as btType 3) or dialog code 3, with the same fallbacks as
     * requestArm.
     */
    public void requestDisarm() {
        lockButton.setMode(1);
        if(bleTools.isConnected()){
            bleTools.sendRemoteCommand(3);
            return;
        }
        if (app.getDeviceType() !=1){
            updateCarState(-1);
            Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (app.session.userType == 1){
            powerButton.setMode(0);
            lockButton.setMode(0);
            Toast.makeText(context, "子用户不支持远程操作", Toast.LENGTH_SHORT).show();
            return;
        }
        showRemoteCommandDialog(3);
    }
    /**
     * Reloads the car picture, preferring the first history shop and falling back to the first
     * pending shop; with both lists empty the image stays as it is. The listener only logs
     * failures, and returning false lets Glide still apply the error image; any exception is
     * swallowed.
     */
    public void reloadCarImage(){
        try {
            if(!app.historyShops.isEmpty()){
                String imageUrl = app.historyShops.get(0).imageUrl;
                LogUtils.info("devlog", "url:"+app.historyShops.get(0).imageUrl+",encodedUrl:"+imageUrl);
                Glide.with(context)
                        .load(imageUrl)
                        .placeholder(R.mipmap.loading_b)
                        .error(R.mipmap.ic_car)
                        .listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                LogUtils.info("devlog","err:"+e.getMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        })
        .into(carImage);
            }else{
                if (!app.pendingShops.isEmpty()) {

                    Glide.with(context)
                            .load(app.pendingShops.get(0).imageUrl)
                            .placeholder(R.mipmap.loading_b)
                            .error(R.mipmap.ic_car)
                            .into(carImage);
                }
            }
        }catch (Exception e){}
    }

    /**
     * View-holder adapter over the gridItems list; getView also reads gridItems by the same index
     * for the hint text, which matches because setupGridItems passes that same list in.
     */
    public class CarGridAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<GradViewInfo> items;

        public CarGridAdapter(Context context,ArrayList<GradViewInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items!=null?items.size():0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            GridViewHolder holder;

            // Recycled views keep their holder in the tag, so view lookups happen once per created
            // view.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_car_gridview,null);
                holder = new GridViewHolder();
                holder.image = view.findViewById(R.id.imageView);
                holder.image_select = view.findViewById(R.id.imageView_icon);
                holder.txt = view.findViewById(R.id.text_title);
                holder.txt_msg = view.findViewById(R.id.text_msg);
                holder.hintText = view.findViewById(R.id.txt_hini);
                view.setTag(holder);
            } else {
                holder = (GridViewHolder) view.getTag();
            }
            GradViewInfo info = items.get(position);
            // A zero icon, null title or null subtitle leaves whatever the recycled view showed.
            if (info.icon != 0) {
                holder.image.setImageResource(info.icon);
            }
            if (info.selectedIcon != 0){
                holder.image_select.setImageResource(info.selectedIcon);
            }
            // Disabled items only get setEnabled(false); their background stays as the recycled
            // view had it.
            if (info.enabled == 0){
                view.setEnabled(false);
            }else{
                view.setEnabled(true);
                if (info.highlightState ==1){
                    view.setBackground(getResources().getDrawable(R.drawable.shape_grid_item_bg_p));
                }else{
                    view.setBackground(getResources().getDrawable(R.drawable.selector_grid_item_bg));
                }
            }
            if (info.title!=null) {
                holder.txt.setText(info.title);
            }
            if (info.subTitle!=null) {
                holder.txt_msg.setText(info.subTitle);
            }
            // The settings item shows a sensing hint: always with cardBtConnect 1, and with
            // cardBtConnect 0 only when sensing is off.
            if (gridItems.get(position).actionType == 1 && app.cardBtConnect == 1){
                holder.hintText.setVisibility(View.VISIBLE);
                if (bleTools.bindState ==1 && app.countJ ==0 && app.getConfigBit(10,0)==1){
                    holder.hintText.setText("感应控车未打开");
                }else if(app.getSpHelper().getInt("sp_location_carbt_bind", 0) == 1 && (bleTools.bindState ==0 || app.countJ == 1 || (app.isStandardModel() && app.getConfigBit(10,0)==0))){
                    holder.hintText.setText("感应蓝牙未连接");
                }else {
                    holder.hintText.setText("感应控车未设置");
                }
            } else if (gridItems.get(position).actionType == 1 && app.cardBtConnect == 0){
                if (bleTools.bindState ==1 && app.countJ ==0 && app.getConfigBit(10,0)==1){
                    holder.hintText.setVisibility(View.VISIBLE);
                    holder.hintText.setText("感应控车未打开");
                }else {
                    holder.hintText.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.hintText.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        class GridViewHolder{
            TextView txt;
            TextView txt_msg;
            ImageView image;
            ImageView image_select;
            TextView hintText;
        }
    }

    /**
     * Plain data for one grid tile, read directly by the adapter and by itemClickListener.
     */
    public static class GradViewInfo{
        int enabled = 1;  //0:不可选，1：可选
        String title = null;
        String subTitle = null;
        int actionType = 0;  // 0:没作用， 1:车辆设置， 2:静音设防，
        int icon = 0;
        int selectedIcon = 0;
        int highlightState = -1;  //-1:不处理 0：不高亮 ，1：高亮
        private GradViewInfoLisenner listener = null;

        public interface GradViewInfoLisenner{
            void onclikLisenner(int actionType);
        }

        public void setListener(GradViewInfoLisenner listener) {
            this.listener = listener;
        }

        public GradViewInfo(String name,int type,int icon,int selectedIcon,String message,int state,int enabled) {
            this.title = name;
            this.actionType = type;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
            this.subTitle = message;
            this.highlightState = state;
            // An enabled argument of 2 keeps the default 1; 0 disables the tile and 1 enables it.
            if (enabled!=2) this.enabled = enabled;
        }
    }
}
