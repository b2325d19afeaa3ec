package com.jaltato.dayangek.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Every level goes to logcat; once saveLog has turned logging on, each line is
 * also appended to a file in the log folder that LogSetup chose.
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "dayangek";

    /** True once logging to a file is on. */
    public static boolean debugEnabled = false;

    static File logDir;
    private static File logFile;

    public static void print(String tag, String msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void record(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void error(String msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    /**
     * Turns logging to a file on: later lines are appended to log_yyyyMMdd.txt in the log folder.
     */
    public static synchronized void saveLog(Context context) {
        logDir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        logFile = new File(logDir, "log_" + day + ".txt");
        debugEnabled = true;
    }

    private static void write(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        if (debugEnabled) {
            append(tag, msg);
        }
    }

    private static synchronized void append(String tag, String msg) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(DEFAULT_TAG, "log file: " + e.getMessage());
        }
    }
}
