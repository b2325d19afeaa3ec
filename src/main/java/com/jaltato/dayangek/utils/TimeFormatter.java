/*
 * Turns a millisecond epoch timestamp into date-time text in the device's default time zone.
 */
package com.jaltato.dayangek.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /** time as "yyyy-MM-dd HH:mm:ss". */
    public static String format(long time) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
