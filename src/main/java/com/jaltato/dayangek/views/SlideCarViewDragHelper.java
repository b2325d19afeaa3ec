/*
 * Draws a track with a centred hint and a knob that slides along it by translationX, and turns a
 * finished drag into a start or stop request. While a drag lasts, onTouchEvent keeps the knob
 * within 0..maxTranslation. On ACTION_UP it compares the side the knob ended on with the side that
 * shownState implies; when they differ, it calls the listener with the state from before the drag.
 * showState then redraws from shownState, which setCarState updates, so the knob settles wherever
 * the resulting state puts it.
 */
package com.jaltato.dayangek.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaltato.dayangek.interfaces.SlideCarViewDragHelperListenner;

/**
 * The start/stop slider of the car page. Its knob sits right while the car runs and left while it
 * is off; dragging it past the middle to the other side tells the listener VIEW_RIGHT (start) or
 * VIEW_LEFT (stop), and the knob then shows the state that the listener sets. Car states:
 * 0 running, 1 starting, 2 off, 3 stopping; -1 goes back to the last running/off state. While
 * starting or stopping the knob does not move.
 */
public class SlideCarViewDragHelper extends FrameLayout {

    private final TextView hintText;
    private final TextView knob;
    private SlideCarViewDragHelperListenner listener;
    /**
     * shownState sets the knob's side, colour and hint; settledState remembers the last 0 or 2 so
     * that setCarState(-1) can return to it. Both start at 2.
     */
    private int shownState = 2;
    private int settledState = 2;
    private boolean dragging = false;
    /**
     * downX and downTranslation are taken at ACTION_DOWN; each move places the knob at
     * downTranslation plus the finger's travel since then.
     */
    private float downX;
    private float downTranslation;

    public SlideCarViewDragHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDDDDDD);
        hintText = new TextView(context);
        hintText.setTextColor(0xFF555555);
        addView(hintText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        knob = new TextView(context);
        knob.setGravity(Gravity.CENTER);
        knob.setTextColor(Color.WHITE);
        addView(knob, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        // At construction the width is 0, so maxTranslation is 0 and the knob sits left whatever
        // the state; onSizeChanged redraws once the sizes are known.
        showState();
    }

    public void setSlideCarViewDragHelperListenner(SlideCarViewDragHelperListenner listener) {
        this.listener = listener;
    }

    public void setCarState(int state) {
        // Only 0 and 2 are remembered; 1, 3 and -1 leave settledState as it was. E.g. 0, then 3,
        // then -1 shows 0 again.
        if (state == 0 || state == 2) {
            settledState = state;
        }
        shownState = state == -1 ? settledState : state;
        showState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The knob takes a third of the width but never less than the height, e.g. 900×120 gives
        // 300, and 300×120 gives 120.
        knob.getLayoutParams().width = Math.max(w / 3, h);
        knob.requestLayout();
        // Posted because the knob's new width applies only after the next layout; calling
        // showState now would compute maxTranslation from the old knob width.
        post(new Runnable() {
            @Override
            public void run() {
                showState();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false while starting or stopping refuses the whole gesture, so no move
                // or up events follow and the knob stays put.
                if (shownState == 1 || shownState == 3) {
                    return false;
                }
                dragging = true;
                downX = event.getX();
                downTranslation = knob.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // E.g. knob at 0, finger down at 50 and now at 170: x = 120, then clamped to
                    // 0..maxTranslation.
                    float x = downTranslation + event.getX() - downX;
                    knob.setTranslationX(Math.max(0, Math.min(maxTranslation(), x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // Past the middle counts as right: with width 900 and knob width 300, the max is
                // 600 and anything above 300 is right.
                boolean right = knob.getTranslationX() > maxTranslation() / 2f;
                boolean wasRight = isRight(shownState);
                // A cancelled gesture, or one ending on the side it started, sends nothing and
                // only snaps the knob back.
                if (right != wasRight && event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    listener.SlideCarViewDragHelperDir(shownState, right
                            ? SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT
                            : SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT);
                }
                // The knob goes where the state the listener set (e.g. starting) puts it, or back.
                showState();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private static boolean isRight(int state) {
        return state == 0 || state == 1;
    }

    private int maxTranslation() {
        // Clamped at 0 so that a knob wider than the track never gives a negative translation.
        return Math.max(0, getWidth() - knob.getWidth());
    }

    private void showState() {
        boolean right = isRight(shownState);
        knob.setTranslationX(right ? maxTranslation() : 0);
        knob.setText(right ? "«" : "»");
        // States 1 and 3 share the orange look; 2 and any unknown value fall to default and show
        // the off look on the left.
        switch (shownState) {
            case 0:
                hintText.setText("左滑熄火");
                knob.setBackgroundColor(0xFF43A047);
                break;
            case 1:
                hintText.setText("启动中...");
                knob.setBackgroundColor(0xFFFB8C00);
                break;
            case 3:
                hintText.setText("熄火中...");
                knob.setBackgroundColor(0xFFFB8C00);
                break;
            default:
                hintText.setText("右滑启动");
                knob.setBackgroundColor(0xFF1E88E5);
                break;
        }
    }
}
