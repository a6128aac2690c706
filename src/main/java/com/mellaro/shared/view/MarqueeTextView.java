/*
 * Text view set up to scroll its line as a marquee, repeating up to 5 times. It reports itself as
 * always focused and ignores focus loss for both the view and the window. This keeps the marquee
 * running even when another view holds focus.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontallyScrolling(true);
        setMarqueeRepeatLimit(5);
        setFocusable(true);
    }

    public MarqueeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MarqueeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    // Losing focus is ignored so the marquee keeps scrolling.
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Losing window focus is likewise ignored; only gaining it reaches the superclass.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Always true, so focus checks on this view pass even when another view has focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    
}
