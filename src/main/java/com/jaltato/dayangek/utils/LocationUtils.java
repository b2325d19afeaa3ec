package com.jaltato.dayangek.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /** True when the GPS or the network location provider is on (Bluetooth scans need one). */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
