/*
 * Base class for function panels that returns true from onTouchEvent, consuming every touch so it
 * is not passed on to views behind the panel.
 */
package com.mellaro.shared.dslr.functions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.mellaro.shared.dslr.DSLRBlurView;

public class FunctionBasePanel extends DSLRBlurView {

    public FunctionBasePanel(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
