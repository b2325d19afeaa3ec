package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltato.dayangek.update.UpdateManage;

/**
 * The device's smart upgrade ("智能升级"): checks the update server for a newer firmware (OTA) for
 * the connected device's version and downloads it.
 */
public class YunBoxActivity extends BaseActivity {

    private TextView stateText;
    private Button actionButton;
    private UpdateManage updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("智能升级");
        addText(body, "设备版本：" + app.getVersionString());
        stateText = addText(body, "");
        actionButton = new Button(this);
        actionButton.setText("检查更新");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
        body.addView(actionButton);
        updateManager = UpdateManage.getInstance(getApplicationContext());
    }

    private void checkUpdate() {
        actionButton.setEnabled(false);
        stateText.setText("正在检查更新");
        updateManager.checkUpdate(new UpdateManage.UPdateChekLissenner() {
            @Override
            public void updateChekResult(final int state, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 1) {
                            stateText.setText("新版本：" + msg);
                            actionButton.setText("下载升级包");
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    download();
                                }
                            });
                        } else if (state == 2) {
                            stateText.setText("正在下载，请稍后");
                        } else {
                            stateText.setText("已是最新版本");
                        }
                        actionButton.setEnabled(true);
                    }
                });
            }
        }, 1);
    }

    private void download() {
        actionButton.setEnabled(false);
        updateManager.downloadPackage(new UpdateManage.UPdateLissenner() {
            @Override
            public void updateState(final int state, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 3) {
                            stateText.setText("下载中 " + msg + "%");
                        } else if (state == 1) {
                            stateText.setText("升级包下载完成");
                        } else {
                            stateText.setText("下载失败");
                            actionButton.setEnabled(true);
                        }
                    }
                });
            }
        }, 1);
    }
}
