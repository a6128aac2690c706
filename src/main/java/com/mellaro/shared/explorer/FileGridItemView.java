/*
 * Grid cell for a file: it inflates the cell_grid_file layout, overlays a FileMenu in grid mode
 * and draws a thin bottom line and right line as borders. The action button calls showFullMenu,
 * and the check icon calls onCellChecked only while editing, both methods of MenuListItemView.
 * While the menu is visible the cell stops intercepting touches, so they reach its children.
 */
package com.mellaro.shared.explorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.R;

public class FileGridItemView extends MenuListItemView {
    @Override
    protected void init() {
        super.init();

        // Inflated without a parent, so layout params declared on the XML root are not applied.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.cell_grid_file, null);

        flMenu = new FileMenu(getContext());
        flMenu.isGrid = true;
        flMenu.setOnMenuClickListener(new FileMenu.OnMenuClickListener() {
            @Override
            public void onMenuClick(int id) {
                onFileMenuClicked(id);
            }
        });

        button_action = contentView.findViewById(R.id.cell_iv_action);
        button_action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullMenu();
            }
        });

        View cellIvCheck = contentView.findViewById(R.id.cell_iv_check);
        cellIvCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    onCellChecked();
                }
            }
        });

        mBorder1 = new View(getContext());
        mBorder1.setBackgroundResource(R.color.border);
        mBorder2 = new View(getContext());
        mBorder2.setBackgroundResource(R.color.border);

        addView(contentView);
        addView(flMenu);
        addView(mBorder1);
        addView(mBorder2);
    }

    private View mBorder1;
    private View mBorder2;

    public FileGridItemView(Context context) {
        super(context);
    }

    public FileGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileGridItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileGridItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        final float scaleDensity = getResources().getDisplayMetrics().scaledDensity;

        // The menu overlay is measured to cover the whole cell.
        if (flMenu != null) {
            flMenu.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }

        mBorder1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (1.0f * scaleDensity), MeasureSpec.EXACTLY));
        mBorder2.measure(MeasureSpec.makeMeasureSpec((int) (1.0f * scaleDensity), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skips relayout unless the bounds changed or the needLayout flag asks for it.
        if (!changed && !needLayout) {
            return;
        }

        super.onLayout(changed, l, t, r, b);
        // From here r and b hold the cell's width and height in its own coordinates.
        r = r - l;
        b = b - t;

        if (flMenu != null) {
            flMenu.layout(0, 0, r, b);
        }

        final float scaleDensity = getResources().getDisplayMetrics().scaledDensity;
        // Bottom border runs along the lower edge and right border along the right edge; (int)
        // scaleDensity matches the thickness measured in onMeasure.
        mBorder1.layout(0, b - (int) scaleDensity, r, b);
        mBorder2.layout(r - (int) scaleDensity, 0, r, b);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns false while the menu shows, so touch events go on to the child views, including
        // the menu, instead of being taken by the cell.
        if (flMenu.menuIsVisible()) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }


}
