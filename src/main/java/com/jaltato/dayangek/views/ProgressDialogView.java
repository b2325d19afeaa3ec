/*
 * Builds a title-less dialog in code whose vertical layout stacks a bold title, a horizontal bar
 * scaled 0 to 100, and a right-aligned percent label. setTitle writes into the title view, and
 * updateProgress moves the bar and label together. All three views are created in the constructor,
 * so both methods can be called any time after construction.
 */
package com.jaltato.dayangek.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A download's progress: a title, a bar and the percent.
 */
public class ProgressDialogView extends Dialog {

    private final TextView titleText;
    private final ProgressBar progressBar;
    private final TextView percentText;

    public ProgressDialogView(Context context) {
        super(context);
        // Requested before setContentView, as the platform requires for window features, so the
        // window's own title bar is dropped and the title appears only in titleText.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);
        // The minimum width is 14 paddings, e.g. 14 × 20 dp = 280 dp, so the dialog does not
        // shrink to fit its short texts.
        root.setMinimumWidth(pad * 14);
        titleText = new TextView(context);
        titleText.setTextColor(0xFF333333);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextSize(17);
        root.addView(titleText);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 100, a percent maps straight onto the bar.
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        percentText = new TextView(context);
        percentText.setGravity(Gravity.END);
        percentText.setText("0%");
        root.addView(percentText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    /** percent 0..100 of the file being fetched (what names it, e.g. "apk"). */
    public void updateProgress(int percent, String what) {
        // The what argument is not read; 42 sets the bar to 42 of 100 and the label to "42%".
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
    }
}
