/*
 * An AppCompatEditText that masks its text as a password once setSecured(true) is called. A tap in
 * the right-hand padding area then switches between masked and plain text. The toggle is checked
 * in onTouchEvent before the normal editing handling, which always still runs.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mellaro.shared.common.Utils;

public class PasswordBox extends AppCompatEditText {

    /**
     * False by default, so taps do not toggle anything until setSecured(true).
     */
    private boolean isSecured = false;

    public PasswordBox(Context context) {
        super(context);
    }

    public PasswordBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getActionMasked();

        if (isSecured && action == MotionEvent.ACTION_UP && isEnabled()) {

            // The total right padding includes any right compound drawable, so the tap zone covers
            // that drawable. Example: width 600 and total right padding 80 give bound 520, and a
            // release at x 540 toggles.
            final int bound = getWidth() - getTotalPaddingRight();

            final int x = (int)event.getX();

            // Tapping the right padding area toggles password visibility
            if (x > bound) {

                if (Utils.hasAttribute(getInputType(), InputType.TYPE_TEXT_VARIATION_PASSWORD))
                    setInputType(InputType.TYPE_CLASS_TEXT);
                else
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // Moves the caret to the end of the text after the input type change.
                setSelection(getText().length());
            }
        }

        return super.onTouchEvent(event);
    }

    public void setSecured(boolean value) {
        isSecured = value;

        if (isSecured) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else {
            // Turning security off also removes every compound drawable and leaves plain text
            // input.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }
}
