package com.jaltato.dayangek.activitys;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the image file given as "path" (the welcome logo that UpdateService downloaded) over the
 * whole screen.
 */
public class LogoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.WHITE);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        setContentView(image);
    }
}
