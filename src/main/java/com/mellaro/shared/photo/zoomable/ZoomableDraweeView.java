/*
 * Touches go to a scale detector, a pan detector and an optional tap detector. Pinch and pan both
 * edit one transform matrix, and keepInBounds clamps its translation and invalidates, so onDraw
 * applies the matrix to the whole canvas before the Drawee draws. zoomTo and getScale are
 * package-visible, so DoubleTapGestureListener can zoom around a tap. While zoomed, each touch
 * event decides again whether the parent may intercept.
 */
package com.mellaro.shared.photo.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

/**
 * A Fresco DraweeView showing its image fitted, which the user can pinch to zoom (1x to 4x) and
 * drag while zoomed. Taps go to the tap listener's GestureDetector.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    private static final float MAX_SCALE = 4f;

    /**
     * Starts as the identity, scale 1, showing the FIT_CENTER image as laid out; only uniform
     * scales and translations are applied, so MSCALE_X is the zoom.
     */
    private final Matrix transform = new Matrix();
    private final float[] values = new float[9];
    private boolean allowTouchInterceptionWhileZoomed = true;
    /**
     * Kept so that a tap detector created later by setTapListener gets the same setting.
     */
    private boolean isLongpressEnabled = true;
    private GestureDetector tapDetector;
    private final GestureDetector panDetector;
    private final ScaleGestureDetector scaleDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build());
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // When not zoomed there is nothing to pan, so the drag is not consumed.
                if (getScale() <= 1f) {
                    return false;
                }
                transform.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event; multiplying by the current
                // zoom gives an absolute target, which zoomTo clamps to 1..4.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * When true, a parent such as a ViewPager may take over a drag while zoomed once the image's
     * edge is reached; when false it never may while zoomed.
     */
    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        allowTouchInterceptionWhileZoomed = allow;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        isLongpressEnabled = enabled;
        if (tapDetector != null) {
            tapDetector.setIsLongpressEnabled(enabled);
        }
    }

    /**
     * The listener gets the taps, double taps (it is also the double-tap listener) and, if
     * enabled, long presses.
     */
    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        tapDetector = new GestureDetector(getContext(), listener);
        tapDetector.setIsLongpressEnabled(isLongpressEnabled);
    }

    float getScale() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    void zoomTo(float scale, float focusX, float focusY) {
        scale = Math.max(1f, Math.min(scale, MAX_SCALE));
        // Example: at 3x, a target of 1.5 gives factor 0.5 around the focus point.
        float factor = scale / getScale();
        transform.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /**
     * Keeps the zoomed view covering itself: no gap at any edge.
     */
    private void keepInBounds() {
        transform.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // The bounds are in view coordinates: at scale 2 in a view 1000 wide, MTRANS_X is held in
        // -1000..0, so the scaled content always covers 0..1000.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        values[Matrix.MTRANS_X] = Math.max(minX, Math.min(values[Matrix.MTRANS_X], 0));
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(values[Matrix.MTRANS_Y], 0));
        transform.setValues(values);
        invalidate();
    }

    private boolean atHorizontalEdge() {
        transform.getValues(values);
        float x = values[Matrix.MTRANS_X];
        // True when the scaled content's left or right edge lies within half a pixel of the view's
        // edge.
        return x >= -0.5f || x <= getWidth() - getWidth() * values[Matrix.MSCALE_X] + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning is skipped while a pinch is in progress.
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        if (tapDetector != null) {
            tapDetector.onTouchEvent(event);
        }
        if (getScale() > 1f && getParent() != null) {
            // While zoomed, the parent is kept from intercepting unless interception is allowed
            // and an edge has been reached; at 1x this method makes no request.
            getParent().requestDisallowInterceptTouchEvent(!allowTouchInterceptionWhileZoomed || !atHorizontalEdge());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore confine the transform to this view's own drawing.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
