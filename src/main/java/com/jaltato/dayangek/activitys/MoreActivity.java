package com.jaltato.dayangek.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The "更多功能" (more functions) screen of the car page: its row opens the lamp page.
 */
public class MoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addText(buildPage("更多功能"), "灯光控制").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MoreActivity.this, LampActivity.class));
            }
        });
    }
}
