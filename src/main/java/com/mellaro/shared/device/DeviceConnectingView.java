/*
 * Shows two images in one frame, one against the left edge and one against the right, each centred
 * vertically. Both image views are created and added in the constructor, so setImageResources can
 * be called at any time after construction. onMeasure takes whatever size the parent offers and
 * measures each image without limits, so each reports the natural size of its drawable. onLayout
 * then places each image using that measured size.
 */
package com.mellaro.shared.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellaro.shared.common.UiUtils;

public class DeviceConnectingView extends FrameLayout {
    private ImageView iv1;
    private ImageView iv2;

    public DeviceConnectingView(@NonNull Context context) {
        super(context);
        init();
    }

    public void setImageResources(int resId1, int resId2){
        iv1.setImageResource(resId1);
        iv2.setImageResource(resId2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec size is used whatever the mode, so even under WRAP_CONTENT the frame fills all
        // the space it is offered.
        setMeasuredDimension(width, height);

        // UNSPECIFIED lets the image report its drawable's own size; the width and height given
        // here are only hints.
        iv1.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        iv2.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
    }

    private void init(){
        iv1 = new ImageView(getContext());
        iv2 = new ImageView(getContext());

        addView(iv1);
        addView(iv2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Each image is placed with its own measured width and height.
        int width = iv1.getMeasuredWidth();
        int height = iv1.getMeasuredHeight();

        // The top offset (b - t - height)/2 centres the image: in a 100 px tall frame a 40 px
        // image starts at 30.
        UiUtils.layoutView(iv1, 0, (b - t - height)/2, width, height);
        width = iv2.getMeasuredWidth();
        height = iv2.getMeasuredHeight();
        // The left offset r - l - width puts the image's right edge on the frame's right edge.
        UiUtils.layoutView(iv2, r - l - width, (b - t - height)/2, width, height);
    }
}
