/*
 * Acts as the process-wide Application that holds shared state: the login session, the bound
 * device's details, access to the BLE tools, the database and the preference helper, plus public
 * flags and lists that other code reads and writes directly. onCreate must run before anything
 * else, because it creates the preference helper, BLE tools, database, session and data holders
 * that the session, version and device methods dereference. restoreSession loads the stored login.
 * restoreLoginState then picks the bound device for that login and stores its firmware version
 * under sp_t_version. The version predicates read that stored version and, together with the live
 * status bytes from the BLE tools, drive getDeviceType, getLevelFromValue and the device-name
 * helpers.
 */
package com.jaltato.dayangek;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.jaltato.dayangek.bean.CarTypeInfo;
import com.jaltato.dayangek.bean.NavData;
import com.jaltato.dayangek.bean.AppData;
import com.jaltato.dayangek.bean.ShopInfo;
import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.common.UserConfig;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.ftp.FTPContants;
import com.jaltato.dayangek.http.HttpLink;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.log.LogSetup;
import com.jaltato.dayangek.utils.SpHelper;
import com.jaltato.dayangek.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PhoneApplication extends Application {

    public static boolean migrated = false;
    private final static String TAG = "PhoneApplication";

    /**
     * Returns the preference helper created in onCreate; it is null until onCreate has run.
     */
    public SpHelper getSpHelper() {
        return spHelper;
    }
    /**
     * Reads the login id from the session, which restoreSession fills from the stored login;
     * before onCreate the session is null and this throws a NullPointerException.
     */
    public String getLoginId(){
        return session.loginId;
    }

    public static final boolean debugEnabled = false;
    public static final boolean enableLogging = true;
    public static final boolean enableCache = true;
    public static final String naviKey = "navi";
    /**
     * Levels returned by getLevelFromValue; the lowest band returns 0, which has no constant of
     * its own.
     */
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    // maps a reading to a level 0..5; the thresholds depend on the battery type
    public int getLevelFromValue(float num){
        // Each branch checks upper bounds in ascending order, so the first bound the reading does
        // not exceed picks the level. For example, with batteryType 0 a reading of 45.5 passes
        // 43.5 and 45, stops at 46 and returns LEVEL_2, while exactly 45 returns LEVEL_1. A
        // batteryType outside 0 to 5 reports LEVEL_5 whatever the reading. onCreate loads
        // batteryType with a default of 0.
        if (bleTools.batteryType==0){
            if (num<=43.5)
                return 0;
            else if(num<=45)
                return LEVEL_1;
            else if(num<=46)
                return LEVEL_2;
            else if(num<=47)
                return LEVEL_3;
            else if(num<=48)
                return LEVEL_4;
            else
                return LEVEL_5;
        }else if(bleTools.batteryType==1){
            if (num<=44)
                return 0;
            else if(num<=47)
                return LEVEL_1;
            else if(num<=48)
                return LEVEL_2;
            else if(num<=49)
                return LEVEL_3;
            else if(num<=50.5)
                return LEVEL_4;
            else
                return LEVEL_5;
        }else  if(bleTools.batteryType==2){
            if (num<=53.5)
                return 0;
            else if(num<=55.5)
                return LEVEL_1;
            else if(num<=57.5)
                return LEVEL_2;
            else if(num<=58.5)
                return LEVEL_3;
            else if(num<=61)
                return LEVEL_4;
            else
                return LEVEL_5;
        }else if(bleTools.batteryType==3){
            if (num<=54.5)
                return 0;
            else if(num<=57)
                return LEVEL_1;
            else if(num<=59.5)
                return LEVEL_2;
            else if(num<=62)
                return LEVEL_3;
            else if(num<=65)
                return LEVEL_4;
            else
                return LEVEL_5;
        }else if (bleTools.batteryType==4){
            if (num<=64)
                return 0;
            else if(num<=66)
                return LEVEL_1;
            else if(num<=68)
                return LEVEL_2;
            else if(num<=70)
                return LEVEL_3;
            else if(num<=73)
                return LEVEL_4;
            else
                return LEVEL_5;
        }else if (bleTools.batteryType==5){
            if (num<=66.5)
                return 0;
            else if(num<=69)
                return LEVEL_1;
            else if(num<=72)
                return LEVEL_2;
            else if(num<=74)
                return LEVEL_3;
            else if(num<=76)
                return LEVEL_4;
            else
                return LEVEL_5;
        }
        else
            return LEVEL_5;
    }
    /**
     * Builds a prefix only when the stored version has at least 13 characters: the first two
     * characters lowercased, an underscore, then the characters at indexes 3 to 5, skipping index
     * 2. A version beginning "HB-509" gives "hb_509", while the stored default "default" is too
     * short and yields an empty string.
     */
    public String getVersionPrefix(){
        String prefix = "";
        if (getVersionString().length()>=13){
            prefix = getVersionString().substring(0,2);
            String ver = getVersionString().substring(3,6);
            prefix = prefix.toLowerCase()+"_"+ver;
        }
        return prefix;
    }
    /**
     * Masks bit n and shifts it down to position 0. For example, value 10 (binary 1010) with n = 1
     * masks to 2 and shifts to 1, while n = 2 gives 0.
     */
    public int getBit(int value, int n) {//n从右到左从0开始
        int rVal = (value & (1<<n));
        rVal >>= n;
        return rVal;
    }
    /**
     * index selects a byte in the BLE status array and flagIndex a bit within it, counted from the
     * least significant bit; an index outside the array throws.
     */
    public int getConfigBit(int index,int flagIndex){
        return getBit(bleTools.deviceStatus[index],flagIndex);
    }
    /**
     * Returns at once while a device is already bound, leaving deviceCount and the session
     * untouched; otherwise it rebuilds the binding from the stored user_message rows for this
     * login.
     */
    public boolean restoreLoginState(String loginId) {
        if (session.deviceBound)
            return true;
        // Reset here, it ends as the number of rows with a non-empty bound device number,
        // including rows after a selected one.
        deviceCount = 0;
        ArrayList<HashMap<String, String>> hashList;
        hashList = AppDatabase.getInstance(this).queryList("user_message", "login_id", loginId, "bind_device_number", null);
        LogUtils.print("PhoneApplication","hashList = " + hashList.size() + ",loginId = " +
                loginId);
        String fallbackDevice = null;
        String my_device = null;
        String my_selector = null;
        int j = 0;
        int i;
        for (i = 0; i < hashList.size(); i++) {
            my_device = hashList.get(i).get("bind_device_number");
            my_selector = hashList.get(i).get("device_selector");
            LogUtils.print("PhoneApplication","my_device = " + my_device + ",my_selector = " +
                    my_selector);
            if(!TextUtils.isEmpty(my_device)){
                deviceCount++;//统计绑定设备数量
            }
            // The first row that has a device number is remembered, with its index in j, as the
            // fallback when no row is marked selected.
            if(TextUtils.isEmpty(fallbackDevice)&&!TextUtils.isEmpty(my_device)){
                fallbackDevice = my_device;
                j = i;
            }
            if(!TextUtils.isEmpty(my_device)){
                if(!TextUtils.isEmpty(my_selector)){
                    // A device_selector of 1 marks the selected device: its row's fields are
                    // copied into the session and the scan stops. A device_selector that is not an
                    // integer makes Integer.valueOf throw NumberFormatException out of this
                    // method.
                    int selector = Integer.valueOf(my_selector);
                    if(selector==1){
                        session.deviceBound = true;
                        session.deviceNumber = my_device;
                        session.btImei = hashList.get(i).get("bt_imei");
                        session.btMac = hashList.get(i).get("bt_mac");
                        session.deviceState = 0;
                        session.deviceNick = hashList.get(i).get("device_nike");
                        // An empty device_type leaves the session type at 0.
                        if(!TextUtils.isEmpty(hashList.get(i).get("device_type")))
                        session.deviceType = Integer.valueOf(hashList.get(i).get("device_type"));
                        else
                            session.deviceType = 0;
                        session.deviceVersion = hashList.get(i).get("device_version");
                        String deviceTypeText = hashList.get(i).get("device_type");
                        if (!TextUtils.isEmpty(deviceTypeText))
                            session.deviceType = Integer.valueOf(deviceTypeText);
                        session.deviceImei = hashList.get(i).get("device_imei");
                        session.deviceIccid = hashList.get(i).get("device_iccid");
                        session.carTypeName = hashList.get(i).get("car_type_name");
                        // The rows after this one still count towards deviceCount.
                        for (int k = i + 1; k < hashList.size(); k++) {
                            if (!TextUtils.isEmpty(hashList.get(k).get("bind_device_number"))) deviceCount++;
                        }
                        break;
                    }
                }
            }
        }
        // no selected device was found
        if (i >= hashList.size())
            my_device = null;
        // my_device is non-empty here only when a selected row was found; otherwise the first
        // bound row is used. Example: rows with selectors 0 and 1 bind the second row; rows with
        // selectors 0 and empty, both holding device numbers, bind the first; if no row has a
        // device number, the session ends unbound and the method returns false.
        if (TextUtils.isEmpty(my_device)) {
            if (!TextUtils.isEmpty(fallbackDevice)) {
                session.deviceBound = true;
                session.deviceNumber = fallbackDevice;
                session.btImei = hashList.get(j).get("bt_imei");
                session.btMac = hashList.get(j).get("bt_mac");
                session.deviceState = 0;
                session.deviceNick = hashList.get(j).get("device_nike");
                session.deviceVersion = hashList.get(j).get("device_version");
                if(!TextUtils.isEmpty(hashList.get(j).get("device_type"))){
                    session.deviceType = Integer.valueOf(hashList.get(j).get("device_type"));
                }else
                    session.deviceType = 0;
                String deviceTypeText = hashList.get(j).get("device_type");
                if (!TextUtils.isEmpty(deviceTypeText)) {
                    session.deviceType = Integer.valueOf(deviceTypeText);
                }
                session.deviceImei = hashList.get(j).get("device_imei");
                session.deviceIccid = hashList.get(j).get("device_iccid");
                session.carTypeName = hashList.get(j).get("car_type_name");
                my_device = fallbackDevice;
            }
        }
        if(TextUtils.isEmpty(my_device)){
            session.deviceBound = false;
            return false;
        }
        // The car type id and logo are copied only when the name resolves to a known car type;
        // otherwise the session keeps its previous values.
        if(!TextUtils.isEmpty(session.carTypeName)){
            CarTypeInfo ct = database.findCarType(session.carTypeName,true);
            if(ct!=null) {
                session.carTypeId = Integer.valueOf(ct.getId());//车型id
                session.carTypeLogo = ct.getLogo(); //车型logo
            }
        }
        // Once stored, this version is what getVersionString, and every check built on it, reads
        // for this device.
        if (!TextUtils.isEmpty(session.deviceVersion))
            getSpHelper().putString("sp_t_version", session.deviceVersion);
        return session.deviceBound;
    }

    /**
     * Created in onCreate, together with navData; both are null until then.
     */
    public AppData appData = null;
    public NavData navData = null;
    /**
     * Holds the login and bound-device state; restoreSession and restoreLoginState fill it, and
     * the login, device and naming methods read it.
     */
    public UserConfig session;

    private BleCTools bleTools;
    private AppDatabase database;
    private SpHelper spHelper;
    public boolean initialized = false;
    public boolean bindingActive = false;
    public ArrayList<ShopInfo> bannerShops = new ArrayList<>();
    public ArrayList<ShopInfo> partShops = new ArrayList<>();
    public ArrayList<ShopInfo> carShops = new ArrayList<>();
    public ArrayList<ShopInfo> selectedShops = new ArrayList<>();
    public ArrayList<ShopInfo> pendingShops = new ArrayList<>();
    public ArrayList<ShopInfo> historyShops = new ArrayList<>();
    public int cardJsonVersion = 0;
    public int sampleRate = 1;
    public int channelMode = 1;
    public int cardCarFindType = 1;
    /**
     * Bit 0 of status byte 10, refreshed by refreshDeviceState.
     */
    public int bitFlagA = 0;
    /**
     * Bit 4 of status byte 11, refreshed by refreshDeviceState and mirrored in preferences under
     * the device number as the key.
     */
    public int barrelLock = 0;
    public int stateA = 1;
    public int stateB = 0;
    public int stateC = 1;
    public int stateD = 1;
    public int stateE = 0;
    public int stateF = 1;
    public int stateG = 0;
    public int stateH = 0;
    public int stateI = 0;
    public int stateJ = 0;
    public int cardBtConnect = 0;
    public int flagF = 1;
    public int flagG = 1;
    public int flagH = 1;
    public int flagI = 1;
    public int countJ = 0;
    public int countK = 0;
    public int countL = 0;
    public int countM = 0;
    public int countN = 0;
    public boolean busy = false;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String deviceSerial = null;
    /**
     * Number of bound devices counted by restoreLoginState; it is left unchanged when that method
     * returns early.
     */
    public int deviceCount = 0;
    // a demo account: the car page only simulates its commands; nothing sets it
    public static boolean testAccount = false;
    // the last reverse-geocoded address of the car
    public String lastAddress = null;
    // card options from the update JSON (sp_json_type)
    public int cardAutoFlame = 0;
    public int cardWarnType = 0;
    public int cardStartType = 0;
    /**
     * Marks the bound device as the one being unbound; the unbind result clears the mark.
     */
    public void prepareUnbind() {
        session.pendingDevice = session.deviceNumber;
    }
    public static final int REQUEST_ENABLE_BT = 161;
    /**
     * Deletes depth-first, removing children before their directory. A null or missing file counts
     * as success. The first child that fails to delete stops the walk and returns false, and
     * whatever was already removed stays removed.
     */
    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists())
            return true;
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }
    public void clearCache() {
        // The cache folder is located under the parent of the external cache directory, beside
        // that directory rather than inside it.
        String startPath = getExternalCacheDir().getParent() + "/" + FTPContants.CACHE_DIR + "/";
        //Recursive delete
        deleteRecursively(new File(startPath));
        // Both preference keys are reset to "default" whether or not the deletion above succeeded.
        spHelper.putString("sp_update_app_logo", "default");

        spHelper.putString("sp_json_type", "default");
    }
    /**
     * Starts an asynchronous reverse geocode. The address reaches the caller only through the
     * listener, so a null listener gets no result. Any failure to create or start the search is
     * logged and swallowed.
     */
    public String convertLocation(Context context, final double lat, final double lon,GeocodeSearch.OnGeocodeSearchListener listener) {
        LatLonPoint latLonPoint = new LatLonPoint(lat, lon);// 逆地理坐标点
        // The query searches within a radius of 500 around the point and marks the coordinates as
        // GPS coordinates.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500f, "gps");

        try {

            GeocodeSearch search = new GeocodeSearch(context);
            if (listener != null)
                search.setOnGeocodeSearchListener(listener);
            search.getFromLocationAsyn(query);

        } catch (Exception ex) {
            LogUtils.i("dev", "--qureyLocation-erorr---" + ex.getMessage());
        }

        if (TextUtils.isEmpty("null")) {
            return null;
        }

        return "null";
    }
    /**
     * Returns false and leaves the view unchanged when no bitmap could be loaded for the URL.
     */
    public boolean loadImageInto(String imgUrl, ImageView itemView,Context context) {
        Bitmap bitmap = ImageUtils.loadBitmap(imgUrl,context);
        if (bitmap!=null){
            itemView.setImageBitmap(bitmap);
            return true;
        }
        else
            return false;
    }

    /**
     * Returns without doing anything when RECORD_AUDIO is not granted. Recording is started only
     * when the recorder reports the stopped state, so a repeated call does not restart a running
     * recording.
     */
    public void startAudioRecording() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        prepareRecording();

        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
            audioRecord.startRecording();
    }
    /**
     * Stops only a recording that is in progress, then releases the recorder and clears the
     * reference so the released instance is not reused.
     */
    public void stopAudioRecording() {

        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
    private AudioRecord audioRecord;
    private void prepareRecording() {
    }
    /**
     * Refreshes two flags and the device type from the BLE status bytes, and always returns 0.
     */
    public int refreshDeviceState() {
        bitFlagA = getConfigBit(10, 0);
        barrelLock = getConfigBit(11, 4);
        int storedBarrelLock = 0;
        // The stored lock value is read only for device numbers of at least 10 characters.
        // Otherwise it counts as 0, so a live lock of 1 is always written and a live lock of 0
        // never is.
        if (!TextUtils.isEmpty(session.deviceNumber)&&session.deviceNumber.length()>=10){
            storedBarrelLock = getSpHelper().getInt(session.deviceNumber,0);
        }
        // The preference is written only when the live value differs from the stored one: live 1
        // over stored 0 writes 1, while live 1 over stored 1 writes nothing.
        if (barrelLock==1){
            if (storedBarrelLock==0)
                getSpHelper().putInt(session.deviceNumber,barrelLock);
        }else{
            if (storedBarrelLock==1)
                getSpHelper().putInt(session.deviceNumber,barrelLock);
        }
        // Masking byte 0 with 0xFF gives a device type from 0 to 255. A change updates the session
        // and, for a bound device, is saved to the user_message row.
        if ((bleTools.deviceStatus[0]&0xFF)!=session.deviceType){
            session.deviceType = (bleTools.deviceStatus[0]&0xFF);
            if (session.deviceBound)
                AppDatabase.getInstance(this).saveUserMessage(session.userName,session.loginId,null,null,null,
                        null,false,0,session.deviceNumber,10000,
                        null, null,null,String.valueOf(session.deviceType),null,null);
        }
        return 0;
    }
    /**
     * Returns true at once if the session is already logged in. Otherwise it copies the stored
     * login into the session, marks it logged in and passes the token to HttpLink. An empty stored
     * login id returns false without marking the session logged in, although session.loginId has
     * already been overwritten.
     */
    public boolean restoreSession() {
        if (session.loggedIn)
            return true;
        HashMap<String, String> hash = database.getLoginInfo();

        if (hash != null) {
            session.loginId = hash.get("login_id");
            if (TextUtils.isEmpty(session.loginId))
                return false;
            session.token = hash.get("token");
            session.userName = hash.get("user_name");
            session.password = hash.get("user_password");
            // A missing time throws NullPointerException through requireNonNull, and a non-numeric
            // one throws NumberFormatException. Either way the session is left partly filled but
            // not marked logged in.
            session.loginTime = Long.parseLong(Objects.requireNonNull(hash.get("time")));
            session.loggedIn = true;

            HttpLink.getInstance(PhoneApplication.this).updateToken(PhoneApplication.this.session.token,0);
        }

        // True exactly when a stored login exists and its login id is non-empty.
        return hash == null ? false : true;
    }
    /**
     * A connected device name of 8 or more characters is returned as it is. A shorter name, or no
     * name, falls back to the device number from index 8 plus "-ble", for example "123456789012"
     * gives "9012-ble", and to "xxxx-ble" when there is no device number. A device number shorter
     * than 8 characters makes substring throw.
     */
    @SuppressLint("MissingPermission")
    public String getBleName() {
        BluetoothDevice device = bleTools.connectedDevice;
        String defaultName = "xxxx-ble";
        if (device!=null&&device.getName()!=null&&!TextUtils.isEmpty(bleTools.connectedDevice.getName())){
            if (bleTools.connectedDevice.getName().length()>=8)
                return bleTools.connectedDevice.getName();
            return !TextUtils.isEmpty(session.deviceNumber)?session.deviceNumber.substring(8)+"-ble":defaultName;
        }
        return !TextUtils.isEmpty(session.deviceNumber)?session.deviceNumber.substring(8)+"-ble":defaultName;
    }
    /**
     * False when the stored version starts with any of the eight listed model prefixes; any other
     * version, including the stored default, counts as standard.
     */
    public boolean isStandardModel() {
        return !getVersionString().startsWith("A1-002") &&
                !getVersionString().startsWith("A2-002") &&
                !getVersionString().startsWith("A2-005") &&
                !getVersionString().startsWith("A5-001") &&
                !getVersionString().startsWith("A8-001") &&
                !getVersionString().startsWith("HB-513") &&
                !getVersionString().startsWith("B2-001") &&
                !getVersionString().startsWith("AA-001");
    }
    public boolean isValidSerial(String number) {
        return false;
    }
    public boolean isSpecialModel() {
        return false;
    }

    public boolean isNewDevice() {
        return false;
    }
    public boolean isNewDevice2() {
        return false;
    }

    /**
     * Compares against a fixed message text; a null message throws NullPointerException.
     */
    public boolean isSerialNotFound(String message) {
        return message.equals("\u8bbe\u5907\u4e32\u53f7\u4e0d\u5b58\u5728");
    }

    /**
     * An 8-character name keeps its first 4 characters. A name of 12 or more keeps the part between
     * index 8 and the last 4 characters. With no connected name, or one of another length, the
     * device number from index 8 onward is used.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceName() {
        if (bleTools.connectedDevice!=null&&bleTools.connectedDevice.getName()!=null&&!TextUtils.isEmpty(bleTools.connectedDevice.getName())
                &&(bleTools.connectedDevice.getName().length()==8||bleTools.connectedDevice.getName().length()>=12)){
            String ln = "";
            // Example: the name "ABCDEFGH" gives "EM-BT2-ABCD"; a 14-character name keeps only
            // indexes 8 and 9, and a 12-character name yields just "EM-BT2-" because the span is
            // empty.
            if (bleTools.connectedDevice.getName().length()==8)
                ln = "EM-BT2-"+bleTools.connectedDevice.getName().substring(0,4);
            else
                ln = "EM-BT2-"+bleTools.connectedDevice.getName().substring(8,bleTools.connectedDevice.getName().length()-4);
            return ln;
        }
        // Uses the same substring(8) rule as getBleName, so a device number of exactly 8
        // characters gives "EM-BT2-".
        if (!TextUtils.isEmpty(session.deviceNumber)){
            return "EM-BT2-"+session.deviceNumber.substring(8);
        }
        return "EM-BT";
    }
    /**
     * Online devices (HID, or device type 1) and 4G versions are never reported as unsupported.
     * Otherwise a version starting with SJ-760, or a device type of 0 or 2, counts as unsupported.
     * getDeviceType may update the session and the database as a side effect.
     */
    public boolean isUnsupportedDevice() {
        if (isDeviceOnline()){
            return false;
        }
        String version = getVersionString();
        if (TextUtils.isEmpty(version))
            return false;
        boolean result = version.startsWith("SJ-760")||getDeviceType()==0||getDeviceType()==2;
        return !isFourG() ? result : false;
    }
    public int readVersionStub() {
        String version = getVersionString();
        return 0;
    }
    /**
     * Returns "default" until restoreLoginState stores a device version. That default has 7
     * characters, so the checks that need 8 or 13 characters reject it.
     */
    public String getVersionString() {
        return spHelper.getString("sp_t_version", "default");
    }
    /**
     * Parses the single character at index as a digit; for example, index 3 of a version beginning
     * "HB-509" gives 5. A non-digit, or an index past the end, is logged and returns -1.
     */
    public int getVersionChar(int index) {
        String version = getVersionString();
        try {
            return Integer.valueOf(""+version.charAt(index));
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication","--GetVersionChar---"+ex.getMessage());
        }
        return -1;
    }
    /**
     * On API level S (Android 12) and later, all three Bluetooth runtime permissions must be
     * granted; earlier versions return true without checking anything.
     */
    public boolean hasBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            boolean canScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean canAdvertise = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
            boolean canConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            return canScan && canAdvertise && canConnect;
        }
        return true;
    }
    // Bluetooth permissions on Android 12 and later, location permissions before that
    public boolean checkPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        // Both fine and coarse location must be granted.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    public boolean isVersionValid() {
        String version = getVersionString();
        try {
            char c = version.charAt(10);
        } catch (Exception ex) {
        }
        return true;
    }
    /**
     * For versions of at least 8 characters, checks whether index 6 holds 'Y'; shorter versions
     * return false.
     */
    public boolean isYVersion(){
        String version = getVersionString();
        if (TextUtils.isEmpty(version))
            return false;
        if (version.length()>=8){
            return version.charAt(6)=='Y';
        }
        return false;
    }
    /**
     * True when index 10 holds '2'; a version of 10 characters or fewer throws inside the try and
     * returns false.
     */
    public boolean isVersionSecondGen() {
        String version = getVersionString();
        try {
            return version.charAt(10)=='2';

        } catch (Exception ex) {
        }
        return false;
    }
    /**
     * Parses the last three characters as an integer; for example, a version ending "105" gives
     * 105. Non-digits, as in the stored default, and versions shorter than 3 characters are logged
     * and return -1.
     */
    public int getVersionCode() {
        String version = getVersionString();
        try {
            return Integer.valueOf(version.substring(version.length() - 3));
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication","--GetVersionChar---"+ex.getMessage());
        }
        return -1;
    }

    /**
     * Online here means an HID device, or getDeviceType reporting 1, which covers bound 4G devices
     * and types 20 and 21.
     */
    public boolean isDeviceOnline(){
        return isHidDevice()||getDeviceType()==1;
    }

    /**
     * Like cachedVersion, this is re-read only while it is empty or shorter than 8 characters.
     */
    private String versionCache = "";
    public boolean isHidDevice(){
        if (TextUtils.isEmpty(versionCache)
                ||versionCache.length()<8)
            versionCache = getVersionString();
        // A device is HID when the high nibble of status byte 9 is 5 (for example 0x53), when the
        // session type is 30, or when the version starts with "BT-HID".
        return (bleTools.deviceStatus[9]&0xF0)==0x50||session.deviceType==30||
                versionCache.startsWith("BT-HID");
    }

    /**
     * Refreshed only while empty or shorter than 8 characters, as in isHidDevice, so the "default"
     * read before a device version is stored is not kept.
     */
    String cachedVersion = null;
    public boolean isBtDevice() {
        try{
            if (cachedVersion==null||TextUtils.isEmpty(cachedVersion)||cachedVersion.length()<8){
                cachedVersion = getVersionString();
            }
            return cachedVersion.startsWith("BT-524")
                    ||cachedVersion.startsWith("GL-524");
        }catch (Exception ex){
            LogUtils.i("PhoneApplication","--GetVersionISBT---"+ex.getMessage());
        }
        return false;
    }
    /**
     * Remembers the session type last loaded from the database while disconnected, so the query
     * runs again only when session.deviceType changes; the initial -1 forces the first load.
     */
    private int lastDeviceType = -1;
    /**
     * Returns 0 for BT-524 and GL-524 versions. While connected with device info, the live type
     * from status byte 0 decides the result: 0 or 1 gives 1 for a bound 4G device and 0 otherwise,
     * 10 gives 1 or 2 by the same test, 20 and 21 give 1, and any other type falls through to the
     * final 4G rule. For example, a bound HB-509 device reporting type 10 yields 1, and an unbound
     * one yields 2.
     */
    public int getDeviceType() {
        if (isBtDevice())
            return 0;
        int deviceType = bleTools.deviceStatus[0]&0xff;

        if (bleTools.hasDeviceInfo()&&bleTools.connected){
            // A changed live type is copied into the session, and saved when the stored
            // device_type is empty or different; a non-numeric stored value throws
            // NumberFormatException.
            if(session.deviceBound&&session.deviceType!=deviceType){
                session.deviceType = deviceType;
                String devType = ((String)database.queryValue("user_message","login_id",
                        session.loginId,"device_type",session.deviceNumber));
                if(TextUtils.isEmpty(devType)||(!TextUtils.isEmpty(devType)&&
                        Integer.valueOf(devType)!=session.deviceType))
                    AppDatabase.getInstance(this).saveUserMessage(session.userName,session.loginId,null,null,null,
                            null,false,0,session.deviceNumber,10000,
                            null, null,null,
                            String.valueOf(session.deviceType),null,null);
            }
            if (deviceType==0||deviceType==1){
                return isFourG()&&session.deviceBound?1:0;
            }
            else if(deviceType==0x0000000A){
                return isFourG()&&session.deviceBound?1:2;
            }
            else if(deviceType==0x00000014||deviceType==0x00000015){
                    return 1;
            }
        }else{
            // While disconnected, the bound device's type is reloaded from the database, and only
            // types 20 and 21 report 1 here.
            if(session.deviceBound){
                if (lastDeviceType!=session.deviceType){
                    String devType = ((String)database.queryValue("user_message","login_id",
                            session.loginId,"device_type",session.deviceNumber));
                    if (!TextUtils.isEmpty(devType)) {
                        session.deviceType = Integer.valueOf(devType);
                        lastDeviceType = session.deviceType;
                    }
                }
                if (session.deviceType==0x00000014
                        ||session.deviceType==0x00000015){
                    return 1;
                }
            }

        }
        // Any path that has not returned above yields 1 only for a bound 4G device, and 0
        // otherwise.
        return isFourG()&&session.deviceBound?1:0;
    }
    /**
     * A 4G model is recognised by any of seven version prefixes; the stored default matches none
     * of them.
     */
    public boolean isFourG() {
        String version = getVersionString();
        try {
            return version.startsWith("HB-509")
                    || version.startsWith("HB-518")
                    || version.startsWith("HB-51B")
                    || version.startsWith("HB-521")
                    || version.startsWith("HB-522")
                    || version.startsWith("HB-523")
                    ||version.startsWith("HB-513");
        } catch (Exception ex) {
            LogUtils.i("PhoneApplication","--GetVersionIS4G---"+ex.getMessage());
        }
        return false;
    }
    public int getDefaultCode() {
        return 0;
    }

    public BleCTools getBleTools() {
        return bleTools;
    }

    public AppDatabase getDatabase() {
        return database;
    }

    /**
     * Resets fontScale to 1 on every call, so the system font-size setting does not enlarge or
     * shrink the app's text.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogSetup.init(this);
        // The preference helper must exist before the reads below, and bleTools before its battery
        // type and silent mode are set. The battery type defaults to 0, which selects the first
        // threshold table in getLevelFromValue, and silentMode defaults to 1.
        spHelper = new SpHelper(this);
        bleTools = BleCTools.getInstance(this);
        database = AppDatabase.getInstance(this);
        session = new UserConfig();
        appData = new AppData();
        navData = new NavData();
        bleTools.batteryType = spHelper.getInt("sp_beterry_type", 0);
        bleTools.silentMode = spHelper.getInt("sp_jingyingshefang_switch", 1);

    }


}
