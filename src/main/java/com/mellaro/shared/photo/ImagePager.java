/*
 * A ViewPager with the two standard constructors, one for code and one for XML inflation.
 * canScroll passes straight to ViewPager, so detecting scrollable children works the same as in
 * the base class.
 */
package com.mellaro.shared.photo;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ImagePager extends ViewPager {
    static final private String TAG = "ImagePager";

    public ImagePager(Context context) {
        super(context);
    }


    public ImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private Rect imageRect = null;
    private Point startPoint = new Point();


    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }

}
