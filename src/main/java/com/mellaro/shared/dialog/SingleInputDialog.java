/*
 * Shows a dialog with a single text input that can be prefilled, given a hint and switched to
 * secured mode, then returns the typed text on confirm. All settings are public fields that
 * initContentView reads once, so they must be set before the content view is built. Cancel calls
 * onCancel and confirm calls onConfirm with the input's current text, and both then dismiss the
 * dialog.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.view.DialogButton;
import com.mellaro.shared.view.PasswordBox;

public class SingleInputDialog extends MessageDialog {
    /**
     * Text placed in the input when the view is built. Null or empty leaves the input as the
     * layout defines it.
     */
    public String origin_text;
    public String hint;
    /**
     * Passed to the input box's setSecured before any prefill text is applied.
     */
    public boolean secured = false;

    /**
     * Public so callers can reach the input after the view exists. It is null before
     * initContentView runs.
     */
    public PasswordBox dlg_input;

    @Override
    protected View initContentView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.dialog_single_input, null);
        dlg_icon = (ImageView) view.findViewById(R.id.dlg_icon);
        dlg_title = (TextView) view.findViewById(R.id.dlg_title);
        dlg_message = (TextView) view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = (DialogButton) view.findViewById(R.id.dlg_cancel);
        dlg_confirm = (DialogButton) view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);

        dlg_input = (PasswordBox) view.findViewById(R.id.dlg_input);

        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
        } else {
            dlg_icon.setVisibility(View.GONE);
        }


        // The title is shown explicitly when present, so the layout's default visibility does not
        // matter.
        if (TextUtils.isEmpty(title)) {
            dlg_title.setVisibility(View.GONE);
        } else {
            dlg_title.setVisibility(View.VISIBLE);
            dlg_title.setText(title);
        }

        if (!TextUtils.isEmpty(hint)) {
            dlg_input.setHint(hint);
        }

        dlg_message.setText(message);
        if (TextUtils.isEmpty(message)) {
            dlg_message.setVisibility(View.GONE);
        }

        dlg_input.setSecured(secured);
        // Applied after setSecured, so the prefilled text is shown in whichever mode was chosen.
        if (!TextUtils.isEmpty(origin_text)) {
            dlg_input.setText(origin_text);
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // Both buttons hidden removes the panel. When only confirm is hidden, cancel is stretched
        // with LinearLayout params to fill it.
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
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(params);
            }
        }

        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleInputDialog.this.onCancel();
                SingleInputDialog.this.dismiss();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text as a String even when it is empty. It is never null, given that
                // getText returns an object.
                SingleInputDialog.this.onConfirm(SingleInputDialog.this.dlg_input.getText().toString());
                SingleInputDialog.this.dismiss();
            }
        });

        return view;
    }
}
