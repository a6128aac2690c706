/*
 * Shows a photo thumbnail that fills the view, with a tappable check icon in the top-right corner
 * and two small text labels stacked at the bottom-right that start hidden. onMeasure takes the
 * size the parent passes and forces the image to exactly that size, while the icon and labels
 * measure to their natural size. onLayout then places each child by hand from those measured
 * sizes. Taps on the icon are passed to the listener with this whole view as the source, and
 * setChecked swaps the icon's drawable.
 */
package com.mellaro.shared.photo;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class CheckedImageView extends FrameLayout {
    public SimpleDraweeView imageView;
    public SimpleDraweeView iconView;
    public TextView text_dimension;
    public TextView text_time;

    /**
     * Receives icon taps with this view as the argument; while null, taps do nothing.
     */
    private OnClickListener checkedListener = null;

    public CheckedImageView(@NonNull Context context) {
        super(context);

        imageView = new SimpleDraweeView(context);
        iconView = new SimpleDraweeView(context);
        text_dimension = new TextView(context);
        // Both labels are hidden below, so this sample text only shows if a caller makes a label
        // visible without setting its own text.
        text_dimension.setText("1000x1000");
        text_dimension.setTextColor(Color.WHITE);
        text_dimension.setHintTextColor(Color.GRAY);
        text_dimension.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

        text_time = new TextView(context);
        text_time.setText("2018-01-01 00:00:00");
        text_time.setTextColor(Color.WHITE);
        text_time.setHintTextColor(Color.GRAY);
        text_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

        addView(imageView);
        addView(iconView);
        addView(text_dimension);
        addView(text_time);

        // The icon starts with the unchecked drawable.
        setChecked(false);

        text_dimension.setVisibility(View.GONE);
        text_time.setVisibility(View.GONE);

        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkedListener != null)
                {
                    checkedListener.onClick(CheckedImageView.this);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever the mode, so this view always takes the size it is
        // offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // UNSPECIFIED lets the icon and labels report their natural size, which onLayout reads to
        // anchor them to the right edge.
        iconView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        text_dimension.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        text_time.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Children are laid out in this view's own coordinates, so only the box size matters, not
        // its offset in the parent.
        int width = r-l;
        int height = b-t;
        int w = imageView.getMeasuredWidth();
        int h = imageView.getMeasuredHeight();

        UiUtils.layoutView(imageView, 0, 0, w, h);
        w = iconView.getMeasuredWidth();
        h = iconView.getMeasuredHeight();
        // If the width is 300, the icon is 40 wide and getPixel(8) returns 16, the icon's left
        // edge is 300 - 40 - 16 = 244, near the top-right corner.
        UiUtils.layoutView(iconView, width-w-UiUtils.getPixel(8), UiUtils.getPixel(8), w, h);

        w = text_time.getMeasuredWidth();
        h = text_time.getMeasuredHeight();
        UiUtils.layoutView(text_time, width-w-UiUtils.getPixel(8), height-h-UiUtils.getPixel(4), w, h);

        w = text_dimension.getMeasuredWidth();
        h = text_dimension.getMeasuredHeight();
        // Both labels share the right margin, but this one is lifted 14 above the bottom instead
        // of 4, so it sits over the time label.
        UiUtils.layoutView(text_dimension, width-w-UiUtils.getPixel(8), height-h-UiUtils.getPixel(14), w, h);
    }

    public void setOnCheckedListener(OnClickListener listener) {
        checkedListener = listener;
    }

    /**
     * No checked state is stored here; callers keep track of it and call this to update the icon.
     */
    public void setChecked(boolean c) {
        if (c) {
            iconView.setImageResource(R.drawable.file_check_on);
        } else {
            iconView.setImageResource(R.drawable.file_check_off);
        }
    }
}
