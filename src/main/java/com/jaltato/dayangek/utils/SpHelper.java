/*
 * Getters return the given default when the key is absent.
 */
package com.jaltato.dayangek.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: one SharedPreferences file, so every instance reads and writes the same
 * values.
 */
public class SpHelper {

    private static final String SP_NAME = "dayangek_config";

    private final SharedPreferences sp;

    public SpHelper(Context context) {
        // The application context is used, so holding a SpHelper does not keep an activity alive.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background. A read
        // right after the write sees the new value.
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /** 0 when nothing is stored. */
    public long getLong(String key) {
        return sp.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }
}
