/*
 * Holds live-view frame geometry: the overall view size, image position and size, focus-area
 * position and size, plus an object rectangle value, a zoom level and an optional bitmap.
 */
package com.mellaro.shared.dslr.core.liveview;

import android.graphics.Bitmap;

public class LiveViewImage{

    public int liveViewWidth;
    public int liveViewHeight;
    // 图像坐标位置
    public int imageX;
    public int imageY;
    // 图像宽高尺寸
    public int imageWidth;
    public int imageHeight;
    // 焦点座标
    public int focusX;
    public int focusY;
    // 焦点宽高
    public int focusWidth;
    public int focusHeight;
    public long objectRect;
    public int zoom;

    private Bitmap bitmap = null;

    public  Bitmap getImage() {
        return this.bitmap;
    }
}
