/*
 * A FrameLayout subclass that adds no behaviour of its own. Each constructor passes its attribute
 * set, or null for the code-only one, to initialize, which reads nothing from it. Measuring is
 * left entirely to FrameLayout.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SegmentControl extends FrameLayout {

    public SegmentControl(@NonNull Context context) {
        super(context);
        initialize(null);
    }

    public SegmentControl(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public SegmentControl(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SegmentControl(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Receives null when the view is created from code without attributes, so any use of attrs
     * here must handle null.
     */
    private void initialize(AttributeSet attrs) {

    }

}
