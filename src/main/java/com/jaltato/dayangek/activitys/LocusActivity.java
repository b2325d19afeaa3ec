package com.jaltato.dayangek.activitys;

import android.os.Bundle;

/**
 * The car's track screen that the car page opens (with "type" 1 for one of its two items).
 */
public class LocusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("行车轨迹");
    }
}
