/*
 * A camera capture panel that hosts a pager strip and three buttons: a shutter button, a back
 * button and a round thumbnail of the last image. The constructors call init, which creates and
 * adds the four children. onMeasure sizes the pager to a 25-scaled-pixel strip and lets each
 * button choose its own size, and onLayout uses those sizes to put the strip on the top edge in
 * landscape or the left edge in portrait, with the buttons in the space that is left. setShotType
 * changes the shutter icon and setImage passes a bitmap to the thumbnail. The shutter button reads
 * a countdown length from the shared DSLRClient instance on each release.
 */
package com.mellaro.shared.dslr;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.ViewPager;

@SuppressWarnings("ALL")
public class ShotPanel extends ViewGroup {

    private static final String TAG = ShotPanel.class.getSimpleName();

    /**
     * Created once in init and handed out by the getters so callers can attach listeners and
     * content; onLayout positions them.
     */
    private ViewPager viewPager;
    private ShotButton startButton;
    private BarButton backButton;
    private PhotoButton photoButton;

    /**
     * The thumbnail recycles the bitmap it held before storing the new one, so a bitmap handed in
     * earlier must not be used after a newer one replaces it.
     */
    public void setImage(Bitmap bmp) {
        photoButton.setImage(bmp);
    }

    /**
     * Each value picks a shutter icon in setShotType; Intervalometer and Timer share the same
     * drawable.
     */
    public enum ShotType {
        Normal, Record, Recording,
        HDR, Intervalometer, Timer, Br,
        FocusStack, AutoFilter, CameraBridge, Scene;
    }

    /**
     * Each of the three constructors runs init, so the children exist however the panel is
     * created.
     */
    public ShotPanel(Context context) {
        super(context);
        init();
    }

    public ShotPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShotPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only the shutter icon changes here; the button's touch behaviour is the same for every type.
     * Switching on a null enum value throws NullPointerException.
     */
    public void setShotType(ShotType shotType) {

        switch (shotType) {
            case Normal:
                startButton.setImage(R.drawable.capture_photo);
                break;
            case Record:
                startButton.setImage(R.drawable.capture_video);
                break ;
            case Recording:
                startButton.setImage(R.drawable.capture_recording);
                break ;
            case HDR:
                startButton.setImage(R.drawable.capture_hdr);
                break ;
            case Intervalometer:
                startButton.setImage(R.drawable.capture_timer);
                break ;
            case Timer:
                startButton.setImage(R.drawable.capture_timer);
                break ;
            case Br:
                startButton.setImage(R.drawable.capture_bulb);
                break ;
            case FocusStack:
                startButton.setImage(R.drawable.capture_focus_stack);
                break ;
            case AutoFilter:
                startButton.setImage(R.drawable.capture_filter);
                break ;
            case CameraBridge:
                startButton.setImage(R.drawable.capture_bridging);
                break ;
            case Scene:
                startButton.setImage(R.drawable.capture_scene);
                break ;
        }
    }

