/*
 * A flat dialog button with a transparent background whose colours follow its state. When enabled
 * the text is black, and when disabled it is gray. Pressing fills the button with the theme colour
 * and white text, and release or cancel switches it to a white background with black text.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mellaro.shared.R;

public class DialogButton extends AppCompatButton {

    public DialogButton(Context context) {
        super(context);

        init();
    }

    public DialogButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DialogButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setTextColor(getResources().getColor(R.color.black));
        } else {
            setTextColor(getResources().getColor(R.color.textGray));
        }
    }

    /**
     * While disabled the touch is not consumed and no press colouring happens. Otherwise the
     * colours change first, and the superclass then handles the event so normal click dispatch
     * still runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundResource(R.color.theme);
                setTextColor(getResources().getColor(R.color.white));
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundResource(R.color.white);
                setTextColor(getResources().getColor(R.color.black));
                break;
            case MotionEvent.ACTION_CANCEL:
                setBackgroundResource(R.color.white);
                setTextColor(getResources().getColor(R.color.black));
                break;
        }
        return super.onTouchEvent(event);
    }
}
