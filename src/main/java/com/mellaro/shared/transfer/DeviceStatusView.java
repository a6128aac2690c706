/*
 * A FrameLayout subclass with no behaviour of its own: each constructor only forwards its
 * arguments to the matching FrameLayout constructor, so any content comes from children added in
 * XML or code.
 */
package com.mellaro.shared.transfer;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DeviceStatusView extends FrameLayout {
    public DeviceStatusView(@NonNull Context context) {
        super(context);
    }

    public DeviceStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceStatusView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so this one may only be
     * called there.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DeviceStatusView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


}
