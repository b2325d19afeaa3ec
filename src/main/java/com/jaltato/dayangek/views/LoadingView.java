/*
 * Builds a vertical, centred overlay in code: a spinner above a white caption, on a translucent
 * dark background with 16 dp padding.
 */
package com.jaltato.dayangek.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A busy indicator over a page: a spinner and "加载中...". Shown and hidden by visibility.
 */
public class LoadingView extends LinearLayout {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels by the screen density, e.g. 16 × 2.0 = 32 px; the cast drops
        // any fraction.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xAA000000);
        // Being clickable, the overlay consumes the touches meant for views beneath it while it is
        // visible.
        setClickable(true);
        addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        addView(text);
    }
}
