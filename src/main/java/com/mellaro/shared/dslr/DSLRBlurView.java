/*
 * Lays a full-size blur layer behind this frame's other contents; the layer uses radius 25 and a
 * black overlay at alpha 170 of 255, and blurs whatever ViewGroup is passed to setBlurredView. The
 * addView override records every view except the blur layer, so getChildCount and getChildAt
 * report only the content views. onMeasure and onLayout size and place only the blur layer,
 * stretching it over the whole frame.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eightbitlab.blurview.BlurView;
import com.eightbitlab.blurview.SupportRenderScriptBlur;
import com.mellaro.shared.common.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DSLRBlurView extends FrameLayout {

    /**
     * Created and added in the constructor, so it exists before setBlurredView, measure or layout
     * can use it.
     */
    private BlurView blurringView;
    /**
     * Already initialised when the constructor's addView call runs, because field initialisers run
     * right after super(context).
     */
    private List<View> children = new ArrayList<>();

    public DSLRBlurView(@NonNull Context context) {
        super(context);
        blurringView = new BlurView(getContext());
        blurringView.setBlurRadius(25f);
        blurringView.setOverlayColor(Color.argb(170, 0, 0, 0));
        addView(blurringView);
    }

    /**
     * The argument is cast to ViewGroup, so passing any other kind of View throws
     * ClassCastException.
     */
    public void setBlurredView(View blurredView) {
        blurringView.setupWith((ViewGroup)blurredView)
                .setBlurAlgorithm(new SupportRenderScriptBlur(getContext()))
                .setBlurRadius(25f)
                .setHasFixedTransformationMatrix(true);
    }

    // The blur layer is kept out of the reported children.
    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        // The constructor's addView(blurringView) reaches this overload as well, which is why the
        // blur layer is compared here and skipped.
        if (view != blurringView) {
            children.add(view);
        }
        super.addView(view, index, params);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public View getChildAt(int index) {
        // Indexes into the recorded list, so an index at or past its size throws
        // IndexOutOfBoundsException.
        return children.get(index);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, so wrap_content also yields the parent's full
        // offer.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        blurringView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layer spans the frame's own box: for l=10, r=310 it is 300 wide starting at 0.
        UiUtils.layoutView(blurringView, 0, 0, r - l, b - t);
    }
}
