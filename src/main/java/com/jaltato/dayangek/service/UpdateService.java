/*
 * Keeps the logo and welcome images in step with the server while the service runs. Each start
 * either checks at once or, while the version string is "default" and the device is bound, polls
 * through the main-thread handler every 3 seconds until a real version appears. A check runs
 * CheckUpdateTask on the thread pool: it fetches the update JSON and, when its logo_version
 * differs from the stored one, clears the cache and downloads each named image into downloadDir,
 * recording the new version only when the downloads end well. The checking flag is set in
 * onPreExecute and cleared in onPostExecute, and a connectivity receiver lives from onCreate to
 * onDestroy.
 */
package com.jaltato.dayangek.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.activitys.LogoActivity;
import com.jaltato.dayangek.ftp.FTP;
import com.jaltato.dayangek.ftp.FTPContants;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.update.UpdateManage;
import com.jaltato.dayangek.utils.ImageUtils;
import com.jaltato.dayangek.utils.NetUtils;
import com.jaltato.dayangek.utils.SpHelper;
import com.jaltato.dayangek.views.LoadingDialog;

import java.io.File;

import org.json.JSONObject;

public class UpdateService extends Service {

    /**
     * Message that repeats the same check-or-poll decision that onStartCommand makes.
     */
    private static final int MSG_CHECK = 10;
    private static final int MSG_DISMISS = 1;
    private static final String TAG = "update";
    private LocalBinder binder;
    private FTP ftp;
    private Context context;
    private JSONObject updateJson;
    private String downloadDir;
    private SpHelper spHelper;
    private LoadingDialog loadingDialog;
    /**
     * Bound to the main looper, so polling and dialog dismissal run on the UI thread whichever
     * thread posts the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            int what = msg.what;
            if (what == MSG_CHECK) {
                if (app.getVersionString().equals("default")) {
                    // While the version is still "default" the check is re-posted every 3 seconds
                    // only if the device is bound; otherwise polling stops here until the next
                    // start command. removeMessages first keeps just one pending check in the
                    // queue.
                    if (app.session.deviceBound) {
                        handler.removeMessages(MSG_CHECK);
                        handler.sendEmptyMessageDelayed(MSG_CHECK, 3 * 1000);
                    }
                } else {
                    checkLogo();
                }
            } else {
                if (what == MSG_DISMISS) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    };
    private PhoneApplication app;

    /**
     * Forwards connectivity changes to NetUtils.checkNetwork with the service as context; it is
     * registered in onCreate and removed in onDestroy, so it acts only while the service exists.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.log(TAG, "---broadcast---action = " + action);
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                NetUtils.checkNetwork(UpdateService.this.context);
            }
        }
    };
    /**
     * True from onPreExecute to onPostExecute of the current task; checkLogo reads it on the main
     * thread before starting a task.
     */
    private boolean checking = false;
    /**
     * Shared by the download callbacks; each download resets it, so at the end it tells only
     * whether the last attempted file completed.
     */
    private boolean downloadDone = false;
    private CheckUpdateTask checkTask;
    /**
     * Taken when the service object is built; onPostExecute dismisses the dialog only once at
     * least 1000 ms have passed since then.
     */
    private long startTime = System.currentTimeMillis();

