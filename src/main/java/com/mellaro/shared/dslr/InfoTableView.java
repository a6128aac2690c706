/*
 * Wraps a TableView in a decorative frame made of two thin lines along the top and bottom edges,
 * an outer and an inner set of corner images, and the list inset in the middle. getAdapter,
 * setAdapter and reloadData forward to the inner TableView, which InfoPanel uses as its data
 * source. Children are added with the lines first and the list last, so the list draws above the
 * frame pieces.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

public class InfoTableView extends FrameLayout {
    private static final String TAG = "InfoTableView";

    /**
     * border1 spans the full view and border2 is inset getPixel(12) on every side; border3 and
     * border4 are the top and bottom lines.
     */
    private InfoBorder border1, border2;
    private View border3, border4;
    private TableView listView;

    public InfoTableView(@NonNull Context context) {
        super(context);
        listView = new TableView(context);

        border1 = new InfoBorder(context);
        border2 = new InfoBorder(context);

        border3 = new View(context);
        border4 = new View(context);

        border3.setBackgroundResource(R.color.infoBorder);
        border4.setBackgroundResource(R.color.infoBorder);

        addView(border3);
        addView(border4);
        addView(border1);
        addView(border2);
        addView(listView);
    }

    public TableViewAdapter getAdapter() {
        return listView.getAdapter();
    }

    public void setAdapter(TableViewAdapter adapter) {
        listView.setAdapter(adapter);
    }


    /**
     * Like InfoPanel, this view takes the full offered size in both directions, and each child is
     * then sized exactly from it.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        // The lines are getPixel(2) narrower than the view and getPixel(1) tall. Because onLayout
        // starts them at x = getPixel(1), getPixel(1) stays free at each end.
        border3.measure(MeasureSpec.makeMeasureSpec(widthSize - UiUtils.getPixel(2), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UiUtils.getPixel(1), MeasureSpec.EXACTLY));

        border4.measure(MeasureSpec.makeMeasureSpec(widthSize - UiUtils.getPixel(2), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UiUtils.getPixel(1), MeasureSpec.EXACTLY));

        border1.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        // Shrinking by 24 and laying out at 12 centers the inner corners: in a 346-wide view they
        // run from 12 to 334.
        border2.measure(MeasureSpec.makeMeasureSpec(widthSize - UiUtils.getPixel(24), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize - UiUtils.getPixel(24), MeasureSpec.EXACTLY));

        // The list loses getPixel(72) in each direction and is placed at getPixel(36), so a 346 by
        // 392 frame holds a centered 274 by 320 list.
        int listWidth = widthSize - UiUtils.getPixel(72);
        int listHeight = heightSize - UiUtils.getPixel(72);
        listView.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = border3.getMeasuredWidth();
        int height = border3.getMeasuredHeight();
        UiUtils.layoutView(border3, UiUtils.getPixel(1), 0, width, height);

        width = border4.getMeasuredWidth();
        height = border4.getMeasuredHeight();
        // Places the bottom line in the last getPixel(1) of the view's height.
        UiUtils.layoutView(border4, UiUtils.getPixel(1), b - t - UiUtils.getPixel(1), width, height);

        width = border1.getMeasuredWidth();
        height = border1.getMeasuredHeight();
        UiUtils.layoutView(border1, 0, 0, width, height);

        width = border2.getMeasuredWidth();
        height = border2.getMeasuredHeight();
        UiUtils.layoutView(border2, UiUtils.getPixel(12), UiUtils.getPixel(12), width, height);

        width = listView.getMeasuredWidth();
        height = listView.getMeasuredHeight();
        UiUtils.layoutView(listView, UiUtils.getPixel(36), UiUtils.getPixel(36), width, height);
    }

    /**
     * Forwarding to the inner TableView makes it query the adapter again.
     */
    public void reloadData() {
        listView.reloadData();
    }

    /**
     * Places four images, one in each corner, at their own intrinsic size.
     */
    private class InfoBorder extends FrameLayout {
        private ImageView iv1, iv2, iv3, iv4;

        public InfoBorder(@NonNull Context context) {
            super(context);
            iv1 = new ImageView(context);
            iv2 = new ImageView(context);
            iv3 = new ImageView(context);
            iv4 = new ImageView(context);

            iv1.setImageResource(R.drawable.dslr_info_corner1);
            iv2.setImageResource(R.drawable.dslr_info_corner2);
            iv3.setImageResource(R.drawable.dslr_info_corner3);
            iv4.setImageResource(R.drawable.dslr_info_corner4);

            addView(iv1);
            addView(iv2);
            addView(iv3);
            addView(iv4);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(widthSize, heightSize);
            // UNSPECIFIED lets each image measure to its own drawable size instead of stretching
            // to the frame.
            for (int i=0; i<getChildCount(); i++) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            }
        }

        /**
         * iv1 goes top-left, iv2 top-right, iv3 bottom-right and iv4 bottom-left, each flush with
         * its two edges.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;

            int width_child = iv1.getMeasuredWidth();
            int height_child = iv1.getMeasuredHeight();
            UiUtils.layoutView(iv1, 0, 0, width_child, height_child);

            width_child = iv2.getMeasuredWidth();
            height_child = iv2.getMeasuredHeight();
            UiUtils.layoutView(iv2, width - width_child, 0, width_child, height_child);

            width_child = iv3.getMeasuredWidth();
            height_child = iv3.getMeasuredHeight();
            UiUtils.layoutView(iv3, width - width_child, height - height_child, width_child, height_child);

            width_child = iv4.getMeasuredWidth();
            height_child = iv4.getMeasuredHeight();
            UiUtils.layoutView(iv4, 0, height - height_child, width_child, height_child);
        }
    }
}
