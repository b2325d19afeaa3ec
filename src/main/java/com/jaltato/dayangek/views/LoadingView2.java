package com.jaltato.dayangek.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The car page's busy indicator; it looks like LoadingView.
 */
public class LoadingView2 extends LoadingView {

    public LoadingView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
