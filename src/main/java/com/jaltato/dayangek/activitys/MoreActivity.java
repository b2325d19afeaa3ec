package com.jaltato.dayangek.activitys;

import android.os.Bundle;

/**
 * The "更多功能" (more functions) screen of the car page.
 */
public class MoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("更多功能");
    }
}
