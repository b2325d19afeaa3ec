package com.jaltato.dayangek.log;

import android.content.Context;

import java.io.File;

/**
 * Sets up the app's log at start: the folder that the log file goes to once logging is on.
 */
public class LogSetup {

    public static void init(Context context) {
        File dir = context.getExternalFilesDir("log");
        LogUtils.logDir = dir != null ? dir : new File(context.getFilesDir(), "log");
    }
}
