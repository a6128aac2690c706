/*
 * Asks for Wi-Fi access point details in a dialog built like MessageDialog, with extra SSID and
 * password fields. If accessPoint is null, the user types an SSID and an optional password, and a
 * new AccessPoint is built from them. If accessPoint is set, the SSID field is hidden, and the
 * password field shows only for a secured point. On confirm the input is checked first; if it
 * fails, the dialog stays open. If it passes, the AccessPoint goes to onConfirm as objectInfo and
 * the dialog closes. Both buttons close the dialog whatever allowDismiss is.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.view.DialogButton;
import com.mellaro.shared.view.PasswordBox;

public class APBridgingDialog extends MessageDialog {
    /**
     * Must be set before the view is created; null means manual entry mode.
     */
    public AccessPoint accessPoint;
    protected PasswordBox dlg_ap_password;
    protected EditText dlg_ap_ssid;

    @Override
    protected View initContentView(LayoutInflater inflater) {
        //Inflate View
        View view;
        view = inflater.inflate(R.layout.dialog_ap_bridging, null);
        dlg_icon = (ImageView) view.findViewById(R.id.dlg_icon);
        dlg_title = (TextView) view.findViewById(R.id.dlg_title);
        dlg_message = (TextView) view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = (DialogButton) view.findViewById(R.id.dlg_cancel);
        dlg_confirm = (DialogButton) view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);
        dlg_ap_password = (PasswordBox)view.findViewById(R.id.dlg_ap_password);
        dlg_ap_ssid = (EditText)view.findViewById(R.id.dlg_ap_ssid);

        dlg_ap_password.setSecured(true);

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

        // Field visibility is decided once, at view creation, so setting accessPoint later does
        // not change which fields show.
        if (accessPoint == null) {
            dlg_ap_ssid.setVisibility(View.VISIBLE);
        } else {
            dlg_ap_ssid.setVisibility(View.GONE);
            if (!accessPoint.secured) {
                dlg_ap_password.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }

        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // Same button rules as the base class: if both buttons are hidden, the whole panel goes;
        // if one is hidden, it goes with its divider.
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
                // With confirm hidden, cancel gets MATCH_PARENT params so it fills the button
                // panel.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(params);
            }
        }

        // Unlike the base class, cancel always closes the dialog.
        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                dismiss();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When accessPoint is given, ap is the same object, so its password field is
                // overwritten in place with the typed text.
                AccessPoint ap = accessPoint;
                if (ap == null) {
                    ap = new AccessPoint();
                    ap.ssid = dlg_ap_ssid.getText().toString();
                    ap.password = dlg_ap_password.getText().toString();
                    // A point the user typed in counts as secured exactly when a password was
                    // entered; an empty password makes it open.
                    ap.secured = !TextUtils.isEmpty(ap.password);
                    // An empty SSID returns early: the listener is not called and the dialog stays
                    // open.
                    if (TextUtils.isEmpty(ap.ssid)) {
                        return;
                    }
                } else {
                    ap.password = dlg_ap_password.getText().toString();
                    // A secured point with an empty password is rejected. An unsecured point
                    // passes with whatever text the hidden box holds.
                    if (ap.secured && TextUtils.isEmpty(ap.password)) {
                        return ;
                    }
                }
                // After a passing check the dialog always closes, whatever allowDismiss is.
                onConfirm(ap);
                dismiss();
            }
        });

        return view;
    }
}
