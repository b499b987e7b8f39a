package com.xyz.module.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.module.support.R;
import com.xyz.module.support.view.XyzButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder of the app's prompt dialog: a title, a message and a row of buttons, one per Clickable.
 * The setters chain; build() makes the Dialog, and dismiss() closes it again. The builder itself is
 * handed to each Clickable when its button is pressed.
 */
public class XyzDialog {

    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private boolean cancelable = true;
    private DialogInterface.OnDismissListener onDismissListener;
    private final List<Clickable<?>> clickables = new ArrayList<>();
    private Dialog dialog;

    private XyzDialog(Context context) {
        this.context = context;
    }

    public static XyzDialog create(Context context) {
        return new XyzDialog(context);
    }

    public XyzDialog setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public XyzDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public XyzDialog setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public XyzDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public XyzDialog setMessageText(CharSequence message) {
        return setMessage(message);
    }

    /** Whether Back closes the dialog. */
    public XyzDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public XyzDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    /** Buttons appear in the order they are added. */
    public XyzDialog addButton(Clickable<?> clickable) {
        clickables.add(clickable);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Dialog build() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.support_xyz_dialog);
        TextView titleView = dialog.findViewById(R.id.xyz_dialog_title);
        TextView messageView = dialog.findViewById(R.id.xyz_dialog_message);
        LinearLayout buttons = dialog.findViewById(R.id.xyz_dialog_buttons);
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        for (Clickable clickable : clickables) {
            XyzButton button = new XyzButton(context);
            button.setText(clickable.getLabel(context));
            button.setOnClickListener(v -> clickable.onClick(this, v, clickable));
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            clickable.onBind(button);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(onDismissListener);
        this.dialog = dialog;
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /** One button: its label, what a press does, and a hook to adjust the button once made. */
    public abstract static class Clickable<V extends View> {
        public String getLabel(Context context) {
            return "";
        }

        public void onClick(XyzDialog dialog, View view, Clickable<?> clickable) {
        }

        public void onBind(V view) {
        }
    }
}