    //开启网络状态广播接收器
    private void listenConnectivity() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
    }

    /*关闭网络状态广播接收器*/
    private void stopListening() {
        unregisterReceiver(networkReceiver);
    }

    public void checkLogo() {

        // restoreLoginState runs each time a check is requested, and its result goes only into the
        // log.
        LogUtils.log(TAG, "---ChekLogo = " + app.restoreLoginState(app.session.loginId));

        // A check already running is left to finish; onPostExecute clears the flag.
        if (!checking) {
            checkTask = new CheckUpdateTask();
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is made once and reused; its getService hands callers in the same process
        // this service instance.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Logo files go to a LOGO_PATH folder beside the external cache dir; onProgressUpdate
        // builds the welcome image path from this same value.
        this.downloadDir = context.getExternalCacheDir().getParent() + "/" + FTPContants.LOGO_PATH + "/";
        app = (PhoneApplication) getApplication();
        spHelper = new SpHelper(this.context);
        // The receiver registered here is unregistered in onDestroy; the two must stay paired,
        // since unregisterReceiver throws for a receiver that is not registered.
        listenConnectivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending MSG_CHECK messages stops the 3-second polling from starting checks
        // after the service is gone.
        handler.removeCallbacksAndMessages(null);
        stopListening();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (app.getVersionString().equals("default")) {
            if (app.session.deviceBound) {
                handler.removeMessages(MSG_CHECK);
                //3秒询问一次
                handler.sendEmptyMessageDelayed(MSG_CHECK, 3 * 1000);
            }
        } else {
            checkLogo();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // new check happens only when something starts the service again.
        return Service.START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        public UpdateService getService() {

            return UpdateService.this;
        }
    }


    /**
     * Raw AsyncTask whose background result is an Integer: 1 when the new logo version was stored,
     * 0 for no info, no change or an incomplete download, -1 when an exception was caught.
     */
    class CheckUpdateTask extends AsyncTask {
        /** Set when any of the logo files fails, so the new logo version is not recorded. */
        private boolean downloadFailed = false;

        @Override
        protected Integer doInBackground(Object[] objects) {
            LogUtils.log(TAG, "---ChekUpdateThread-----doInBackground---");
            app.getVersionString();
            try {
                if (ftp == null) {
                    ftp = new FTP();
                }

                // The remote folder is derived from the local version string by
                // UpdateManage.buildRemoteDir; the same folder is used for every logo file below.
                String remoteDir = UpdateManage.getInstance(context).buildRemoteDir(context, null);

                updateJson = ftp.getUpdateInfo(remoteDir, context);

                LogUtils.log(TAG, "---doInBackground--" + (updateJson == null ? "--chek is null--" : updateJson.toString()));

                if (updateJson == null) {
                    return 0;
                }

                //保存更新信息
                app.getSpHelper().putString("sp_json_type", updateJson.toString());

                String remoteLogoVersion = updateJson.optString("logo_version");
                String logoWelcome = updateJson.optString("logo_welcome");
                String logoBgPath = updateJson.optString("logo_bind_bg");
                String logoIconPath = updateJson.optString("logo_icon");
                String carBgPath = updateJson.optString("logo_car");


                // Stored logo version, "default" when none has been recorded. Example: stored
                // "default" and remote "5" start the downloads; stored "5" with remote "5", or an
                // empty remote version, return 0 at once.
                String local = spHelper.getString("sp_update_app_logo", "default");

                if (!TextUtils.isEmpty(remoteLogoVersion) && !local.equals(remoteLogoVersion)) {
                    //清理本地所有缓存
                    app.clearCache();
                    // The update JSON is written again after clearCache, so the saved info does
                    // not depend on what clearCache removes.
                    app.getSpHelper().putString("sp_json_type", updateJson.toString());

                    //车载欢迎语
                    if (!TextUtils.isEmpty(logoWelcome)) {
                        // Each file is fetched from the same remote folder into downloadDir; a
                        // finished welcome file publishes 1, which opens LogoActivity on the main
                        // thread.
                        ftp.download(UpdateManage.getInstance(context).buildRemoteDir(context, null), logoWelcome, downloadDir, null, new FTP.DownLoadProgressListener() {
                            @Override
                            public void onDownLoadProgress(int step, String message, long progress, File file) {
                                if (step == FTP.STEP_DONE) {
                                    publishProgress(1);
                                    downloadDone = true;
                                } else if (step == FTP.STEP_FAILED) {
                                    downloadFailed = true;
                                }
                            }
                        });
                    }

                    //车载背景图
                    if (!TextUtils.isEmpty(logoBgPath)) {
                        // Resetting before each file means downloadDone ends up describing only
                        // the last file tried, while downloadFailed stays set once any file has
                        // failed.
                        downloadDone = false;
                        ftp.download(UpdateManage.getInstance(context).buildRemoteDir(context, null), logoBgPath, downloadDir, null, new FTP.DownLoadProgressListener() {
                            @Override
                            public void onDownLoadProgress(int step, String message, long progress, File file) {
                                if (step == FTP.STEP_DONE) {
                                    publishProgress(2);
                                    downloadDone = true;
                                } else if (step == FTP.STEP_FAILED) {
                                    downloadFailed = true;
                                }
                            }
                        });
                    }
                    //车载LOGO图
                    if (!TextUtils.isEmpty(logoIconPath)) {
                        downloadDone = false;
                        ftp.download(UpdateManage.getInstance(context).buildRemoteDir(context, null), logoIconPath, downloadDir, null, new FTP.DownLoadProgressListener() {
                            @Override
                            public void onDownLoadProgress(int step, String message, long progress, File file) {
                                if (step == FTP.STEP_DONE) {

                                    publishProgress(3);
                                    downloadDone = true;
                                } else if (step == FTP.STEP_FAILED) {
                                    downloadFailed = true;
                                }
                            }
                        });
                    }
                    //汽车及背景
                    if (!TextUtils.isEmpty(carBgPath)) {
                        downloadDone = false;
                        ftp.download(UpdateManage.getInstance(context).buildRemoteDir(context, null), carBgPath, downloadDir, null, new FTP.DownLoadProgressListener() {
                            @Override
                            public void onDownLoadProgress(int step, String message, long progress, File file) {
                                if (step == FTP.STEP_DONE) {
                                    publishProgress(3);
                                    downloadDone = true;
                                } else if (step == FTP.STEP_FAILED) {
                                    downloadFailed = true;
                                }
                            }
                        });
                    }

                } else {
                    return 0;
                }

                // The version is recorded only when the flags, as they stand after the download
                // calls, show completion and no failure; otherwise 0 is returned and the next
                // check downloads again because the stored version still differs.
                if (downloadDone && !downloadFailed) {
                    downloadDone = false;
                    //标记为已下载完成
                    spHelper.putString("sp_update_app_logo", remoteLogoVersion);
                    return 1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                LogUtils.i(TAG, "---ChekUpdateThread-----doInBackground--eorr-" + e.getMessage());
                // Any exception, such as a failed fetch or download, gives -1 and leaves the
                // stored logo version unchanged.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            LogUtils.log(TAG, "---ChekUpdateThread-----onPostExecute---resulte = " + o);
            // Cleared here on the main thread so that the next checkLogo can start a new task.
            checking = false;
            if (System.currentTimeMillis() - startTime >= 1000) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogUtils.log(TAG, "---ChekUpdateThread-----onPreExecute---");
            checking = true;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            LogUtils.log(TAG, "---ChekUpdateThread-----onProgressUpdate---values = " + values[0]);
            // Only value 1, sent when the welcome file finishes, leads to an action; 2 and 3 are
            // only logged.
            int msg = (int) values[0];

            if (msg == 1) {
                Intent intent = new Intent(context, LogoActivity.class);
                // NEW_TASK is required because the activity is started from the service's context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("path", downloadDir + ImageUtils.WELCOME_FILE);
                context.startActivity(intent);
            }
        }
    }
}
