package com.jaltato.dayangek.views;

/**
 * The device code prompt's callback: type 0 brings the entered code as data.
 */
public class DialogView {

    public interface ClickListenerInterface {
        void onclik(int type, String data);
    }
}
