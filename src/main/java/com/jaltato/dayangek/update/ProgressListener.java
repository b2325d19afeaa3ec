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
    public void onDownLoadProgress(int currentStep, String b, long downProcess, File file) {
        LogUtils.log("update", "--code--*=" + currentStep + ",currentStep = " + b + ",file = " + (file == null ? "" : file.getAbsolutePath()) + ",downProcess = " + downProcess);
        if (currentStep == 2) {
            if (downloadRunnable.listener != null) {
                downloadRunnable.listener.updateState(-1, null);
            }
        } else if (currentStep == 3) {
            if (downloadRunnable.listener != null) {
                downloadRunnable.listener.updateState(3, downProcess + "");
            }
        } else if (currentStep == 4) {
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
