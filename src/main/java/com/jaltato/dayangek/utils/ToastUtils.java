package com.jaltato.dayangek.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts at a given gravity; one shared instance, called as ToastUtils.instance from Java
 * and Kotlin alike.
 */
public class ToastUtils {

    public static final ToastUtils instance = new ToastUtils();

    private ToastUtils() {
    }

    public void show(Context context, String text, int gravity) {
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
