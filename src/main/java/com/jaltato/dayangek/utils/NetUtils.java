/*
 * Asks ConnectivityManager for the active network. A missing service and no active network both
 * count as not connected.
 */
package com.jaltato.dayangek.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltato.dayangek.log.LogUtils;

public class NetUtils {

    /** True when a network is connected; the result is logged. */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        LogUtils.log("NetUtils", "---network connected = " + connected);
        return connected;
    }
}
