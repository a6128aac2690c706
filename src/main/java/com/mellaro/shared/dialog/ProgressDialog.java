/*
 * Builds a dialog view with an icon, title, message, a progress bar and the standard cancel and
 * confirm buttons, all from the inherited settings. The progress bar is exposed so callers can
 * drive it after the view exists. Neither button closes the dialog here: each one only forwards to
 * the inherited onCancel or onConfirm.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.view.DialogButton;

public class ProgressDialog extends MessageDialog {
    /**
     * Public and assigned only in initContentView, so it is null until the content view has been
     * built.
     */
    public ProgressBar dlg_progress;

    @Override
    protected View initContentView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.dialog_progress, null);
        dlg_icon = (ImageView) view.findViewById(R.id.dlg_icon);
        dlg_title = (TextView) view.findViewById(R.id.dlg_title);
        dlg_message = (TextView) view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = (DialogButton) view.findViewById(R.id.dlg_cancel);
        dlg_confirm = (DialogButton) view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);

        dlg_progress = (ProgressBar) view.findViewById(R.id.dlg_progress);
        // Progress values are on a 0–10000 scale, so setProgress(5000) shows half.
        dlg_progress.setMax(10000);

        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
        } else {
            dlg_icon.setVisibility(View.GONE);
        }

        // Unlike the title and message handling in the sibling dialogs, empty text here does not
        // hide these views.
        dlg_title.setText(title);

        dlg_message.setText(message);

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // Same button rules as the other dialogs, except that cancel gets RelativeLayout params to
        // fill the panel when confirm is hidden.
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
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(params);
            }
        }

        // Only reports the cancel. The dialog stays open unless the inherited handler closes it.
        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog.this.onCancel();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null because there is no selection or input to report.
                ProgressDialog.this.onConfirm(null);
            }
        });

        return view;
    }
}
