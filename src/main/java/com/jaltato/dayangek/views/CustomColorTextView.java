package com.jaltato.dayangek.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * One of six preset colour swatches (colour ids 1 to 6). A tap selects (highlights) it and reports
 * its id and colour to the listener; setdefState takes the selection away.
 */
public class CustomColorTextView extends TextView {

    public interface CustomColorTextViewListenner {
        void changeColoer(int colorId, int r, int g, int b);
    }

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA,
            Color.WHITE};

    private int colorId = 0;
    private int color = Color.WHITE;
    private CustomColorTextViewListenner listener;

    public CustomColorTextView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(true);
                updateBackground();
                if (listener != null) {
                    listener.changeColoer(colorId, Color.red(color), Color.green(color), Color.blue(color));
                }
            }
        });
        updateBackground();
    }

    public void setColorID(int colorId) {
        this.colorId = colorId;
        if (colorId >= 1 && colorId <= COLORS.length) {
            color = COLORS[colorId - 1];
        }
        updateBackground();
    }

    public int getColorId() {
        return colorId;
    }

    public void setMyOnClickListener(CustomColorTextViewListenner listener) {
        this.listener = listener;
    }

    public void setdefState() {
        setSelected(false);
        updateBackground();
    }

    /** The swatch's colour; the selected (tapped) swatch gets a thick dark border, the others a thin grey one. */
    private void updateBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float density = getResources().getDisplayMetrics().density;
        drawable.setStroke((int) ((isSelected() ? 4 : 1) * density), isSelected() ? Color.DKGRAY : Color.LTGRAY);
        setBackground(drawable);
    }
}
