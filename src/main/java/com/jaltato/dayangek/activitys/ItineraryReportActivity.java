package com.jaltato.dayangek.activitys;

import android.os.Bundle;

/**
 * The trip report screen that the mine page and the car page's "我的行程" item open.
 */
public class ItineraryReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("我的行程");
    }
}
