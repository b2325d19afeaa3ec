/*
 * Specialises the shared message dialog for yes/no confirmations. It fixes the centred message
 * layout and adapts a two-method listener onto the base dialog's three-method one, so callers
 * never handle title taps.
 */
package com.jaltato.dayangek.views;

import android.content.Context;

/**
 * A two-button confirmation (exit, unbind, a permission request): title, content, confirm and
 * cancel.
 */
public class BackDialog extends CustomDialog {

    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();
    }

    public BackDialog(Context context) {
        super(context);
        // Type 1 centres the message text horizontally.
        setDialogType(1);
    }

    public void setContent(String content) {
        setMessage(content);
    }

    public void setOnDialogActionClickListener(final OnDialogActionClickListener listener) {
        // A null listener clears the base listener, so both buttons then just close the dialog;
        // title taps are swallowed by the empty method.
        setActionListener(listener == null ? null : new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onConfirmClick() {
                listener.onConfirmClick();
            }

            @Override
            public void onCancelClick() {
                listener.onCancelClick();
            }

            @Override
            public void onTextTitleClick() {
            }
        });
    }
}
