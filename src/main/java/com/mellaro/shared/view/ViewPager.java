/*
 * Shows a strip of text pages with the selected one centered and dark gradient masks over both
 * ends. Pages sit side by side when the view is wider than tall and are stacked upward otherwise.
 * onLayout places every page from selectedIndex and pagerWidth, and records the orientation in
 * horizontal for moveTo to reuse. moveTo slides each page toward its new slot with a 200 ms
 * animation; onAnimationEnd then drops the animation and asks for a layout, so the final spot
 * comes from onLayout. setPagerWidth must set a positive size first, because with the default 0
 * every page is measured and laid out with zero extent.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup implements Animation.AnimationListener {

    private static final String TAG = "ViewPager";
    /**
     * Pages in the order they were added. The index here is the page index used by selectedIndex
     * and by the slot formula, not the child order.
     */
    public List<View> views = new ArrayList<>();
    private MaskView leftMaskView;
    private MaskView rightMaskView;
    /**
     * Extent of one page along the paging axis, in pixels. It also sets the mask size.
     */
    private int pagerWidth = 0;
    private int selectedIndex = 0;
    private boolean moving = false;
    private Point startPoint = new Point();
    private Point pagerLocation = new Point();
    private Point lastPoint = new Point();
    private long lastTimestamp;
    /**
     * Set by onLayout from the aspect ratio and read by moveTo to pick the animation axis, so it
     * reflects the most recent layout.
     */
    private boolean horizontal = true;

    public ViewPager(Context context) {
        super(context);
        init();
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getPagerCount() {
        return views.size();
    }

    /**
     * The masks are added as the first children and pages are later inserted at child index 0, so
     * the masks stay last in drawing order and are painted over the pages.
     */
    private void init() {
        leftMaskView = new MaskView(getContext());
        rightMaskView = new MaskView(getContext());
        rightMaskView.setRightMask(true);
        addView(leftMaskView);
        addView(rightMaskView);
    }

    /**
     * Each call appends a Label to views, so page i is the i-th added resource. In the child list
     * the page goes to the front, below the masks.
     */
    public void addPager(int resId) {
        Label label = new Label(getContext());
        label.setText(resId);
        views.add(label);
        super.addView(label, 0);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;
        // Bounds wider than tall page horizontally; a square or taller view pages vertically.
        if (width > height) {
            horizontal = true;
            // Each mask covers the gap beside the centered page plus a fifth of a page into it, so
            // neighbours are shaded and the centered page's edges fade: width 1000 and pagerWidth
            // 200 give 400 + 40 = 440.
            int maskWidth = ((width - pagerWidth) / 2) + (pagerWidth / 5);
            int startX = width / 2;

            leftMaskView.measure(maskWidth, height);
            rightMaskView.measure(maskWidth, height);
            leftMaskView.layout(0, 0, maskWidth, height);
            rightMaskView.layout(width - maskWidth, 0, width, height);
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                int wSpec = MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY);
                int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                view.measure(wSpec, hSpec);
                // Page i sits (i - selectedIndex) page widths from the centered slot: with width
                // 1000, pagerWidth 200 and selectedIndex 1, pages 0, 1 and 2 get left 200, 400 and
                // 600.
                int left = startX - pagerWidth / 2 + (i - selectedIndex) * pagerWidth;
                view.layout(left, 0, left + pagerWidth, height);
            }
        } else {
            horizontal = false;
            // Same rule as the horizontal mask, applied to height; the left mask sits at the top
            // and the right one at the bottom.
            int maskHeight = ((height - pagerWidth) / 2) + (pagerWidth / 5);
            int startY = height / 2;

            leftMaskView.measure(width, maskHeight);
            rightMaskView.measure(width, maskHeight);
            leftMaskView.layout(0, 0, width, maskHeight);
            rightMaskView.layout(0, height - maskHeight, width, height);
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int hSpec = MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY);
                view.measure(wSpec, hSpec);
                // The sign is flipped so higher indices go upward: height 1000, pagerWidth 200 and
                // selectedIndex 0 put page 1 at top 200, above the centered page at 400.
                int top = startY - pagerWidth / 2 - (i - selectedIndex) * pagerWidth;
                view.layout(0, top, width, top + pagerWidth);
            }
        }
    }

    /**
     * Triggers a new layout so pages and masks are resized at once, with no animation.
     */
    public void setPagerWidth(int pagerWidth) {
        this.pagerWidth = pagerWidth;
        requestLayout();
    }

    /**
     * Goes through moveTo, so the change is animated when the pager is on screen.
     */
    public void setSelectedIndex(int selectedIndex) {
        moveTo(selectedIndex);
    }

    /**
     * index is not range-checked; any value just shifts every page by whole slots relative to the
     * center.
     */
    public void moveTo(int index) {
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        // When the pager has no visible area nothing is animated, and the stored index is applied
        // by the next onLayout.
        if (rect.height() == 0 || rect.width() == 0) {
            selectedIndex = index;
            return;
        }

        int h = rect.height();
        int w = rect.width();

        int[] parentLocation = new int[2];
        int[] viewLocation = new int[2];
        getLocationInWindow(parentLocation);
        int startX = (rect.width()) / 2;
        int startY = rect.height() / 2;

        if (horizontal) {
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                Rect viewRect = new Rect();
                view.getLocationInWindow(viewLocation);
                // Positions are taken relative to the pager in window coordinates, so x is the
                // distance from the page's current laid-out spot to its target slot.
                int startLeft = viewLocation[0] - parentLocation[0];
                int toLeft = startX - pagerWidth / 2 + (i - index) * pagerWidth;
                float x = toLeft - startLeft;

                TranslateAnim move = new TranslateAnim(0, x, 0, 0);
                move.setAnimationListener(this);
                move.setDuration(200);
                // Replaces any move still running on this page before starting the new one.
                view.clearAnimation();
                view.startAnimation(move);
            }
        } else {
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                Rect viewRect = new Rect();
                view.getLocationInWindow(viewLocation);
                int startTop = viewLocation[1] - parentLocation[1];
                // The vertical target uses the same flipped sign as onLayout, so the page ends in
                // the slot onLayout will give it.
                int toTop = startY - pagerWidth / 2 - (i - index) * pagerWidth;
                float y = toTop - startTop;

                TranslateAnim move = new TranslateAnim(0, 0, 0, y);
                move.setAnimationListener(this);
                move.setDuration(200);
                view.clearAnimation();
                view.startAnimation(move);
            }
        }

        // Updated after the animations start but before any of them ends, so the layout requested
        // in onAnimationEnd already uses the new index.
        selectedIndex = index;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so it does not reach views behind the pager, without changing the
        // page.
        return true;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Clears the animation from the page it ran on, and lays the pages out in their slots for the
     * new index. Other pages keep their own moves.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        for (View view : views) {
            // Each page gets its own animation object, so matching by identity finds the single
            // page it ran on.
            if (view.getAnimation() == animation) {
                if (animation instanceof TranslateAnim) {
                    TranslateAnim trans = (TranslateAnim) animation;
                    view.clearAnimation();
                    requestLayout();
                }
                break;
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }


    /**
     * A page that draws one text resource centered, in white at 12sp. It keeps only the resource
     * id and loads the string on each draw.
     */
    class Label extends View {
        /**
         * -1 means no text; onDraw draws nothing while resId is negative.
         */
        private int resId = -1;
        private Paint paint = new Paint();

        public Label(Context context) {
            super(context);
        }

        public Label(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public Label(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }


        public void setText(int resId) {
            this.resId = resId;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (resId < 0) return;

            // Only the size of this rect is used; the text is drawn in local coordinates.
            Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
            int w = rect.width();
            int h = rect.height();
            Resources res = getResources();
            String text = (String) res.getText(resId);
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, res.getDisplayMetrics());
            paint.setTextSize(size);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            Rect trect = new Rect();
            float textWidth = paint.measureText(text);
            canvas.save();
            if (w > h) {
                trect.left = (int) ((w - textWidth) / 2);
                // The baseline is the vertical center plus the text size, a rough centering that
                // treats the size as the glyph height: h 100 with 12sp at 36 px gives 32 + 36 =
                // 68.
                trect.top = (int) ((h - size) / 2 + size);
                canvas.drawText(text, trect.left, trect.top, paint);
            } else {
                // vertical pager: draw the text rotated
                trect.left = (int) ((h - textWidth) / 2);
                // After the translate and the -90 degree rotate below, x runs up along the height
                // and y runs right across the width, hence w and h swap: h 300 and a text width of
                // 120 give 90 along the height.
                trect.top = (int) ((w - size) / 2 + size);
                // Moving the origin to the bottom-left first makes the rotated text run from
                // bottom to top inside the view.
                canvas.translate(0, h);
                canvas.rotate(-90);
                canvas.drawText(text, trect.left, trect.top, paint);
            }
            canvas.restore();

        }
    }

    /**
     * A dark gradient laid over one end of the pager; rightMask flips it so the dark side is at
     * the far end.
     */
    class MaskView extends View {

        private Paint mPaint = new Paint();
        private boolean rightMask = false;

        public MaskView(Context context) {
            super(context);
        }

        public MaskView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setRightMask(boolean rightMask) {
            this.rightMask = rightMask;
        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // A size change changes the gradient extent, so it forces a redraw.
            if (changed) {
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            Rect rect = new Rect(0, 0, w, h);
            int[] colors = new int[3];
            float[] position = new float[3];
            // Right or bottom mask: transparent at its inner edge and darkest at its outer edge,
            // with a lighter stop about a third of the way across.
            if (rightMask) {
                colors[0] = 0x00000000;
                position[0] = 0f;
                colors[1] = 0x40000000;
                position[1] = 0.312f;
                colors[2] = 0xa0000000;
                position[2] = 1f;
            } else {
                // Left or top mask: the same stops reversed, so it is darkest at the outer edge.
                colors[0] = 0xa0000000;
                position[0] = 0f;
                colors[1] = 0x40000000;
                position[1] = 0.312f;
                colors[2] = 0x00000000;
                position[2] = 1f;
            }
            Shader mShader;
            // The gradient runs along the mask's longer side and is rebuilt on every draw from the
            // current size.
            if (w > h) {
                mShader = new LinearGradient(0f, 0f, w, 0, colors, position, Shader.TileMode.CLAMP);
            } else {
                mShader = new LinearGradient(0f, 0f, 0f, h, colors, position, Shader.TileMode.CLAMP);
            }

            mPaint.setShader(mShader);
            canvas.drawRect(rect, mPaint);
        }
    }
}
