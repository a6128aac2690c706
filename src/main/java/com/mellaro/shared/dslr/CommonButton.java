package com.mellaro.shared.dslr;

import android.content.Context;
import android.widget.Button;

/**
 * The plain push button of the DSLR panels.
 */
public class CommonButton extends Button {

    public CommonButton(Context context) {
        super(context);
    }
}
