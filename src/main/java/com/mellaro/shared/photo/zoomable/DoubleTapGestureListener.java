package com.mellaro.shared.photo.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap on a ZoomableDraweeView zooms in to 2x at the tap, or back out when zoomed.
 */
public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ZoomableDraweeView draweeView;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) {
        this.draweeView = draweeView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        draweeView.zoomTo(draweeView.getScale() > 1f ? 1f : 2f, e.getX(), e.getY());
        return true;
    }
}