    /**
     * Children are drawn in the order they are added, so the pager goes under the buttons. The
     * default photo icon matches what setShotType gives for Normal.
     */
    private void init() {
        setBackgroundResource(R.color.dslrShotPanelBackground);

        viewPager = new ViewPager(getContext());
        startButton = new ShotButton(getContext());
        backButton = new BarButton(getContext());
        photoButton = new PhotoButton(getContext());

        startButton.setImage(R.drawable.capture_photo);
        backButton.setImage(R.drawable.dslr_back);

        addView(viewPager);


        addView(startButton);
        addView(backButton);
        addView(photoButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The panel claims the full size carried by the parent's specs, whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // UNSPECIFIED lets each button report its natural size; onLayout centres the buttons using
        // exactly these measured sizes.
        startButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        backButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        photoButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // The pager is measured exactly to the strip that onLayout gives it.
        int bestWidth = (int) (25 * getResources().getDisplayMetrics().scaledDensity);
        // A width equal to the height counts as portrait. With a scaled density of 2 the strip is
        // 50 px thick, in either orientation.
        if (width > height) {
            viewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bestWidth, MeasureSpec.EXACTLY));
        } else {
            viewPager.measure(MeasureSpec.makeMeasureSpec(bestWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are only positioned when the panel's bounds change, so a button whose size
        // changes later keeps its old place until the panel is resized.
        if (changed) {

            int panelWidth = r - l, panelHeight = b - t;
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            // Must stay equal to the strip size in onMeasure, or the pager would be laid out at a
            // size other than the one it was measured to.
            int bestWidth = (int) (25 * scaledDensity);

            // Landscape: pager strip on top, buttons in a row below; portrait: pager strip on the left, buttons in a column
            if (panelWidth > panelHeight) {
                viewPager.layout(0, 0, panelWidth, bestWidth);
                int restHeight = panelHeight - bestWidth;

                // For a 1080×300 panel at density 2: strip 50, restHeight 250; a 120×120 start
                // button gets top (250-120)/2+50 = 115 and left 540-60 = 480.
                int top = (restHeight - startButton.getMeasuredHeight()) / 2 + bestWidth;
                int left = panelWidth / 2 - startButton.getMeasuredWidth() / 2;
                startButton.layout(left, top, left + startButton.getMeasuredWidth(), top + startButton.getMeasuredHeight());

                top = (restHeight - backButton.getMeasuredHeight()) / 2 + bestWidth;
                // The back button sits 20 scaled px from the left edge and the photo button 20
                // from the right; both are centred vertically in the area below the strip.
                int margin = (int) (20 * scaledDensity);
                backButton.layout(margin, top, margin + backButton.getMeasuredWidth(), top + backButton.getMeasuredHeight());

                top = bestWidth + (restHeight - photoButton.getMeasuredHeight()) / 2;
                left = panelWidth - margin - photoButton.getMeasuredWidth();
                photoButton.layout(left, top, left + photoButton.getMeasuredWidth(), top + photoButton.getMeasuredHeight());
            } else {
                // For a 300×1080 panel at density 2: restWidth 250; a 120×120 start button gets
                // left (250-120)/2+50 = 115 and top 540-60 = 480.
                viewPager.layout(0, 0, bestWidth, panelHeight);
                int restWidth = panelWidth - bestWidth;

                int left = (restWidth - startButton.getMeasuredWidth()) / 2 + bestWidth;
                int top = panelHeight / 2 - startButton.getMeasuredHeight() / 2;
                startButton.layout(left, top, left + startButton.getMeasuredWidth(), top + startButton.getMeasuredHeight());

                left = (restWidth - backButton.getMeasuredWidth()) / 2 + bestWidth;
                int margin = (int) (20 * scaledDensity);
                // The back button's bottom edge sits one margin above the panel's bottom; the
                // photo button's top sits one margin below the panel's top.
                top = panelHeight - margin - backButton.getMeasuredHeight();
                backButton.layout(left, top, left + backButton.getMeasuredWidth(), top + backButton.getMeasuredHeight());

                left = bestWidth + (restWidth - photoButton.getMeasuredWidth()) / 2;
                top = margin;
                photoButton.layout(left, top, left + photoButton.getMeasuredWidth(), top + photoButton.getMeasuredHeight());
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public BarButton getBackButton() {
        return backButton;
    }

    /**
     * Declared as BarButton, but calls on the result still reach ShotButton's overrides, such as
     * setOnLongClickListener.
     */
    public BarButton getStartButton() {
        return startButton;
    }

    public PhotoButton getPhotoButton() {
        return photoButton;
    }

    /**
     * Shutter button that decides for itself between an immediate click, a counted-down click and
     * a long click. It overlays a white disc and a large number, shown only while a countdown
     * runs.
     */
    public class ShotButton extends BarButton {

        /**
         * Held here rather than passed to the superclass; onTouchEvent invokes it itself when a
         * press lasts over a second.
         */
        private OnLongClickListener onLongClickListener;
        private View view_bg;
        /**
         * Set on ACTION_DOWN and compared with the clock on ACTION_UP.
         */
        private long pressTimestamp = 0;
        private boolean ticking = false;
        private TextView text_counter;
        /**
         * Seconds left on the countdown; shown by text_counter and reduced by one on each repeat
         * of the scale animation.
         */
        private int count = 0;

        public ShotButton(Context context) {
            super(context);

            // A white anti-aliased oval placed behind the number during a countdown.
            view_bg = new View(context);
            ShapeDrawable shapeDrawable = new ShapeDrawable();
            OvalShape ovalShape = new OvalShape();
            shapeDrawable.getPaint().setColor(Color.WHITE);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.setShape(ovalShape);
            view_bg.setBackground(shapeDrawable);
            addView(view_bg);

            text_counter = new TextView(context);
            text_counter.setBackgroundColor(Color.TRANSPARENT);
            text_counter.setGravity(Gravity.CENTER);
            text_counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            text_counter.setTypeface(Typeface.DEFAULT_BOLD);
            text_counter.setTextColor(Color.BLACK);
            addView(text_counter);

            // Both overlays start hidden; only runCounterAnimation shows them, and its end
            // listener hides them again.
            view_bg.setVisibility(View.INVISIBLE);
            text_counter.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // The overlays use the smaller measured side so the oval stays a circle; a 140×120
            // button gives both overlays 120×120.
            int width = Math.min(getMeasuredWidth(), getMeasuredHeight());

            view_bg.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));

            text_counter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // BarButton lays out its own content first; the overlays are then centred on top. For
            // a 140×120 button with 120×120 overlays the offsets are left 10 and top 0.
            super.onLayout(changed, l, t, r, b);

            int width = r - l, height = b - t;
            int right, bottom;

            right = text_counter.getMeasuredWidth();
            bottom = text_counter.getMeasuredHeight();
            UiUtils.layoutView(text_counter, (width - right) / 2, (height - bottom) / 2, right, bottom);

            right = view_bg.getMeasuredWidth();
            bottom = view_bg.getMeasuredHeight();
            UiUtils.layoutView(view_bg, (width - right) / 2, (height - bottom) / 2, right, bottom);
        }

        @Override
        public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
            this.onLongClickListener = onLongClickListener;
        }

        /**
         * clickListener is inherited from BarButton; with none set, a finished tap or countdown
         * does nothing.
         */
        private void performClickEvent() {
            if (null != clickListener) {
                clickListener.onClick(this);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // runCounterAnimation disables the button, so touches during a countdown are refused
            // here and cannot start a second one.
            if (!this.isEnabled()) {
                return false;
            }

            int action = MotionEventCompat.getActionMasked(event);

            if (MotionEvent.ACTION_DOWN == action) {
                pressTimestamp = System.currentTimeMillis();
                // The button is dimmed for the whole press; ACTION_UP or ACTION_CANCEL restores
                // full opacity.
                setAlpha(0.49019608f);
            }
            if (MotionEvent.ACTION_UP == action
                    || MotionEvent.ACTION_CANCEL == action) {
                setAlpha(1);
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    break;
                // A cancelled gesture only restores opacity; no click or long click fires.
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    // Holding longer than a second counts as a long click
                    if (System.currentTimeMillis() - pressTimestamp > 1000) {
                        if (null != onLongClickListener) {
                            onLongClickListener.onLongClick(this);
                        }
                    } else {
                        // The timeout is read at release from the shared client, so a change takes
                        // effect on the next tap. A 400 ms tap with captureTimeout 3 starts a
                        // countdown; a 1500 ms hold always gives a long click, whatever the
                        // timeout.
                        if (DSLRClient.instance().captureTimeout > 0) {
                            runCounterAnimation();
                        } else {
                            performClickEvent();
                        }
                    }
                    break;

            }
            // Returning true for every action keeps this view receiving the gesture through to
            // ACTION_UP.
            return true;
        }

        // Counts down captureTimeout seconds on the button, then fires the click
        private void runCounterAnimation() {
            // Disabled for the whole countdown; only the animator set's end listener enables it
            // again.
            setEnabled(false);
            text_counter.setVisibility(View.VISIBLE);
            view_bg.setVisibility(View.VISIBLE);

            count = DSLRClient.instance().captureTimeout;
            text_counter.setText(count + "");

            // Each cycle lasts one second and the repeat count is the start value, so there are
            // count+1 cycles. With captureTimeout 3 the number shows 3, 2, 1, then 0 for the last
            // second, and the click fires about four seconds after release.
            ValueAnimator vaScale = ValueAnimator.ofFloat(1f, 0.5f).setDuration(1000);
            vaScale.setRepeatCount(count);
            vaScale.setRepeatMode(ValueAnimator.RESTART);
            vaScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    text_counter.setScaleX(value);
                    text_counter.setScaleY(value);
                }
            });
            // Only onAnimationRepeat does work, so the number changes once per second in step with
            // each shrink.
            vaScale.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    count--;
                    text_counter.setText(count + "");
                }
            });

            // Uses the same repeat count as the scale animator so each fade stays in step with
            // each shrink: the number fades from opaque to clear while shrinking from full to half
            // size.
            ValueAnimator vaAlaph = ValueAnimator.ofFloat(1f, 0f).setDuration(1000);
            vaAlaph.setRepeatCount(count);
            vaScale.setRepeatMode(ValueAnimator.RESTART);
            vaAlaph.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    text_counter.setAlpha(value);
                }
            });

            // The set's duration is applied to both children, and the decelerating interpolator
            // makes each one-second cycle start fast and slow down.
            AnimatorSet animatorSet = new AnimatorSet().setDuration(1000);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(vaScale, vaAlaph);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                // Runs once after both animators finish all their repeats: the click fires first,
                // then the overlays are hidden and the button accepts touches again.
                @Override
                public void onAnimationEnd(Animator animation) {
                    performClickEvent();
                    text_counter.setVisibility(View.INVISIBLE);
                    view_bg.setVisibility(View.INVISIBLE);
                    setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }

    }

    /**
     * Round thumbnail of a bitmap. mBmp is only read and written inside blocks synchronized on
     * this button, so a bitmap swap and a draw never interleave.
     */
    public class PhotoButton extends View {

        private Bitmap mBmp;

        public PhotoButton(Context context) {
            super(context);
        }

        public void setImage(Bitmap bmp) {
            synchronized (this) {
                // Passing null clears the thumbnail, and onDraw then paints the empty placeholder
                // circle.
                if (mBmp != null) {
                    mBmp.recycle();
                    mBmp = null;
                }
                mBmp = bmp;
            }
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Ignores the parent's specs and always reports 57×57 in UiUtils.getPixel units, which
            // ShotPanel's onLayout uses to place it.
            setMeasuredDimension(UiUtils.getPixel(57), UiUtils.getPixel(57));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            synchronized (ShotPanel.PhotoButton.this) {
                canvas.setDensity((int) getResources().getDisplayMetrics().scaledDensity);

                // Integer halves of the canvas size; onMeasure makes the view square, so one
                // radius fits both axes. An odd width such as 115 gives a radius of 57.
                float rad = canvas.getWidth() / 2, center_x = rad, center_y = canvas.getHeight() / 2;

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // With no bitmap, a black disc with a thin white ring is drawn, inset by 1 px so
                // the stroke is not cut off at the edge.
                if (mBmp == null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    paint.setAntiAlias(true);
                    canvas.drawCircle(center_x, center_y, rad - 1, paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(UiUtils.getPixel(1));
                    canvas.drawCircle(center_x, center_y, rad - 1, paint);
                } else {
                    Path circle = new Path();
                    circle.addCircle(center_x, center_y, center_x, Path.Direction.CCW);
                    circle.close();
                    // Everything drawn after this, including the bitmap, is limited to the circle.
                    canvas.clipPath(circle);

                    int min = Math.min(mBmp.getWidth(), mBmp.getHeight());

                    // Centred square crop of the bitmap
                    int srcLeft = (mBmp.getWidth() - min) / 2;
                    // For a 4000×3000 bitmap, min is 3000, srcLeft 500 and srcTop 0, so the middle
                    // 3000×3000 square is scaled to fill the canvas.
                    int srcTop = (mBmp.getHeight() - min) / 2;
                    Rect srcRect = new Rect(srcLeft, srcTop, srcLeft + min, srcTop + min);
                    Rect dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.drawBitmap(mBmp, srcRect, dstRect, null);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(UiUtils.getPixel(1));
                    // The ring is drawn after the bitmap so it sits over the image's clipped edge.
                    canvas.drawCircle(center_x, center_y, center_x - 1, paint);
                }
            }
        }
    }

}
