/*
 * Handles the internal cache folder, plus the external one when Android reports it. getCacheSize
 * walks each tree and adds up file lengths. formatCacheSize scales that MB figure and picks a
 * unit. clearCache deletes each folder's contents but keeps the folders themselves.
 */
package com.jaltato.dayangek.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache: the contents of its internal and external cache folders.
 */
public class CacheUtils {

    /** Size of the cache in MB. */
    public static double getCacheSize(Context context) {
        long bytes = 0;
        for (File dir : cacheDirs(context)) {
            bytes += sizeOf(dir);
        }
        // The total is in MB as a double: 3145728 bytes gives 3.0.
        return bytes / (1024.0 * 1024.0);
    }

    /** The cache size with its unit, e.g. "0.00KB", "12.50MB", "1.20GB". */
    public static String formatCacheSize(Context context) {
        // The MB figure goes back to KB first. For example, 0.5 MB gives 512 KB, shown as
        // "512.00KB". 1536 MB gives mb = 1536, which is not below 1024, so "1.50GB" is shown.
        double kb = getCacheSize(context) * 1024;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fMB", mb);
        }
        return String.format(Locale.US, "%.2fGB", mb / 1024);
    }

    /** Deletes everything in the cache folders; false when something could not be deleted. */
    public static boolean clearCache(Context context) {
        boolean ok = true;
        for (File dir : cacheDirs(context)) {
            File[] children = dir.listFiles();
            // listFiles is null for a missing or unreadable folder. That folder is skipped without
            // making the result false.
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // &= rather than && means every child is still attempted after one deletion fails.
                ok &= delete(child);
            }
        }
        return ok;
    }

    private static File[] cacheDirs(Context context) {
        File external = context.getExternalCacheDir();
        return external == null ? new File[]{context.getCacheDir()}
                : new File[]{context.getCacheDir(), external};
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        // A directory, or a path that does not exist, ends up here. A null listing adds 0.
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The children's results are not checked, but a child that survives leaves the folder
        // non-empty, so this delete returns false.
        return file.delete();
    }
}
