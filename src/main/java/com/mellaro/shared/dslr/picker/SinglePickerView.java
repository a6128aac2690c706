/*
 * Single-wheel variant of the same arrangement: one WheelPicker spanning almost the full width
 * under a narrower highlight band, with the four corner images on the band's corners and no thumb.
 * It keeps the section-based methods so callers can treat it like the two-wheel picker, but every
 * section argument except the one to setData is ignored. onMeasure sizes the children, and
 * onLayout places them and reapplies the wheel's selection whenever the bounds change.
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

public class SinglePickerView extends FrameLayout {
    private WheelPicker _picker1;
    private View _indicator;
    private ImageView _ivc1, _ivc2, _ivc3, _ivc4;
    /**
     * Band height; also used by onLayout to place the corner images on the band's top and bottom
     * edges.
     */
    private int indicatorHeight = UiUtils.getPixel(36);

    public SinglePickerView(@NonNull Context context) {
        super(context);
        _picker1 = new WheelPicker(context);
        // Unlike the two-wheel picker, whose wheels use 2 and 1, this single wheel gets alignment
        // value 0.
        _picker1.setItemAlign(0);
        addView(_picker1);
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

        addView(_indicator);
        addView(_ivc1);
        addView(_ivc2);
        addView(_ivc3);
        addView(_ivc4);
    }

    public void setOnItemSelectedListener(WheelPicker.OnItemSelectedListener listener) {
        _picker1.setOnItemSelectedListener(listener);
    }

    /**
     * The section is ignored: every index returns the one wheel.
     */
    public WheelPicker getWheelPickerInSection(int section) {
        return _picker1;
    }

    /**
     * The section is ignored, so any index reports the single wheel's position.
     */
    public int getSelectedRowInSection(int section) {
        return _picker1.getCurrentItemPosition();
    }

    /**
     * Only section 0 loads data and sets the selection, so selectedRow must index into the new
     * list; other sections still request layout.
     */
    public void setData(int section, List data, int selectedRow) {
        if (section == 0) {
            _picker1.setData(data);
            _picker1.setSelectedItemPosition(selectedRow);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // The wheel is w minus a gap g from getPixel(10); for example w = 1000 and g = 30 gives a
        // 970-wide wheel.
        _picker1.measure(MeasureSpec.makeMeasureSpec(w  - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        _indicator.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.EXACTLY));
        _ivc1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _ivc2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _ivc3.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _ivc4.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int w = r - l;
        final int h = b - t;

        int width = _picker1.getMeasuredWidth();
        int height = _picker1.getMeasuredHeight();
        // The wheel is centered horizontally: with w = 1000 and width 970 it starts at 500 - 485 =
        // 15, leaving g/2 on each side.
        UiUtils.layoutView(_picker1, w / 2 - width / 2, (h - height) / 2, width, h);

        // If h = 600 and indicatorHeight is 100, the band spans 250 to 350, and the corners are
        // placed against those two edges.
        int indicator_top = (h - indicatorHeight) / 2;
        width = _indicator.getMeasuredWidth();
        height = _indicator.getMeasuredHeight();
        UiUtils.layoutView(_indicator, (w - width) / 2, (h - height) / 2, width, height);

        width = _ivc1.getMeasuredWidth();
        height = _ivc1.getMeasuredHeight();
        UiUtils.layoutView(_ivc1, 0, indicator_top, width, height);

        width = _ivc2.getMeasuredWidth();
        height = _ivc2.getMeasuredHeight();
        UiUtils.layoutView(_ivc2, w - width, indicator_top, width, height);

        int indicator_bottom = indicator_top + indicatorHeight;
        width = _ivc4.getMeasuredWidth();
        height = _ivc4.getMeasuredHeight();
        UiUtils.layoutView(_ivc4, 0, indicator_bottom - height, width, height);

        width = _ivc3.getMeasuredWidth();
        height = _ivc3.getMeasuredHeight();
        UiUtils.layoutView(_ivc3, w - width, indicator_bottom - height, width, height);

        // When the bounds change, the wheel's own selected position is passed back to
        // setSelectedItemPosition, reapplying the selection after the resize.
        if(changed){
            _picker1.setSelectedItemPosition(_picker1.getSelectedItemPosition());
        }
    }

    /**
     * Returns 0 for any view, including one that is not this picker's wheel.
     */
    public int getSection(View view) {
        return 0;
    }
}
