/*
 * Shows adapter-supplied section headers and rows in one vertical column that scrolls by dragging.
 * reloadData creates every child up front, a header only when its section height is positive and
 * then each row. getIndexPath, cellForTableViewAt and indexPathForCell all walk that same order,
 * with row -1 marking a header. onMeasure and onLayout stack children at contentOffset using
 * adapter heights; a drag re-lays them out live, and on release scrollToOffset animates every
 * child to a clamped offset. The adapter must be set before the view is attached, because
 * attaching calls reloadData, which reads it, and it must give the same counts and heights between
 * reloads.
 */
package com.mellaro.shared.view.tableview;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.mellaro.shared.common.IndexPath;
import com.mellaro.shared.common.Rect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.view.TranslateAnim;

public class TableView extends FrameLayout {

    public TableView(@NonNull Context context) {
        super(context);
        init(null);
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TableView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private TableViewAdapter mAdapter;
    private IndexPath firstVisibleIndexPath = new IndexPath(0, -1);
    /**
     * Top of the first child relative to this view: 0 or negative once scrolled. Only reloadData
     * and scrollToOffset update it.
     */
    private int contentOffset = 0;
    /**
     * Sum of all child heights from the last onMeasure, used to clamp scrolling.
     */
    private int contentHeight = 0;
    private boolean scrolling = false;
    private Point startPoint = new Point();
    private Point lastPoint = new Point();
    /**
     * True from the start of scrollToOffset until a child's animation ends; touches are ignored
     * meanwhile.
     */
    private boolean animating = false;
    /**
     * Set once a drag passes the threshold, which tells a release to scroll rather than select.
     */
    private boolean moving = false;
    /**
     * Last drag speed in pixels per nanosecond, taken from two consecutive move events.
     */
    private double velocity = 0;
    private long lastTimestamp = 0;

    public TableViewAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(TableViewAdapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the children on each attach, since detaching removes them all.
        reloadData();
    }

    /**
     * Maps a child index back to its section and row by replaying reloadData's order. Example:
     * section 0 with a 40 px header and 2 rows, then section 1 with a 0 header and 1 row, gives
     * 0→(0,-1), 1→(0,0), 2→(0,1), 3→(1,0). Returns null past the last child.
     */
    private IndexPath getIndexPath(int position) {
        int sectionCount = mAdapter.numberOfSections(this);
        int count = -1;
        for (int section = 0; section < sectionCount; section++) {
            int rowCount = mAdapter.numberRowsInSection(this, section);
            if (mAdapter.heightOfSection(this, section) > 0) {
                count++;
                if (count == position) {
                    return new IndexPath(section, -1);
                }
            }
            for (int row = 0; row < rowCount; row++) {
                count++;
                if (count == position) {
                    return new IndexPath(section, row);
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, whatever the spec mode. Content taller than that
        // is reached by scrolling.
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(selfWidth, selfHeight);
        this.contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            IndexPath indexPath = getIndexPath(i);
            int measureWidth = selfWidth;
            int measureHeight;
            // Row -1 is a header. Both kinds are forced to the full width and exactly the adapter
            // height.
            if (indexPath.row == -1) {
                measureHeight = mAdapter.heightOfSection(this, indexPath.section);
                int measureWidthSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
                int measureHeightSpec = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);
                view.measure(measureWidthSpec, measureHeightSpec);
            } else {
                measureHeight = mAdapter.heightOfRowInSection(this, indexPath.section, indexPath.row);
                int measureWidthSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
                int measureHeightSpec = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);
                view.measure(measureWidthSpec, measureHeightSpec);
            }
            // contentHeight ends as the sum of all adapter heights.
            contentHeight += measureHeight;
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int selfWidth = right - left;

        if (scrolling) return;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // A child that is still animating keeps its place in the stack but is not moved; the
            // animation's end listener sets its final spot.
            if (view.getAnimation() != null) {
                totalHeight += view.getMeasuredHeight();
                continue;
            }
            IndexPath indexPath = getIndexPath(i);
            int viewLeft = 0;
            // Each child starts where the previous ones end, shifted by contentOffset.
            int viewTop = contentOffset + totalHeight;
            int viewRight = selfWidth;
            int viewBottom;
            if (indexPath.row == -1) {
                // viewBottom holds the adapter height, and totalHeight grows by the same amount.
                viewBottom = mAdapter.heightOfSection(this, indexPath.section);
                UiUtils.layoutView(view, viewLeft, viewTop, viewRight, viewBottom);
                totalHeight += viewBottom;
            } else {
                viewBottom = mAdapter.heightOfRowInSection(this, indexPath.section, indexPath.row);
                UiUtils.layoutView(view, viewLeft, viewTop, viewRight, viewBottom);
                totalHeight += viewBottom;
            }
        }

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Children are dropped on detach and rebuilt by the next attach.
        removeAllViews();
    }


    /**
     * 刷新UI
     */
    private void refreshUI() {

        // Reuses the last measured size. Before the first measure pass it is 0, and the normal
        // layout pass does the work instead.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int left = getLeft();
        int top = getTop();

        if (width > 0 && height > 0) {
            int wspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // Measuring here updates contentHeight after the children change.
            measure(wspec, hspec);
            layout(left, top, left + width, top + height);
        }
    }

    public void reloadData() {
        // A reload always scrolls back to the top.
        contentOffset = 0;
        firstVisibleIndexPath.section = 0;
        firstVisibleIndexPath.row = -1;
        removeAllViews();
        int sectionCount = mAdapter.numberOfSections(this);
        for (int section = 0; section < sectionCount; section++) {
            int rowCount = mAdapter.numberRowsInSection(this, section);
            // Headers are only requested for sections with a positive height, and every index
            // mapping in this class relies on the same rule.
            if (mAdapter.heightOfSection(this, section) > 0) {
                View sessionView = mAdapter.getSectionView(this, section);
                addView(sessionView);
            }
            for (int row = 0; row < rowCount; row++) {
                View rowView = mAdapter.getRowView(this, section, row);
                addView(rowView);
            }
        }
        refreshUI();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Animates every child from where it sits now to its stacked slot for offset. offset is stored
     * right away, before the animations finish.
     */
    private void scrollToOffset(int offset) {

        animating = true;

        int[] parentLocation = new int[2];
        int[] viewLocation = new int[2];

        getLocationInWindow(parentLocation);

        int top = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            view.clearAnimation();

            IndexPath indexPath = getIndexPath(index);
            int viewWidth = view.getMeasuredWidth();

            int viewHeight;
            int fromY;
            int toY;

            view.getLocationInWindow(viewLocation);
            if (indexPath.row == -1) {
                viewHeight = mAdapter.heightOfSection(this, indexPath.section);
            } else {
                viewHeight = mAdapter.heightOfRowInSection(this, indexPath.section, indexPath.row);
            }

            fromY = 0;
            // Target minus current top, both relative to this view: with offset -100, a child
            // whose stacked top is 300 and that sits at 250 now moves by -100 + 300 - 250 = -50.
            toY = offset + top - (viewLocation[1] - parentLocation[1]);
            TranslateAnim move = new TranslateAnim(0, 0, fromY, toY);
            // The animation carries its child and final frame so the shared listener can lay the
            // child out at the end.
            move.view = view;
            move.x = 0;
            move.y = offset + top;
            move.w = viewWidth;
            move.h = viewHeight;
            // Fill-after keeps the child at its moved spot until the listener lays it out there
            // for real.
            move.setFillAfter(true);
            move.setDuration(200);
            final Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The first child to finish re-enables touch handling; each child then gets a
                    // real layout at its target.
                    animating = false;
                    TranslateAnim an = (TranslateAnim) animation;
                    an.view.clearAnimation();
                    UiUtils.layoutView(an.view, an.x, an.y, an.w, an.h);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            move.setAnimationListener(listener);
            view.startAnimation(move);
            top += viewHeight;
        }

        contentOffset = offset;
    }

    /**
     * Walks the child order to find the view for a row, returning null if section and row are out
     * of range. Header views cannot be reached here.
     */
    public View cellForTableViewAt(int section, int row) {
        int sectionCount = mAdapter.numberOfSections(this);
        int i = 0;
        for (int s = 0; s < sectionCount; s++) {
            int r;
            int rowCount = mAdapter.numberRowsInSection(this, s);
            boolean hasSection = mAdapter.heightOfSection(this, s) > 0;
            if (hasSection) {
                i++;
            }
            for (r = 0; r < rowCount; r++) {
                if (section == s && row == r) {
                    View view = getChildAt(i);
                    return view;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Reverse of cellForTableViewAt. The counter skips header slots, so headers and views that are
     * not children (index -1) give null.
     */
    public IndexPath indexPathForCell(View cell) {
        int index = indexOfChild(cell);
        int sectionCount = mAdapter.numberOfSections(this);
        int i = 0;
        for (int s = 0; s < sectionCount; s++) {
            int r;
            int rowCount = mAdapter.numberRowsInSection(this, s);
            boolean hasSection = mAdapter.heightOfSection(this, s) > 0;
            if (hasSection) {
                i++;
            }
            for (r = 0; r < rowCount; r++) {

                if (i == index) {
                    IndexPath indexPath = new IndexPath(s, r);
                    return indexPath;
                } else {
                    i++;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        // Touches are swallowed while a scroll animation runs.
        if (animating) return true;

        if (action == MotionEvent.ACTION_DOWN) {
            moving = false;
            // The start point, last point and velocity timing are all reset for each press.
            startPoint.set((int) event.getX(), (int) event.getY());
            lastPoint.set(startPoint.x, startPoint.y);
            lastTimestamp = System.nanoTime();
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            moving = false;
            // A cancelled gesture animates back to the offset that was in place before the drag.
            scrollToOffset(contentOffset);
        }

        if (action == MotionEvent.ACTION_UP) {
            if (!moving) {
                // A release without a drag counts as a tap on the first child whose Rect, built
                // from its left, top, width and height, contains the point.
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        if (mAdapter != null) {
                            IndexPath indexPath = indexPathForCell(view);
                            // section headers have no index path
                            if (indexPath != null) {
                                mAdapter.onTableViewSelected(this, indexPath.section, indexPath.row);
                            }
                        }
                        break;
                    }
                }
            } else {
                // release position plus a fling distance derived from the last velocity
                int y = (int) event.getY() - startPoint.y + contentOffset + (int) (velocity * 20000000);
                // velocity is in pixels per nanosecond, so the factor adds 20 ms of travel: 0.002
                // px/ns adds 40 px. The result is clamped so the first child cannot go below the
                // top and the last cannot rise above the bottom: with height 800 and content 2000,
                // y of -1500 gives 800 + 1500 = 2300 > 2000, so y becomes -1200.
                if (y > 0) {
                    y = 0;
                }
                if (y < 0 && getMeasuredHeight() - y > contentHeight) {
                    y = getMeasuredHeight() - contentHeight;
                }
                // Content shorter than the view always stays at the top.
                if (contentHeight < getMeasuredHeight()) {
                    y = 0;
                }
                moving = false;
                scrollToOffset(y);
            }

        }
        if (action == MotionEvent.ACTION_MOVE) {
            int moveY = (int) event.getY();
            if (!moving) {
                // Drags under the threshold from UiUtils.getPixel(20) are swallowed, so small
                // jitter still counts as a tap on release.
                int distance = Math.abs(moveY - startPoint.y);
                if (distance > UiUtils.getPixel(20)) {
                    moving = true;
                } else {
                    return true;
                }
            }

            int top = 0;
            int x = 0;
            // The drag is applied on top of contentOffset without storing it; only the release
            // commits the new offset.
            int y = moveY - startPoint.y;

            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                IndexPath indexPath = getIndexPath(i);
                int measureWidth = view.getMeasuredWidth();
                int measureHeight;
                if (indexPath.row == -1) {
                    measureHeight = mAdapter.heightOfSection(this, indexPath.section);
                } else {
                    measureHeight = mAdapter.heightOfRowInSection(this, indexPath.section, indexPath.row);
                }
                // Children are re-laid out directly on each move, following the finger with no
                // animation.
                UiUtils.layoutView(view, x, contentOffset + y + top, measureWidth, measureHeight);
                top += measureHeight;
            }


            long now = System.nanoTime();
            // Skipping equal timestamps avoids dividing by zero; velocity is the step since the
            // previous event divided by its time.
            if (lastTimestamp != now) {
                velocity = (moveY - lastPoint.y) / (double) (now - lastTimestamp);
                lastPoint.set((int) event.getX(), (int) event.getY());

                lastTimestamp = now;
            }

        }
        return true;
    }


    private void init(AttributeSet attrs) {

    }

}
