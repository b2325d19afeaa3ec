package com.jaltato.dayangek.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jaltato.dayangek.bean.CarTypeInfo;
import com.jaltato.dayangek.bean.OperationLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's database on the phone: the stored login, the bound devices of each login
 * (user_message), sub-users, navigation history, car types (the shipped models) and the
 * operation log.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "dayangek.db";
    private static final int DB_VERSION = 1;

    private static final String LOGIN_TABLE = "login_info";
    private static final String LOG_TABLE = "operation_log";
    private static final String CAR_TYPE_TABLE = "car_type";

    /** The car models that ship with the app: id, name, logo. */
    private static final String[][] CAR_TYPES = {{"1", "踏板车", ""}, {"2", "弯梁车", ""},
            {"3", "跨骑车", ""}, {"4", "电动自行车", ""}};

    private static AppDatabase instance;
    private final Context appContext;

    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    public static synchronized AppDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new AppDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + LOGIN_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " login_id TEXT, token TEXT, user_name TEXT, user_password TEXT, time TEXT)");
        db.execSQL("CREATE TABLE user_message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " user_name TEXT, login_id TEXT, bt_imei TEXT, bt_mac TEXT, bind_token TEXT,"
                + " car_type_name TEXT, device_state INTEGER, bind_device_number TEXT,"
                + " car_type_id INTEGER, device_version TEXT, device_imei TEXT, device_nike TEXT,"
                + " device_type TEXT, device_iccid TEXT, device_selector TEXT)");
        db.execSQL("CREATE TABLE user_sub_message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " login_id TEXT, content TEXT)");
        db.execSQL("CREATE TABLE navi_message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " login_id TEXT, content TEXT)");
        db.execSQL("CREATE TABLE " + CAR_TYPE_TABLE + " (id TEXT, name TEXT, logo TEXT)");
        for (String[] carType : CAR_TYPES) {
            db.execSQL("INSERT INTO " + CAR_TYPE_TABLE + " (id, name, logo) VALUES (?, ?, ?)", carType);
        }
        db.execSQL("CREATE TABLE " + LOG_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " user_name TEXT, login_id TEXT, content TEXT, time INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Saves one device row of a login in user_message, keyed by loginId and deviceNumber; with a
     * null deviceNumber every row of the login is changed. A null value leaves its column as it
     * is. unbind empties the rows' device number, so the device no longer counts as bound. When
     * no row matches (and it is not an unbind) a new row is added.
     */
    public void saveUserMessage(String userName, String loginId, String btImei, String btMac,
                                String bindToken, String carTypeName, boolean unbind,
                                int deviceState, String deviceNumber, int carTypeId,
                                String deviceVersion, String deviceImei, String deviceNick,
                                String deviceType, String deviceIccid, String deviceSelector) {
        ContentValues values = new ContentValues();
        putIfSet(values, "user_name", userName);
        putIfSet(values, "bt_imei", btImei);
        putIfSet(values, "bt_mac", btMac);
        putIfSet(values, "bind_token", bindToken);
        putIfSet(values, "car_type_name", carTypeName);
        values.put("device_state", deviceState);
        values.put("car_type_id", carTypeId);
        putIfSet(values, "device_version", deviceVersion);
        putIfSet(values, "device_imei", deviceImei);
        putIfSet(values, "device_nike", deviceNick);
        putIfSet(values, "device_type", deviceType);
        putIfSet(values, "device_iccid", deviceIccid);
        putIfSet(values, "device_selector", deviceSelector);
        if (unbind) {
            values.put("bind_device_number", "");
        }
        SQLiteDatabase db = getWritableDatabase();
        int rows;
        if (deviceNumber == null) {
            rows = db.update("user_message", values, "login_id = ?", new String[]{loginId});
        } else {
            rows = db.update("user_message", values, "login_id = ? AND bind_device_number = ?",
                    new String[]{loginId, deviceNumber});
        }
        if (rows == 0 && !unbind) {
            values.put("login_id", loginId);
            putIfSet(values, "bind_device_number", deviceNumber);
            db.insert("user_message", null, values);
        }
    }

    private static void putIfSet(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    /**
     * The rows of table whose keyCol is keyVal, each as column name to value. notEmptyCol, when
     * given, keeps only rows where that column is not empty; deviceNumber, when given, keeps only
     * that device's row.
     */
    public ArrayList<HashMap<String, String>> queryList(String table, String keyCol, String keyVal,
                                                        String notEmptyCol, String deviceNumber) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (keyVal == null) {
            return list;
        }
        StringBuilder where = new StringBuilder(keyCol + " = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(keyVal);
        if (notEmptyCol != null) {
            where.append(" AND ").append(notEmptyCol).append(" IS NOT NULL AND ")
                    .append(notEmptyCol).append(" != ''");
        }
        if (deviceNumber != null) {
            where.append(" AND bind_device_number = ?");
            args.add(deviceNumber);
        }
        try (Cursor c = getReadableDatabase().query(table, null, where.toString(),
                args.toArray(new String[0]), null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(rowOf(c));
            }
        }
        return list;
    }

    /**
     * The value of col in the row of table whose keyCol is keyVal and whose device number is
     * deviceNumber; null when there is no such row.
     */
    public Object queryValue(String table, String keyCol, String keyVal, String col,
                             String deviceNumber) {
        if (keyVal == null || deviceNumber == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().query(table, new String[]{col},
                keyCol + " = ? AND bind_device_number = ?", new String[]{keyVal, deviceNumber},
                null, null, "_id")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The stored login: login_id, token, user_name, user_password and time (ms). Null when nothing
     * is stored, or when the stored row has neither password nor token (the user logged out).
     */
    public HashMap<String, String> getLoginInfo() {
        try (Cursor c = getReadableDatabase().query(LOGIN_TABLE, null, null, null, null, null,
                null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            HashMap<String, String> row = rowOf(c);
            if (TextUtils.isEmpty(row.get("user_password")) && TextUtils.isEmpty(row.get("token"))) {
                return null;
            }
            return row;
        }
    }

    /**
     * Replaces the stored login with this one, stamped with the current time. Logout passes an
     * empty password and no token.
     */
    public void updateLoginInfo(String userName, String loginId, String password, String token) {
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("login_id", loginId);
        values.put("user_password", password);
        values.put("token", token);
        values.put("time", String.valueOf(System.currentTimeMillis()));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(LOGIN_TABLE, null, null);
            db.insert(LOGIN_TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The car type called name (exact), or whose name contains it (not exact); null when none.
     */
    public CarTypeInfo findCarType(String name, boolean exact) {
        String where = exact ? "name = ?" : "name LIKE ?";
        String arg = exact ? name : "%" + name + "%";
        try (Cursor c = getReadableDatabase().query(CAR_TYPE_TABLE, new String[]{"id", "logo"},
                where, new String[]{arg}, null, null, null)) {
            return c.moveToFirst() ? new CarTypeInfo(c.getString(0), c.getString(1)) : null;
        }
    }

    /** Adds an entry to the operation log; type 0 is a car command, 1 a login event. */
    public void insertLog(OperationLog log, int type) {
        ContentValues values = new ContentValues();
        values.put("user_name", log.getUserName());
        values.put("login_id", log.getLoginId());
        values.put("content", log.getContent());
        values.put("time", log.getTime());
        values.put("type", type);
        getWritableDatabase().insert(LOG_TABLE, null, values);
    }

    /** Deletes every row of table. */
    public void clearTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    private static HashMap<String, String> rowOf(Cursor c) {
        HashMap<String, String> row = new HashMap<>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            row.put(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
        }
        return row;
    }
}
