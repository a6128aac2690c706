/*
 * Vertical LinearLayout that builds its own column of TextViews for exposure readouts instead of
 * inflating a layout. Every constructor calls init, so the children exist however the view is
 * created. The TextView fields are public so callers can set their text directly.
 */
package com.mellaro.shared.dslr.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DSLRInfoView extends LinearLayout {

    public DSLRInfoView(Context context) {
        super(context);
        init();
    }

    public DSLRInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DSLRInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, which this annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DSLRInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    public TextView text_mode;
    public TextView text_aperture;
    public TextView text_shutter;
    public TextView text_iso;
    public TextView text_wb;
    public TextView text_ev;
    public TextView text_flength;
    public TextView text_focusMode;

    private void init() {
        setOrientation(VERTICAL);
        text_mode = new TextView(getContext());
        text_aperture = new TextView(getContext());
        text_shutter = new TextView(getContext());
        text_iso = new TextView(getContext());
        text_ev = new TextView(getContext());
        text_flength = new TextView(getContext());
        text_focusMode = new TextView(getContext());


        text_aperture = new TextView(getContext());
        text_wb = new TextView(getContext());

        // Add order fixes the top-to-bottom order: mode, aperture, shutter, ISO, white balance,
        // EV, focal length, focus mode.
        addView(text_mode);
        addView(text_aperture);
        addView(text_shutter);
        addView(text_iso);
        addView(text_wb);
        addView(text_ev);
        addView(text_flength);
        addView(text_focusMode);
    }
}
