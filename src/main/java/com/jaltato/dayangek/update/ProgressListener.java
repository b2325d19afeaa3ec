/*
 * Turns FTP download steps into UpdateManage listener states for one DownloadRunnable: -1 on
 * failure, 3 with the progress as text, and on completion either installing the APK for type 0 or
 * reporting state 1 with the file path for type 1.
 */
package com.jaltato.dayangek.update;

import com.jaltato.dayangek.ftp.FTP;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.utils.AppUtils;

import java.io.File;

class ProgressListener implements FTP.DownLoadProgressListener {
    final DownloadRunnable downloadRunnable;

    ProgressListener(DownloadRunnable downloadRunnable) {
        this.downloadRunnable = downloadRunnable;
    }

    @Override
    public void onDownLoadProgress(int step, String message, long progress, File file) {
        LogUtils.log("update", "--code--*=" + step + ",currentStep = " + message + ",file = " + (file == null ? "" : file.getAbsolutePath()) + ",downProcess = " + progress);
        if (step == FTP.STEP_FAILED) {
            if (downloadRunnable.listener != null) {
                downloadRunnable.listener.updateState(-1, null);
            }
        } else if (step == FTP.STEP_PROGRESS) {
            if (downloadRunnable.listener != null) {
                downloadRunnable.listener.updateState(3, progress + "");
            }
        } else if (step == FTP.STEP_DONE) {
            // A finished APK goes straight to the installer and the listener gets no done state;
            // an OTA file is handed to the listener instead, and other types get nothing on
            // completion.
            if (downloadRunnable.downloadType == 0) {//APP更新
                AppUtils.installApk(file.getAbsolutePath(), downloadRunnable.updateManage.context);
            } else if (downloadRunnable.downloadType == 1) {//OTA升级
                if (downloadRunnable.listener != null) {
                    downloadRunnable.listener.updateState(1, file.getAbsolutePath());
                }
            }
        }
    }
}
