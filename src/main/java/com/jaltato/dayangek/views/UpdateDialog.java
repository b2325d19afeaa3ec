/*
 * Shows an AlertDialog built from title and message fields, and forwards its two buttons to an
 * optional listener. Set both fields before the dialog is created. After that, setMessage also
 * updates the showing dialog, while setTitle only changes the field.
 */
package com.jaltato.dayangek.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to install a new version: a title, the version text, and confirm and cancel,
 * which go to the update listener.
 */
public class UpdateDialog extends DialogFragment {

    public interface onUpdateListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Default title, used unless setTitle runs before onCreateDialog.
     */
    private String title = "版本更新";
    private String message;
    private onUpdateListener updateListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
        // getDialog is null before onCreateDialog, so the instanceof test also covers that case;
        // the stored message is then used at creation.
        if (getDialog() instanceof AlertDialog) {
            ((AlertDialog) getDialog()).setMessage(message);
        }
    }

    public void setUpdateListener(onUpdateListener listener) {
        updateListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder reads title and message at this moment. Each button dismisses the dialog
        // (AlertDialog's default) and calls the listener only if one was set.
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (updateListener != null) {
                            updateListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (updateListener != null) {
                            updateListener.onCancel();
                        }
                    }
                })
                .create();
    }
}
