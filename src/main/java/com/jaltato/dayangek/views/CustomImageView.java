/*
 * Builds itself in code: a frame stacking the icon and a hidden spinner, filling the remaining
 * height, above a small centred label. Icon and label are read from the android:src and
 * android:text XML attributes. The selection flag is kept apart from View state and applied
 * together with its colours. setMode dims the icon, shows the spinner and turns clicks off.
 */
package com.jaltato.dayangek.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A control button of the car page: an image (android:src) with a label (android:text). Selected
 * (the car is started, armed, ...) it is highlighted; mode 1 shows it busy while a command runs
 * and takes no taps until mode 0.
 */
public class CustomImageView extends LinearLayout {

    /**
     * TypedArray indexes follow this order: 0 is src, 1 is text.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView imageView;
    private final ProgressBar busyBar;
    private final TextView labelText;
    /**
     * The view's own copy of the selected state; getMySelected reads this field rather than
     * View.isSelected.
     */
    private boolean mySelected = false;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        FrameLayout frame = new FrameLayout(context);
        imageView = new ImageView(context);
        frame.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        busyBar = new ProgressBar(context);
        busyBar.setVisibility(View.GONE);
        frame.addView(busyBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 lets the image frame fill whatever height the label leaves.
        addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
        labelText = new TextView(context);
        labelText.setGravity(Gravity.CENTER);
        labelText.setTextSize(12);
        addView(labelText);
        // Recycled right after reading, because TypedArray instances are pooled.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        imageView.setImageDrawable(a.getDrawable(0));
        labelText.setText(a.getText(1));
        a.recycle();
        showSelected();
    }

    /**
     * The label is replaced on every call, and a null label clears the text.
     */
    public void setMySelected(boolean selected, String label) {
        mySelected = selected;
        labelText.setText(label);
        showSelected();
    }

    public boolean getMySelected() {
        return mySelected;
    }

    /** 0 normal, 1 busy. */
    public void setMode(int mode) {
        boolean busy = mode == 1;
        busyBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        imageView.setAlpha(busy ? 0.4f : 1f);
        // Any mode other than 1 restores clicks. setOnClickListener makes a view clickable again,
        // so a listener set while busy re-enables taps.
        setClickable(!busy);
    }

    private void showSelected() {
        // ViewGroup.setSelected also passes the state to the icon and label, so state-list
        // drawables in them follow it.
        setSelected(mySelected);
        setBackgroundColor(mySelected ? 0xFFD6E9FF : Color.TRANSPARENT);
        labelText.setTextColor(mySelected ? 0xFF1E88E5 : 0xFF555555);
    }
}
