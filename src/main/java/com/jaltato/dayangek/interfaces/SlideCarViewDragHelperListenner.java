package com.jaltato.dayangek.interfaces;

/**
 * Told by SlideCarViewDragHelper when its knob is slid to the other side; state is the car state
 * the slider showed before the slide.
 */
public interface SlideCarViewDragHelperListenner {

    enum SlideCarViewDragHelperEVENT {
        VIEW_LEFT, VIEW_RIGHT
    }

    void SlideCarViewDragHelperDir(int state, SlideCarViewDragHelperEVENT event);
}
