/*
 * Shows one image, fetched with Glide, in a dialog without a title bar. A tap on the image or a
 * tap outside the dialog closes it.
 */
package com.jaltato.dayangek.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows an advertisement image loaded from its URL; a tap on it closes the dialog.
 */
public class CustomADVDialog extends Dialog {

    private final ImageView imageView;

    public CustomADVDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(imageView);
        setCanceledOnTouchOutside(true);
    }

    public void showImage(String url) {
        // Glide loads asynchronously, so the dialog can appear before the picture does. A second
        // call swaps the image inside the open dialog.
        Glide.with(getContext()).load(url).into(imageView);
        // This guard allows repeated calls while the dialog is already open.
        if (!isShowing()) {
            show();
        }
    }
}
