/*
 * Single shared manager for app and OTA updates. checkUpdate fetches the update JSON on a new
 * thread, keeps it in updateInfo and reports a state code to the caller; when nothing new is found
 * it starts UpdateService for the logo check. downloadPackage then uses that stored updateInfo in
 * a DownloadRunnable, and the downloading flag makes checkUpdate answer 2 while a download runs.
 * buildRemoteDir derives the per-device server folder from the version string.
 */
package com.jaltato.dayangek.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.ftp.FTP;
import com.jaltato.dayangek.ftp.FTPContants;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.service.UpdateService;
import com.jaltato.dayangek.utils.AppUtils;

import org.json.JSONObject;

public class UpdateManage {

    private static final String TAG = "update";
    /**
     * Created by the first getInstance call and kept afterwards; the context passed on that first
     * call is the one held.
     */
    private static UpdateManage instance;
    Context context;
    String downloadDir = "";
    FTP ftp;
    public JSONObject updateInfo;
    /**
     * Written by the download thread and read by callers of checkUpdate, hence volatile.
     */
    volatile boolean downloading = false;
    private PhoneApplication app;

    private UpdateManage(Context context) {
        if (ftp == null) {
            ftp = new FTP();
        }
        this.context = context;
        this.app = (PhoneApplication) context.getApplicationContext();
        // Packages are saved in an Update folder beside the external cache dir.
        this.downloadDir = context.getExternalCacheDir().getParent() + "/Update/";
    }


    public static UpdateManage getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManage(context);
        }

        return instance;
    }

    /**
     * Builds UPDATE_PATH/ plus characters 0-1 and 3-5 of the version, e.g. "AB-CDE-1234567" gives
     * UPDATE_PATH/AB/CDE/; a version shorter than 13 characters leaves both parts empty, giving
     * UPDATE_PATH///. A null or empty version means the local version string.
     */
    public String buildRemoteDir(Context context, String version) {
        String path = FTPContants.UPDATE_PATH;
        PhoneApplication application = (PhoneApplication) context.getApplicationContext();
        String localVersion = application.getVersionString();
        if (TextUtils.isEmpty(version)) {
            version = localVersion;
        }
        int length = version.length();
        String dir = "";
        String deviceDir = "";
        if (length >= 13) {
            dir = version.substring(0, 2);
            deviceDir = version.substring(3, 6);
        }

        path = path + "/" + dir + "/" + deviceDir + "/";

        return path;
    }

    public void downloadPackage(UPdateLissenner lissenner, int downloadType) {
        // Set before the thread starts, so a check made right after sees the download.
        downloading = true;
        Thread thread = new Thread(new DownloadRunnable(this, lissenner, downloadType));
        thread.start();
    }

    public void checkUpdate(UPdateChekLissenner listener, int checkType) {

        // State 2 tells the caller a download is running; no new check starts and updateInfo is
        // left as it is.
        if (downloading) {
            if (listener != null) {
                listener.updateChekResult(2, null);
            }
        } else {
            // The listener is called from this new thread, not from the thread that called
            // checkUpdate.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (ftp == null) {
                        ftp = new FTP();
                    }
                    if (checkType == 0) {//通过APP更新版本
                        updateInfo = ftp.getUpdateInfo(FTPContants.UPDATE_PATH, context);
                    } else {//OTA 更新，检测版本信息
                        updateInfo = ftp.getUpdateInfo(buildRemoteDir(context, null), context);
                    }

                    LogUtils.log(TAG, "---updateChek--" + (updateInfo == null ? "--chek is null--" : updateInfo.toString()));
                    String apkName = null;
                    if (updateInfo != null) {
                        String cloudVersion = updateInfo.optString("versionName");
                        String ota = updateInfo.optString("ota_version");
                        // optInt yields 0 when the key is absent, so a newer APK counts as forced
                        // (state 6) unless the server sends a nonzero apk_version_hini; otherwise
                        // it is reported as state 1 below.
                        int apkVersionHint = updateInfo.optInt("apk_version_hini");
                        if (checkType == 0) {
                            //服务器版本比本地大时本地更新
                            if (compareVersion(cloudVersion, AppUtils.getVersionName(context.getPackageName(), context)) > 0) {
                                apkName = cloudVersion;
                            }
                            //Apk 强制更新
                            if (apkVersionHint == 0 && !TextUtils.isEmpty(apkName)) {
                                if (listener != null) {
                                    listener.updateChekResult(6, apkName);
                                }
                                return;
                            }
                        } else if (checkType == 1) {
                            PhoneApplication application = (PhoneApplication) context.getApplicationContext();
                            if (!TextUtils.isEmpty(ota)) {
                                //去掉最后的  . 和更多
                                int index = ota.lastIndexOf(".");
                                String temp = ota.substring(0, index);
                                LogUtils.log(TAG, "---updateChek--ota= " + ota + ",temp = " + temp + ",loactVersion = " + application.getVersionString());
                                if (!temp.equalsIgnoreCase(application.getVersionString())) {
                                    apkName = ota;
                                }
                            }
                        } else {
                            apkName = cloudVersion;
                        }
                    }

                    if (!TextUtils.isEmpty(apkName)) {
                        if (listener != null) {
                            listener.updateChekResult(1, apkName);
                        }
                    } else {
                        // With nothing to install, the logo check in UpdateService is started,
                        // then 0 is reported.
                        Intent intent = new Intent(context, UpdateService.class);
                        context.startService(intent);

                        if (listener != null) {
                            listener.updateChekResult(0, apkName);
                        }

                    }
                }
            }).start();
        }
    }

    /** Compares dotted versions part by part, numbers as numbers, so 1.10 is newer than 1.9. */
    static int compareVersion(String version, String other) {
        // Missing parts count as "0", so "1.2" and "1.2.0" compare equal; non-numeric parts
        // compare as strings, so "1.b" is newer than "1.a". Only the sign of the result matters to
        // callers.
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            String part = i < parts.length ? parts[i] : "0", otherPart = i < otherParts.length ? otherParts[i] : "0";
            int result = part.matches("\\d+") && otherPart.matches("\\d+")
                    ? Long.compare(Long.parseLong(part), Long.parseLong(otherPart)) : part.compareTo(otherPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * States: 0 nothing new, 1 update available with its name, 2 download in progress, 6 forced
     * APK update.
     */
    public interface UPdateChekLissenner {
        void updateChekResult(int state, String file);
    }

    /**
     * States: 0 no update info, 3 progress as text, 1 OTA file path ready, -1 failure.
     */
    public interface UPdateLissenner {
        void updateState(int state, String file);
    }
}
