/*
 * A TranslateAnimation subclass whose three constructors pass their arguments unchanged to the
 * matching superclass constructor, so its motion is exactly TranslateAnimation's. It adds public
 * fields that callers can set and read on the animation object.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class TranslateAnim extends TranslateAnimation {
    public View view;
    public int x,y,w,h;

    public TranslateAnim(float fromXDelta, float toXDelta, float fromYDelta,
                         float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
    }
    public TranslateAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Each from/to value is read according to its type, as TranslateAnimation defines: absolute
     * pixels, or a fraction of the animated view's or its parent's size.
     */
    public TranslateAnim(int fromXType, float fromXValue, int toXType,
                         float toXValue, int fromYType, float fromYValue, int toYType,
                         float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType,
                toYValue);
    }
}
