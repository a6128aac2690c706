/*
 * Turns raw touches on a grid, whose cells may be MenuListItemView views, into taps, horizontal
 * swipes and vertical swipes. On a down event it records the start point and the touched cell, and
 * it dismisses menus open on other cells. A move past a density-scaled slop fixes the gesture: a
 * horizontal one drives the touched cell's floating menu and a vertical one calls
 * OnHeaderScrollListener. On release, a tap becomes a click through performCellClick. Every event
 * still ends in the base GridView handling, which does the scrolling. In multi-column mode the
 * column count comes from the view width and is recalculated after layouts that change size or
 * item count.
 */
package com.mellaro.shared.explorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class SwipeGridView extends GridView
{
    private static final String TAG = "SwipeGridView";

    public int rowHeight = 130;
    /**
     * Target cell width in pixels; calculateColumns divides the view width by it to get the column
     * count.
     */
    public int referredRowWidth = 140;

    private OnHeaderScrollListener onHeaderScrollListener;
    /**
     * The gesture codes are ordered: the move handler treats any value up to
     * GESTURE_TYPE_SINGLE_TAP as still undecided, so NONE and SINGLE_TAP must stay the two lowest.
     */
    private static final int GESTURE_TYPE_NONE = 0;
    private static final int GESTURE_TYPE_SINGLE_TAP = 1;
    private static final int GESTURE_TYPE_DOUBLE_TAP = 2;
    private static final int GESTURE_TYPE_HORIZONTAL_SWIPE = 3;
    private static final int GESTURE_TYPE_VERTICAL_SWIPE = 4;
    private static final int GESUTRE_TYPE_ITEM = 8;
    /**
     * scrollPt is the reference for vertical-swipe distance and can move during a gesture, while
     * startPt stays at the down point and decides tap versus swipe.
     */
    PointF scrollPt;
    PointF startPt = null;
    private int currentPosition = 0;
    int gestureType = 0;
    View currentItemView = null;
    private PointF pointFirstRow = null;


    /**
     * Posted from onLayout rather than run inline, so column changes happen after the current
     * layout pass.
     */
    private Runnable relayoutCallback = new Runnable() {
        public void run() {
            calculateColumns();
        }
    };

    public interface OnHeaderScrollListener {
        void onSwipeDown();

        void onSwipeUp();
    }

    public void setOnHeaderScrollListener(OnHeaderScrollListener onHeaderScrollListener) {
        this.onHeaderScrollListener = onHeaderScrollListener;
    }


    public SwipeGridView(Context context) {
        super(context);
        init();
    }

    public SwipeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwipeGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Starts with no spacing and a column width of 0 until calculateColumns sets a width derived
     * from the view.
     */
    private void init() {
        setColumnWidth(0);
        setVerticalSpacing(0);
        setHorizontalSpacing(0);
    }

    /**
     * Calls the base performItemClick directly, bypassing the override below that returns false,
     * so taps recognised by onTouchEvent still reach the item click listener.
     */
    public void performCellClick(View view, int position, int id) {
        super.performItemClick(view,position,id);
    }

    /**
     * Hit-tests visible children from last to first and maps the child index to an adapter
     * position by adding the first visible position; e.g. child 2 with first visible position 10
     * gives 12. Returns INVALID_POSITION (-1) when no visible child contains the point, which the
     * touch code tests with > -1.
     */
    public int pointToPosition(int x, int y) {
        Rect frame = new Rect();

        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                frame.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                if (frame.contains(x, y)) {
                    return getFirstVisiblePosition() + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // The slop scales with scaledDensity: at 2 the tap threshold is 40 px and the header swipe
        // threshold below is 80 px.
        float density = getResources().getDisplayMetrics().scaledDensity;
        float longTapThreshold = 20 * density;

        // While any cell is animating its menu, gesture tracking is skipped entirely and the event
        // only goes to the base class.
        for (int index = 0; index < getChildCount(); index++) {
            View v = getChildAt(index);
            if (v instanceof MenuListItemView) {
                if (((MenuListItemView) v).animating) {
                    return super.onTouchEvent(motionEvent);
                }
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startPt = new PointF(motionEvent.getX(), motionEvent.getY());
                scrollPt = new PointF (motionEvent.getX(), motionEvent.getY());
                gestureType = GESTURE_TYPE_NONE;
                currentPosition = pointToPosition((int) startPt.x, (int) startPt.y);
                currentItemView = null;
                pointFirstRow = null ;
                // The touched cell's child view is found by subtracting the first visible position
                // back out of the adapter position.
                if (currentPosition > -1) {
                    currentItemView = getChildAt(currentPosition - getFirstVisiblePosition());
                }
                // touching anywhere closes menus opened on other items
                boolean menuVisible = false;
                for (int index = 0; index < getChildCount(); index++) {
                    View v = getChildAt(index);
                    if (v instanceof MenuListItemView) {
                        MenuListItemView item = (MenuListItemView)v;
                        if (v != currentItemView && item.menuIsVisible()) {
                            item.dismissMenu();
                            menuVisible = true;
                        }
                    }
                }

                // The tap that closed another cell's menu leaves the gesture at NONE, so releasing
                // it does not click; moving can still turn it into a swipe.
                if (menuVisible) {
                    return super.onTouchEvent(motionEvent);
                }
                gestureType = GESTURE_TYPE_SINGLE_TAP;
                break;

            case MotionEvent.ACTION_MOVE:
                // The gesture is decided once: while it is undecided, a move beyond the slop on
                // either axis picks horizontal if |dx| > |dy|, otherwise vertical; e.g. dx 50 and
                // dy 10 with a 40 px slop is horizontal.
                if (gestureType <= GESTURE_TYPE_SINGLE_TAP) {
                    if (startPt == null) {
                        return super.onTouchEvent(motionEvent);
                    }
                    float dx = motionEvent.getX() - startPt.x;
                    float dy = motionEvent.getY() - startPt.y;
                    float absx = Math.abs(dx);
                    float absy = Math.abs(dy);
                    if (!(((absx<longTapThreshold) && (absy<longTapThreshold))) ) {
                        if (absx > absy) {
                            gestureType = GESTURE_TYPE_HORIZONTAL_SWIPE;

                            // The touched cell starts its floating menu from the original down
                            // point, not the current one.
                            if (currentItemView instanceof MenuListItemView) {
                                ((MenuListItemView) currentItemView).OnFloatMenuStartMoving(startPt, motionEvent);
                            }
                        }
                        else {
                            gestureType = GESTURE_TYPE_VERTICAL_SWIPE;
                            // Leaves the switch, so header notification starts only from the next
                            // move event.
                            break;
                        }
                   }
                } else if (gestureType == GESTURE_TYPE_HORIZONTAL_SWIPE) {
                    if (currentPosition > -1){
                        if (currentItemView instanceof  MenuListItemView) {
                            int index = pointToPosition ((int) motionEvent.getX(), (int) motionEvent.getY());
                            Log.d(TAG, "X: " + motionEvent.getX() + " Y: "+motionEvent.getY() + " index: " + index + " current: " + currentPosition);
                            ((MenuListItemView) currentItemView).OnFloatMenuMoving(motionEvent);
                        }

                    }
                }
                if (gestureType == GESTURE_TYPE_VERTICAL_SWIPE) {

                    // Vertical distance is measured from scrollPt, not startPt, and scrollPt is
                    // not updated after a notification, so the listener is called again on each
                    // move that stays past the threshold.
                    float dy = motionEvent.getY() - scrollPt.y;
                    float threshold = 40 * density;
                    boolean shouldScroll = true;
                    // When the finger moves down with the first visible position above 0 and the
                    // top child cut off, the reference point follows the finger and nothing is
                    // sent, so downward distance only builds up once the first item is reached or
                    // the top child is fully shown.
                    if (dy > 0) {
                        if (getFirstVisiblePosition() > 0) {
                            View v = getChildAt(0);
                            int top = v.getTop();
                            if (top < 0) {
                                scrollPt = new PointF (motionEvent.getX(), motionEvent.getY());
                                shouldScroll = false;
                            }
                        }
                        if (shouldScroll) {
                            if (dy > threshold && onHeaderScrollListener != null) {
                                onHeaderScrollListener.onSwipeDown();
                            }
                        }

                    } else if (dy < 0) {

                        // Upward swipes notify without checking the scroll position.
                        if (-dy > threshold) {
                            if (onHeaderScrollListener != null)
                                onHeaderScrollListener.onSwipeUp();
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap clicks only if it is released over the same cell it began on; if that
                // cell's menu is open, the tap closes the menu instead of clicking.
                if ((gestureType == GESTURE_TYPE_SINGLE_TAP)&&(currentPosition > -1)) {
                    int index = pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (index == currentPosition) {
                        MenuListItemView item = currentItemView instanceof MenuListItemView ? (MenuListItemView) currentItemView : null;
                        if (item != null && item.menuIsVisible()) {
                            item.dismissMenu();
                        } else {
                            // The id passed is always 0, not the adapter's item id.
                            performCellClick(currentItemView, currentPosition, 0);
                        }
                    }
                }

                if (gestureType == GESTURE_TYPE_HORIZONTAL_SWIPE && currentItemView instanceof MenuListItemView ) {
                    ((MenuListItemView) currentItemView).OnFloatMenuStopMoving(motionEvent);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends any floating-menu drag, whatever the gesture type.
                if (currentItemView instanceof MenuListItemView ) {
                    ((MenuListItemView) currentItemView).OnFloatMenuStopMoving(motionEvent);
                }
                break;
            default:
                break;
        }

        // Every path, including the early returns above, ends in the base class onTouchEvent.
        boolean handled = super.onTouchEvent(motionEvent);
        if (!handled) {
            Log.d(TAG, "");
        }
        return handled;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Clicks raised by the base class's own tap handling do nothing here; clicks are delivered
        // through performCellClick.
        return false;
    }

    @Override
    public void setNumColumns(int numColumns) {
        // A single column uses the requested value; any other request is ignored and the count is
        // recomputed from the width.
        if (numColumns == 1) {
            super.setNumColumns(numColumns);
            setColumnWidth(0);
            setStretchMode(GridView.STRETCH_SPACING);
        } else {
            calculateColumns();
        }
    }

    private void calculateColumns() {
        // E.g. a width of 1080 / 140 gives 7 columns of 154 px; a width under 140, including 0
        // before the first layout, gives 0, which falls back to 3 columns.
        int colNum = getWidth() / referredRowWidth;
        if (colNum == 0) colNum = 3;
        if (colNum > 0) {
            int colWidth = getWidth() / colNum;
            super.setNumColumns(colNum);
            setColumnWidth(colWidth);
            setVerticalSpacing(0);
            setHorizontalSpacing(0);
            setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }

        // Refreshes the adapter so cells rebind at the new column width; the adapter must be a
        // BaseAdapter or the cast throws ClassCastException.
        BaseAdapter adapter = (BaseAdapter)getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Item count seen at the last recalculation, so a data change without a size change still
     * triggers one.
     */
    private int oldNum = 0;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getAdapter() == null) {
            return;
        }
        if (changed || ((getAdapter()!=null) && (getAdapter().getCount() != oldNum))) {
            oldNum = getAdapter().getCount();
            if (getNumColumns() > 1) {
                // Removing before posting keeps at most one recalculation pending, however many
                // layouts happen in a row.
                this.getHandler().removeCallbacks(relayoutCallback);
                this.getHandler().postDelayed(relayoutCallback, 1);
            }
        }
    }

}
