package com.jaltato.dayangek.activitys;

import android.os.Bundle;

/**
 * The settings screen that the title bar's settings button and the mine page open.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("设置");
    }
}
