package com.jaltato.dayangek.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.jaltato.dayangek.log.LogUtils;

import java.io.File;

public class AppUtils {

    /** Suffix of the authority of the manifest's FileProvider that hands the APK to the installer. */
    private static final String FILE_PROVIDER = ".fileprovider";

    /**
     * The versionName of the package, or "" when it is not installed.
     */
    public static String getVersionName(String packageName, Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.i("AppUtils", "--getVersionName--" + e.getMessage());
        }
        return "";
    }

    /**
     * Asks Android's package installer to install the APK at path.
     */
    public static void installApk(String path, Context context) {
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
