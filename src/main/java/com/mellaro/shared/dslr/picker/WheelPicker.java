/*
 * Keeps a pixel offset for the scroll position and draws the rows around it, treating the row
 * nearest the middle as selected. While the user drags, touch moves the offset directly. On
 * release a fling or a short snap is handed to the Scroller, and scrollRunnable copies its
 * position into offset each animation frame. When a user-started motion ends, finishScroll snaps
 * offset to a whole row and reports a changed selection. Programmatic changes go through
 * setSelectedItemPosition, which first stops any motion in progress.
 */
package com.mellaro.shared.dslr.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text rows (each item's toString()), the selected one in the middle. The
 * user drags or flings it; when the motion settles on another row the listener is told.
 * setSelectedItemPosition moves the wheel without telling the listener.
 */
public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    /**
     * Accepted by setItemAlign; any other value draws centred, since onDraw falls through to the
     * centre branch.
     */
    private static final int ALIGN_CENTER = 0;
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final int SETTLE_DURATION = 200;

    private List data = new ArrayList();
    private int itemAlign = ALIGN_CENTER;
    private int selectedPosition = 0;
    private OnItemSelectedListener listener;

    private final int itemHeight = UiUtils.getPixel(36);
    private final int textPadding = UiUtils.getPixel(10);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scroll position in pixels: row i is in the middle when offset == i * itemHeight.
     */
    private float offset = 0;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float downY;
    private float lastY;
    private boolean dragging = false;
    /**
     * Set while a motion started by the user runs, so its end reports the row.
     */
    private boolean settling = false;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame copies the scroller's position into offset and reposts itself. When the
            // scroller is done, only a motion flagged by settling ends in finishScroll, so a
            // motion cut short by stopScroll reports nothing.
            if (scroller.computeScrollOffset()) {
                offset = scroller.getCurrY();
                invalidate();
                postOnAnimation(this);
            } else if (settling) {
                settling = false;
                finishScroll();
            }
        }
    };

    public WheelPicker(Context context) {
        super(context);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        paint.setTextSize(UiUtils.getPixel(18));
    }

    /**
     * 0 centre, 1 left, 2 right.
     */
    public void setItemAlign(int align) {
        itemAlign = align;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The selection stays where it was, moved onto the last row if the list is now shorter.
     */
    public void setData(List data) {
        // A null list becomes an empty one, and re-applying the old position clamps it and stops
        // any running motion.
        this.data = data != null ? data : new ArrayList();
        setSelectedItemPosition(selectedPosition);
    }

    public void setSelectedItemPosition(int position) {
        stopScroll();
        // offset is rebuilt from the clamped row, so the wheel jumps there without animation and
        // without calling the listener.
        selectedPosition = clampPosition(position);
        offset = selectedPosition * itemHeight;
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * The row the wheel last settled on, the same as getSelectedItemPosition.
     */
    public int getCurrentItemPosition() {
        return selectedPosition;
    }

    private int clampPosition(int position) {
        // Keeps position in 0..size-1; an empty list gives 0 because the outer max wins over
        // min(position, -1).
        return Math.max(0, Math.min(position, data.size() - 1));
    }

    private int maxOffset() {
        // The offset that centres the last row, or 0 for an empty or one-row list; with itemHeight
        // 90 and 10 rows it is 810.
        return Math.max(0, (data.size() - 1) * itemHeight);
    }

    private void stopScroll() {
        scroller.forceFinished(true);
        settling = false;
        removeCallbacks(scrollRunnable);
    }

    private void startScroll(int finalOffset) {
        // Scroller works in whole pixels, so the current offset is rounded and the distance to
        // finalOffset is measured from that rounded start.
        scroller.startScroll(0, Math.round(offset), 0, finalOffset - Math.round(offset), SETTLE_DURATION);
        settling = true;
        removeCallbacks(scrollRunnable);
        postOnAnimation(scrollRunnable);
    }

    private void finishScroll() {
        // Rounds to the nearest row: with itemHeight 90 and offset 140, 140/90 is about 1.56,
        // which gives row 2, and offset becomes 180.
        int position = clampPosition(Math.round(offset / itemHeight));
        offset = position * itemHeight;
        invalidate();
        // The listener hears only of a real change; settling back on the same row stays silent.
        if (position != selectedPosition) {
            selectedPosition = position;
            if (listener != null) {
                listener.onItemSelected(this, data.get(position), position);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel returns false for every touch, so it never starts a drag and the event
        // goes elsewhere.
        if (data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement within touchSlop is ignored; once past it, lastY restarts at the
                // current point so the wheel does not jump by the slop distance.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = event.getY();
                }
                if (dragging) {
                    // Moving the finger down lowers offset and shows earlier rows; the result is
                    // clamped to 0..maxOffset, so a drag never overscrolls.
                    offset = Math.max(0, Math.min(offset - (event.getY() - lastY), maxOffset()));
                    lastY = event.getY();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system maximum fling speed, read
                // before the tracker is recycled and dropped.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A fling needs a real drag ending in UP faster than the minimum fling speed; a
                // tap, a cancel or a slow release just snaps to the nearest row.
                if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    // Velocity is negated because offset grows as the finger moves up, and the
                    // fling is bounded to 0..maxOffset.
                    scroller.fling(0, Math.round(offset), 0, Math.round(-velocity), 0, 0, 0, maxOffset());
                    // The fling ends on a row.
                    scroller.setFinalY(clampPosition(Math.round((float) scroller.getFinalY() / itemHeight)) * itemHeight);
                    settling = true;
                    removeCallbacks(scrollRunnable);
                    postOnAnimation(scrollRunnable);
                } else {
                    startScroll(clampPosition(Math.round(offset / itemHeight)) * itemHeight);
                }
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * 5, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        // Only rows that can reach the visible area are drawn, plus one spare row on each side,
        // with both ends clamped to the list.
        int first = Math.max(0, (int) Math.floor((offset - centerY) / itemHeight) - 1);
        int last = Math.min(data.size() - 1, (int) Math.ceil((offset + centerY) / itemHeight) + 1);
        int middle = Math.round(offset / itemHeight);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2;

        float x;
        if (itemAlign == ALIGN_LEFT) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft() + textPadding;
        } else if (itemAlign == ALIGN_RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight() - textPadding;
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x = getWidth() / 2f;
        }

        int selectedColor = UiUtils.getColor(R.color.textWhite);
        int otherColor = UiUtils.getColor(R.color.wheelGray);
        for (int i = first; i <= last; i++) {
            // Places row i's centre relative to the middle: with centerY 225, itemHeight 90 and
            // offset 180, row 2 sits at 225 and row 3 at 315.
            float y = centerY + i * itemHeight - offset;
            // Rows fade towards the top and bottom edges.
            float distance = centerY > 0 ? Math.min(1f, Math.abs(y - centerY) / centerY) : 0;
            paint.setColor(i == middle ? selectedColor : otherColor);
            // Opacity falls linearly with distance from the centre but never below 20%; a row
            // halfway to the edge draws at alpha 128.
            paint.setAlpha(Math.round(255 * Math.max(0.2f, 1f - distance)));
            Object item = data.get(i);
            canvas.drawText(item == null ? "" : item.toString(), x, y + baselineShift, paint);
        }
    }
}
