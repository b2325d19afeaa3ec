package com.jaltato.dayangek.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A modal busy indicator: a LoadingView in a dialog that the back key does not close.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new LoadingView(context, null));
        setCancelable(false);
    }
}
