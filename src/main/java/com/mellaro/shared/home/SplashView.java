/*
 * A FrameLayout subclass with no behavior of its own. Each of its four constructors only passes
 * its arguments to the matching FrameLayout constructor, so the view can be created in code or
 * inflated from layout XML, and it lays out its children exactly as FrameLayout does.
 */
package com.mellaro.shared.home;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SplashView extends FrameLayout {
    public SplashView(@NonNull final Context context) {
        super(context);
    }

    public SplashView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SplashView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
