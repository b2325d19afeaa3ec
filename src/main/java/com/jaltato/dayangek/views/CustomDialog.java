/*
 * Builds its whole layout in code. A title bar stays hidden until a non-empty title is set. The
 * body holds the message, an optional single-line input and any views subclasses add, followed by
 * equal-width cancel and confirm buttons. Button clicks go through the overridable onConfirmButton
 * and onCancelButton hooks, which by default dismiss and then call the action listener; subclasses
 * override them to change the flow. Title taps reach the listener without closing the dialog, and
 * Back presses notify a separate listener before the normal cancel.
 */
package com.jaltato.dayangek.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's message dialog: a title, a message, an optional input field and a confirm and a
 * cancel button. A button closes the dialog and then tells the action listener. dialogType 1
 * centres the message; layoutType 1 shows it as a large one-line question.
 */
public class CustomDialog extends Dialog {

    /**
     * Confirm and cancel arrive after the dialog has been dismissed; title taps arrive while it
     * stays open.
     */
    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();

        void onTextTitleClick();
    }

    /**
     * Called on a Back press, just before the dialog's own handling.
     */
    public interface OnDialogonBackPressedListener {
        void ononBackPressedListener();
    }

    /**
     * Holds the message, the input and subclass views; kept as a field so addBodyView can append
     * to it.
     */
    private final LinearLayout body;
    private final TextView titleText;
    private final TextView messageText;
    private final EditText inputText;
    private final Button confirmButton;
    private final Button cancelButton;
    private OnDialogActionClickListener actionListener;
    private OnDialogonBackPressedListener backPressedListener;

    public CustomDialog(Context context) {
        super(context);
        // Must run before setContentView; requesting a window feature afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // At least 280 dp wide, however short the message.
        root.setMinimumWidth(dp(280));

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextColor(0xFF333333);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(dp(16), dp(14), dp(16), dp(6));
        // Stays hidden until setTitle receives non-empty text, so an untitled dialog shows no
        // empty bar.
        titleText.setVisibility(View.GONE);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onTextTitleClick();
                }
            }
        });
        root.addView(titleText);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(10), dp(20), dp(10));
        messageText = new TextView(context);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageText.setTextColor(0xFF444444);
        body.addView(messageText);
        inputText = new EditText(context);
        inputText.setSingleLine(true);
        inputText.setVisibility(View.GONE);
        body.addView(inputText);
        root.addView(body);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through the hook so subclasses can replace the default dismiss-and-notify
                // behaviour.
                onCancelButton();
            }
        });
        confirmButton = new Button(context);
        confirmButton.setText("确定");
        confirmButton.setTextColor(0xFF1E88E5);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmButton();
            }
        });
        // Zero width with weight 1 splits the row evenly. When cancel is hidden with GONE, confirm
        // takes the full width.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle because the window title was removed. Null or empty text hides
        // the title view.
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * The title bar's background colour; style 0 writes the title in white on it (a warning),
     * 1 in the normal dark colour.
     */
    public void setTitleStyle(int color, int style) {
        titleText.setBackgroundColor(color);
        titleText.setTextColor(style == 0 ? Color.WHITE : 0xFF333333);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setCancelVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDialogType(int type) {
        // Only the gravity changes; any type other than 1 aligns to the start. setLayoutType also
        // sets the gravity, so whichever of the two runs last wins.
        messageText.setGravity(type == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    public void setLayoutType(int type) {
        // Types other than 1 reset the size to 15 sp, so this also undoes an earlier type 1.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, type == 1 ? 18 : 15);
        messageText.setGravity(type == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    /** Shows or hides the input field; shown, it starts empty with the given hint. */
    public void setInputEnabled(boolean enabled, String hint) {
        inputText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            inputText.setText("");
            inputText.setHint(hint);
        }
    }

    public String getInputText() {
        // Trimmed, so input made only of spaces yields an empty string.
        return inputText.getText().toString().trim();
    }

    public void setActionListener(OnDialogActionClickListener listener) {
        actionListener = listener;
    }

    public void setOnBackPressedListener(OnDialogonBackPressedListener listener) {
        backPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (backPressedListener != null) {
            backPressedListener.ononBackPressedListener();
        }
        // The listener runs first. The default handling then cancels the dialog if it is
        // cancelable.
        super.onBackPressed();
    }

    /** Adds a view below the message and input field. */
    protected void addBodyView(View view) {
        body.addView(view);
    }

    protected void onConfirmButton() {
        // The dialog is already closing when the listener runs, so the listener does not need to
        // dismiss it.
        dismiss();
        if (actionListener != null) {
            actionListener.onConfirmClick();
        }
    }

    protected void onCancelButton() {
        dismiss();
        if (actionListener != null) {
            actionListener.onCancelClick();
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
     */
    protected int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
