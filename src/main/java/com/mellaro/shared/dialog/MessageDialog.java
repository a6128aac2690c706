/*
 * Shows a dialog with an icon, a title, a message and up to two buttons, all set through public
 * fields before the view is created. onCreateView drops the window title, turns off cancel on
 * outside touch and builds the view through initContentView, which subclasses override. onResume
 * then fixes the window width. Button clicks and system cancels go through the onConfirm and
 * onCancel hooks to an optional OnDialogClickListener. The static factories build dialogs with the
 * cancel button hidden, from strings or from string resource ids.
 */
package com.mellaro.shared.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.view.DialogButton;

public class MessageDialog extends DialogFragment {
    public int identifier;
    public String title;
    public String message;
    public String cancelButtonText;
    public boolean cancelButtonHidden = false;
    public String confirmButtonText;
    public boolean confirmButtonHidden = false;
    /**
     * When false, button clicks still reach the listener but leave the dialog open.
     */
    public boolean allowDismiss = true;
    /**
     * Handed to the listener's onConfirm when the confirm button is clicked.
     */
    public Object objectInfo;
    /**
     * A value of 0 or less hides the icon view.
     */
    public int iconResId;

    protected ImageView dlg_icon;
    protected TextView dlg_title;
    protected TextView dlg_message;
    protected DialogButton dlg_cancel;
    protected DialogButton dlg_confirm;
    protected View button_border;
    protected View dlg_button_panel;
    protected OnDialogClickListener mOnDialogClickListener;

    public interface OnDialogClickListener {
        public abstract void onConfirm(MessageDialog dialog, Object objectInfo);
        public abstract void onCancel(MessageDialog dialog);
    }

    /**
     * The listener may stay null; both hooks check for null before calling it.
     */
    public void setOnDialogClickListner(OnDialogClickListener l) {
        mOnDialogClickListener = l;
    }

    /**
     * Before the view exists, the title is only stored, to be applied at creation. After that, the
     * text view is updated directly, but a title view hidden for an empty title stays hidden.
     */
    public void setTitle(String title) {
        if (dlg_title != null) {
            dlg_title.setText(title);
        } else {
            this.title = title;
        }
    }

    public void setMessage(String message) {
        if (dlg_message != null) {
            dlg_message.setText(message);
        } else {
            this.message = message;
        }
    }

    /**
     * Each factory pair hides cancel, so only confirm shows; the resource-id overloads resolve
     * both strings through UiUtils.getString. Note the argument order: message first, then title.
     */
    public static MessageDialog dialogInfoMessage(String message, String title) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelButtonHidden = true;
        return dialog;
    }

    public static MessageDialog dialogInfoMessage(int messageResId, int titleResId) {
        String title = UiUtils.getString(titleResId);
        String message = UiUtils.getString(messageResId);
        return dialogInfoMessage(message, title);
    }

    public static MessageDialog dialogErrorMessage(String message, String title) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelButtonHidden = true;
        return dialog;
    }

    public static MessageDialog dialogErrorMessage(int messageResId, int titleResId) {
        String title = UiUtils.getString(titleResId);
        String message = UiUtils.getString(messageResId);
        return dialogErrorMessage(message, title);
    }

    public static MessageDialog dialogCompleteMessage(String message, String title) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelButtonHidden = true;
        return dialog;
    }

    public static MessageDialog dialogCompleteMessage(int messageResId, int titleResId) {
        String title = UiUtils.getString(titleResId);
        String message = UiUtils.getString(messageResId);
        return dialogCompleteMessage(message, title);
    }

    public static MessageDialog dialogWarnMessage(String message, String title) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelButtonHidden = true;
        return dialog;
    }

    public static MessageDialog dialogWarnMessage(int messageResId, int titleResId) {
        String title = UiUtils.getString(titleResId);
        String message = UiUtils.getString(messageResId);
        return dialogWarnMessage(message, title);
    }

    public MessageDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removing the title bar must happen before the dialog's content is set, so it is done
        // here ahead of building the view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps no longer cancel the dialog; the back key still can, and that path ends in
        // onCancel(DialogInterface).
        getDialog().setCanceledOnTouchOutside (false);

        return initContentView(inflater);
    }

    @Override
    public void onResume() {
        setWindowLayout();
        super.onResume();
    }

    protected void onConfirm(Object objectInfo) {
        if (mOnDialogClickListener != null) {
            mOnDialogClickListener.onConfirm(this, objectInfo);
        }
    }

    protected void onCancel() {
        if (mOnDialogClickListener != null) {
            mOnDialogClickListener.onCancel(this);
        }
    }

    protected void setWindowLayout() {
        try {
            float density = getResources().getDisplayMetrics().scaledDensity;
            // The width is 270 scaled units: at a scaledDensity of 2 the window is 540 px wide,
            // and its height wraps the content.
            int layout_width = (int) (270 * density);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = layout_width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected View initContentView(LayoutInflater inflater) {
        //Inflate View
        View view;
        view = inflater.inflate(R.layout.dialog_message, null);
        dlg_icon = (ImageView) view.findViewById(R.id.dlg_icon);
        dlg_title = (TextView) view.findViewById(R.id.dlg_title);
        dlg_message = (TextView) view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = (DialogButton) view.findViewById(R.id.dlg_cancel);
        dlg_confirm = (DialogButton) view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);

        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
        } else {
            dlg_icon.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(title)) {
            dlg_title.setVisibility(View.GONE);
        } else {
            dlg_title.setText(title);
        }

        if (TextUtils.isEmpty(message)) {
            dlg_message.setVisibility(View.GONE);
        } else {
            dlg_message.setText(message);
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }

        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // If both buttons are hidden, the whole panel goes. If one is hidden, it goes with the
        // divider between them. With confirm hidden, cancel is stretched to fill the panel.
        if (cancelButtonHidden && confirmButtonHidden) {
            dlg_button_panel.setVisibility(View.GONE);
        } else {
            if (cancelButtonHidden) {
                dlg_cancel.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
            }

            if (confirmButtonHidden) {
                dlg_confirm.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(params);
            }
        }

        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismissing, so it sees the dialog still attached.
                onCancel();
                if (allowDismiss) dismiss();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(objectInfo);
                if (allowDismiss) dismiss();
            }
        });

        return view;
    }

    /**
     * A system cancel, such as the back key, also reaches the onCancel hook. A button-driven
     * dismiss does not pass through here, so the listener hears one cancel per close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancel();
    }
}
