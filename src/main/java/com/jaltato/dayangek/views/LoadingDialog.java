package com.jaltato.dayangek.views;

import android.app.Dialog;
import android.content.Context;

/**
 * A busy dialog. UpdateService only keeps a field of this type (closing it when shown) and opens
 * none.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
