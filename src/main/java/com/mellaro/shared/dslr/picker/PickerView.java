/*
 * Lays out two WheelPicker wheels side by side in a FrameLayout, with a full-width highlight band
 * across the vertical middle, four corner images pinned to that band's corners and a thumb image
 * centered over everything. Callers address the wheels by section index, 0 for the left wheel and
 * 1 for the right. setData fills a wheel and selects a row, and getSection and
 * getSelectedRowInSection map between wheels and indices. onMeasure sizes every child and onLayout
 * places each one from those measured sizes, so layout depends on the measure pass having run
 * first.
 */
package com.mellaro.shared.dslr.picker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

import java.util.List;

public class PickerView extends FrameLayout {
    private WheelPicker _picker1;
    private WheelPicker _picker2;
    private View _indicator;
    private ImageView _ivc1, _ivc2, _ivc3, _ivc4;
    private ImageView _thumb3;
    /**
     * Height of the highlight band; onLayout also uses it to place the corner images on the band's
     * top and bottom edges.
     */
    private int indicatorHeight = UiUtils.getPixel(56);

    public PickerView(@NonNull Context context) {
        super(context);
        _picker1 = new WheelPicker(context);
        _picker2 = new WheelPicker(context);
        _picker1.setItemAlign(2);
        _picker2.setItemAlign(1);
        addView(_picker1);
        addView(_picker2);
        _indicator = new View(context);
        _indicator.setBackgroundResource(R.drawable.picker_indicator);
        _ivc1 = new ImageView(context);
        _ivc1.setImageResource(R.drawable.dslr_info_corner1);
        _ivc2 = new ImageView(context);
        _ivc2.setImageResource(R.drawable.dslr_info_corner2);
        _ivc3 = new ImageView(context);
        _ivc3.setImageResource(R.drawable.dslr_info_corner3);
        _ivc4 = new ImageView(context);
        _ivc4.setImageResource(R.drawable.dslr_info_corner4);
        _thumb3 = new ImageView(context);
        _thumb3.setImageResource(R.drawable.picker_thumb1);

        // FrameLayout draws children in the order they were added, so the band, corners and thumb
        // are drawn on top of both wheels.
        addView(_indicator);
        addView(_ivc1);
        addView(_ivc2);
        addView(_ivc3);
        addView(_ivc4);
        addView(_thumb3);
    }

    /**
     * Both wheels share one listener, so a handler that needs to tell them apart can map a wheel
     * back to its index with getSection.
     */
    public void setOnItemSelectedListener(WheelPicker.OnItemSelectedListener listener) {
        _picker1.setOnItemSelectedListener(listener);
        _picker2.setOnItemSelectedListener(listener);
    }

    /**
     * Any section other than 0 or 1 yields null.
     */
    public WheelPicker getWheelPickerInSection(int section) {
        if (section == 0) {
            return _picker1;
        } else if (section == 1) {
            return _picker2;
        }
        return null;
    }

    /**
     * Any section other than 0 or 1 yields -1 rather than a row.
     */
    public int getSelectedRowInSection(int section) {
        if (section == 0) {
            return _picker1.getCurrentItemPosition();
        } else if (section == 1) {
            return _picker2.getCurrentItemPosition();
        }
        return -1;
    }

    /**
     * Matches by identity against the two wheels; any other view, including null, gives -1.
     */
    public int getSection(View view){
        if(view == _picker1){
            return 0;
        }else if(view == _picker2){
            return 1;
        }
        return -1;
    }

    /**
     * The list is set before the selection so that selectedRow indexes into the new data; a
     * section other than 0 or 1 changes nothing but still requests layout.
     */
    public void setData(int section, List data, int selectedRow) {
        if (section == 0) {
            _picker1.setData(data);
            _picker1.setSelectedItemPosition(selectedRow);
        }
        if (section == 1) {
            _picker2.setData(data);
            _picker2.setSelectedItemPosition(selectedRow);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, so the view always takes the full size it is offered.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Each wheel is half the width minus a gap g from getPixel(10); for example w = 1000 and g
        // = 30 gives two wheels 470 wide, leaving 2g between them.
        _picker1.measure(MeasureSpec.makeMeasureSpec(w / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        _picker2.measure(MeasureSpec.makeMeasureSpec(w / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        _indicator.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.EXACTLY));
        // The corner and thumb images are measured UNSPECIFIED so they keep their drawable's own
        // size.
        _ivc1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _ivc2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _ivc3.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _ivc4.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _thumb3.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout's default pass runs first; the layoutView calls below then place each child
        // explicitly.
        super.onLayout(changed, l, t, r, b);
        final int w = r - l;
        final int h = b - t;

        int width = _picker1.getMeasuredWidth();
        int height = _picker1.getMeasuredHeight();
        // The left wheel ends g before the center and the right wheel starts g after it. With w =
        // 1000, g = 30 and width 470, they span 0 to 470 and 530 to 1000. Top is 0 because each
        // wheel was measured exactly h tall.
        UiUtils.layoutView(_picker1, w / 2 - width - UiUtils.getPixel(10), (h - height) / 2, width, h);
        UiUtils.layoutView(_picker2, w / 2 + UiUtils.getPixel(10), (h - height) / 2, width, h);

        // With h = 600 and a band 150 tall, the band runs from 225 to 375 and the corners align to
        // those edges.
        int indicator_top = (h - indicatorHeight) / 2;
        width = _indicator.getMeasuredWidth();
        height = _indicator.getMeasuredHeight();
        UiUtils.layoutView(_indicator, (w - width) / 2, (h - height) / 2, width, height);

        // Corner 1 goes at the band's top-left and corner 2 at its top-right.
        width = _ivc1.getMeasuredWidth();
        height = _ivc1.getMeasuredHeight();
        UiUtils.layoutView(_ivc1, 0, indicator_top, width, height);

        width = _ivc2.getMeasuredWidth();
        height = _ivc2.getMeasuredHeight();
        UiUtils.layoutView(_ivc2, w - width, indicator_top, width, height);

        // Corners 4 and 3 hang from the band's bottom edge, on the left and right respectively.
        int indicator_bottom = indicator_top + indicatorHeight;
        width = _ivc4.getMeasuredWidth();
        height = _ivc4.getMeasuredHeight();
        UiUtils.layoutView(_ivc4, 0, indicator_bottom - height, width, height);

        width = _ivc3.getMeasuredWidth();
        height = _ivc3.getMeasuredHeight();
        UiUtils.layoutView(_ivc3, w - width, indicator_bottom - height, width, height);

        // The thumb is centered in the whole view, so it sits over the middle of the band and the
        // gap between the wheels.
        width = _thumb3.getMeasuredWidth();
        height = _thumb3.getMeasuredHeight();
        UiUtils.layoutView(_thumb3, (w - width) / 2, (h - height) / 2, width, height);
    }
}
