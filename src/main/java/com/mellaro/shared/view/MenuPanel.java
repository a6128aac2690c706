/*
 * A ViewGroup that lays out added menu views in a grid, filled left to right and then top to
 * bottom. addMenu records the view in menus and sets needLayout, so the next onLayout repositions
 * the children even if the panel's bounds are unchanged. onLayout picks the column count from the
 * width, measures every child, then sizes the rows to fit the height.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MenuPanel extends ViewGroup {

    private boolean needLayout = false;

    private int columns;
    private int rows = 2;
    private int maxRows;
    /**
     * Kept in insertion order; a view's index decides its grid cell.
     */
    private List<View> menus = new ArrayList<View>();
    /**
     * Number of rows scrolled past: every child's top is moved up by this many row heights.
     */
    private int selectedRow = 0;

    public List<View> getMenus() {
        return menus;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public MenuPanel(Context context) {
        super(context);
    }

    public MenuPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addMenu(View menu) {
        menus.add(menu);
        addView(menu);
        needLayout = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!changed && !needLayout)
            return;

        needLayout = false;

        int h = b - t;

        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        float w = r - l;

        // About one column per 100 density units, never fewer than 3. Example: 1080 px wide at
        // scaledDensity 3 is 360 units, so 3 columns; 2400 px at 2 is 1200 units, so 12.
        columns = (int)(w / scaledDensity) / 100;

        if (columns < 3)
            columns = 3;

        // This is the ceiling of menus divided by columns: 7 menus in 3 columns give 2 full rows
        // plus 1, so 3.
        maxRows = menus.size() / columns;

        if (menus.size() % columns > 0)
            maxRows++;

        int menuWidth = (int)(w / columns);
        int menuHeight = (int)(100 * scaledDensity); // 100dp at least

        for (View button : menus) {

            LayoutParams params = button.getLayoutParams();

            // Width is forced to one cell, while height follows the child's own layout params with
            // no limit, so the tallest child can raise menuHeight.
            button.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height));

            int measuredHeight = button.getMeasuredHeight();

            if (menuHeight < measuredHeight)
                menuHeight = measuredHeight;
        }

        int visibleRows = h / menuHeight;
        if (visibleRows == 0)
            visibleRows = 1;

        // If not every row fits, the rows that do fit share the whole height. Example: h 700 and
        // menuHeight 300 give 2 visible rows, and with 3 rows needed each becomes 350 px tall.
        if (visibleRows < maxRows)
            menuHeight = (int) ((float) h / (float) visibleRows);

        for (int i = 0; i < menus.size(); i++) {
            int col = i % columns;
            int row = i / columns;

            View button = menus.get(i);

            int x = menuWidth * col;
            // The child keeps its measured height and is centred vertically within its row cell.
            int y = (row - selectedRow) * menuHeight + ((menuHeight - button.getMeasuredHeight()) / 2);

            button.layout(x, y, x + menuWidth, y + button.getMeasuredHeight());
        }
    }

}
