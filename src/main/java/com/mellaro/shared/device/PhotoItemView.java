/*
 * Builds one photo cell for a grid of files. The cell content comes from the cell_photo layout, a
 * grid-mode FileMenu is laid over the whole cell, and two thin views draw a border along the
 * bottom and right edges. The check icon reacts only while the cell is in editing mode. While the
 * menu is showing, the cell stops intercepting touches, so they reach its children.
 */
package com.mellaro.shared.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.R;
import com.mellaro.shared.explorer.FileMenu;
import com.mellaro.shared.explorer.MenuListItemView;

public class PhotoItemView extends MenuListItemView {
    private View mBorder1;
    private View mBorder2;

    public PhotoItemView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        // With a null parent, the layout_ attributes on the root of cell_photo are not applied;
        // size and position come from this class's own measure and layout code.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.cell_photo, null);
        flMenu = new FileMenu(getContext());
        flMenu.isGrid = true;

        flMenu.setOnMenuClickListener(new FileMenu.OnMenuClickListener() {
            @Override
            public void onMenuClick(int menuIndex) {

            }
        });

        contentView.findViewById(R.id.cell_iv_check).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the check icon are ignored outside editing mode.
                if (editing) {
                    onCellChecked();
                }
            }
        });

        mBorder1 = new View(getContext());
        mBorder1.setBackgroundResource(R.color.border);
        mBorder2 = new View(getContext());
        mBorder2.setBackgroundResource(R.color.border);

        // Children draw in the order they are added, so the borders come last and sit on top of
        // the content and the menu.
        addView(contentView);
        addView(flMenu);
        addView(mBorder1);
        addView(mBorder2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The border thickness is one unit of scaledDensity, truncated to whole pixels: at 2.0 it
        // is 2 px, and at 1.5 it is 1 px.
        float density = getResources().getDisplayMetrics().scaledDensity;
        if (flMenu != null) {
            flMenu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // The first border is full width and one unit tall; the second is one unit wide and full
        // height.
        mBorder1.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(1 * density), MeasureSpec.EXACTLY));
        mBorder2.measure(MeasureSpec.makeMeasureSpec((int)(1 * density), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;

        if (flMenu != null) {
            flMenu.layout(0, 0, width, height);
        }

        float density = getResources().getDisplayMetrics().scaledDensity;
        // The bottom border takes the last rows of the cell: with a height of 200 and a density of
        // 2, it spans y 198 to 200. The right border takes the last columns in the same way.
        mBorder1.layout(0, height - (int)(1 * density), width, height);
        mBorder2.layout(width - (int)(1 * density), 0, width, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while the menu is visible lets touches go to the children instead of
        // being taken by the base class.
        if (flMenu.menuIsVisible()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
