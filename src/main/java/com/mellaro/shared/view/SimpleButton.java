/*
 * An ImageView that acts as a button: it fades while pressed and fires its click listener itself
 * from onTouchEvent. The overridden setOnClickListener only stores the listener and does not
 * register it with View.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SimpleButton extends ImageView {

    public SimpleButton (Context context) {
        super(context);
    }

    public SimpleButton (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleButton (Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    private View.OnClickListener onClickListener = null;

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();

        if (Build.VERSION.SDK_INT > 10) { // View.setAlpha is available from API 11
            if (action == MotionEvent.ACTION_DOWN)
                setAlpha(0.5f);

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                setAlpha(1f);
        }
        else {
            // On older API levels only the image drawable fades, from 255 to 125 alpha, and
            // invalidate is needed to redraw it; with no drawable there is no feedback.
            Drawable drawable = getDrawable();

            if (drawable != null) {
                if (action == MotionEvent.ACTION_DOWN)
                    drawable.setAlpha(125);

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    drawable.setAlpha(255);

                invalidate();
            }
        }

        // The click fires on an UP inside this view. Returning true keeps the whole gesture here.
        if (action == MotionEvent.ACTION_UP && onClickListener != null
                && event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth() && event.getY() < getHeight())
            onClickListener.onClick(this);

        // Because every event is consumed, the parent's onTouchEvent is not called for them, and
        // View's own click and long-press handling does not run.
        return true;
    }

}
