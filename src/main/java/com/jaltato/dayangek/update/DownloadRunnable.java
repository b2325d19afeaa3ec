/*
 * Performs one package download on a worker thread for UpdateManage, picking the remote folder and
 * file name from the cached update info and the download type, and handing progress to a
 * ProgressListener. It keeps the manager's downloading flag true while it works and clears it once
 * the download call returns or fails.
 */
package com.jaltato.dayangek.update;

import com.jaltato.dayangek.ftp.FTP;
import com.jaltato.dayangek.ftp.FTPContants;
import com.jaltato.dayangek.log.LogUtils;

class DownloadRunnable implements Runnable {
    final UpdateManage.UPdateLissenner listener;
    final int downloadType;
    final UpdateManage updateManage;

    DownloadRunnable(UpdateManage updateManage, UpdateManage.UPdateLissenner listener, int downloadType) {
        this.updateManage = updateManage;
        this.listener = listener;
        this.downloadType = downloadType;
    }

    @Override
    public void run() {
        // Without update info there is nothing to fetch, so the flag is cleared and state 0 is
        // reported.
        if (updateManage.updateInfo == null) {
            updateManage.downloading = false;
            if (listener != null) {
                listener.updateState(0, null);
            }
            return;
        }
        try {

            updateManage.downloading = true;
            if (updateManage.ftp == null) {
                updateManage.ftp = new FTP();
            }
            String remoteDir = "";
            String localDir = updateManage.downloadDir;
            String packageName = updateManage.updateInfo.getString("apkName");
            // Type 0 fetches the file named by "apkName" from UPDATE_PATH; type 1 fetches the
            // "ota_version" file from the device folder; any other type keeps an empty remote
            // folder and the apkName file.
            if (downloadType == 0) {
                remoteDir = FTPContants.UPDATE_PATH;
                packageName = updateManage.updateInfo.getString("apkName");
            } else if (downloadType == 1) {
                remoteDir = updateManage.buildRemoteDir(updateManage.context, null);
                packageName = updateManage.updateInfo.getString("ota_version");
            }

            updateManage.ftp.download(remoteDir, packageName, localDir, null, new ProgressListener(DownloadRunnable.this));

        } catch (Exception e) {
            // JSONObject.getString throws when a key is missing, which also ends here as state -1.
            LogUtils.log("update", "--erorr---" + e.getMessage());
            if (listener != null) {
                listener.updateState(-1, null);
            }
        }
        updateManage.downloading = false;
    }
}
