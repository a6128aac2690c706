/*
 * A square storage-use icon: the inner PercentageView draws a filled ring, and an image is centred
 * on top of it. progress is a fraction from 0 to 1 shared by both classes. setProgress stores it
 * and redraws the ring, and PercentageView.onDraw turns it into the swept angle. onMeasure sizes
 * everything from the height only. onLayout centres both children and runs again when the bounds
 * change or after setImage sets needUpdate.
 */
package com.mellaro.shared.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class StorageIcon extends FrameLayout {

    private ImageView imageView;
    private PercentageView mPercentageView;
    private boolean needUpdate = false;

    /**
     * Fraction of the ring to fill; the initial -1, or any negative value, draws an empty ring.
     */
    double progress = -1;

    public void setImage(int resId) {
        // Makes the next onLayout re-centre the children even if the bounds are unchanged, because
        // the new image may measure differently.
        needUpdate = true;
        imageView.setImageResource(resId);
    }

    public StorageIcon(Context context) {
        super(context);
        init(null);
    }

    public StorageIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StorageIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public StorageIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public void setProgress(double progress) {
        this.progress = progress;
        // Only the ring depends on progress, so only it is invalidated.
        mPercentageView.invalidate();
    }

    private static final String androidns="http://schemas.android.com/apk/res/android";

    private void init(AttributeSet attrs) {
        mPercentageView = new PercentageView(getContext());
        // Added before the image, so the image is drawn on top of the ring.
        addView(mPercentageView);


        imageView = new ImageView(getContext());
        addView(imageView);

        if (attrs != null) {

            // When inflated from XML, reads the src and progress attributes from the android
            // namespace; with no src the resource id is 0.
            final int image = attrs.getAttributeResourceValue(androidns, "src", 0);

            imageView.setImageResource(image);

            double progress = attrs.getAttributeIntValue(androidns, "progress", 0);

            // The attribute is a whole percentage, stored as a fraction: progress 75 becomes 0.75.
            setProgress(progress / 100);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height is used, so the view reports a heightSize square whatever width it is
        // offered. Example: 144 px of height gives a 144 x 144 view and ring.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        mPercentageView.measure(MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY));

        // UNSPECIFIED lets the image report its natural size instead of being stretched to the
        // square.
        imageView.measure(MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(heightSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skips the work when neither the bounds changed nor setImage asked for an update.
        if (!changed && !needUpdate)
            return;
        needUpdate = false;

        int w = right - left;

        int w1 = mPercentageView.getMeasuredWidth();
        int h1 = mPercentageView.getMeasuredHeight();

        // Both axes are offset from the width w, relying on the square size that onMeasure
        // reports.
        UiUtils.layoutView(mPercentageView, (w - w1) / 2, (w - h1) / 2, w1, h1);


        int w2 = imageView.getMeasuredWidth();
        int h2 = imageView.getMeasuredHeight();

        UiUtils.layoutView(imageView, (w - w2) / 2, (w - h2) / 2, w2, h2);
    }

    private class PercentageView extends View {

        /**
         * trackPaint fills the whole disc, progressPaint the swept wedge, and centerPaint the
         * white middle that turns the wedge into a ring.
         */
        Paint trackPaint;
        Paint progressPaint;
        Paint centerPaint;

        public PercentageView(Context context) {
            super(context);
            init();
        }

        public PercentageView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public PercentageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        @TargetApi(21)
        public PercentageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }

        private void init() {
            trackPaint = new Paint();
            trackPaint.setColor(getResources().getColor(R.color.storageFree));
            trackPaint.setStyle(Paint.Style.FILL);

            progressPaint = new Paint();
            progressPaint.setColor(getResources().getColor(R.color.storage1));
            progressPaint.setStyle(Paint.Style.FILL);

            centerPaint = new Paint();
            centerPaint.setColor(Color.WHITE);
            centerPaint.setStyle(Paint.Style.FILL);

            // Ensures the view is drawn, so onDraw runs.
            setWillNotDraw(false);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            float width = canvas.getWidth();
            float height = canvas.getHeight();

            // The disc fits the smaller side and the white centre has 80% of its radius, which
            // leaves a ring 20% of the radius thick.
            float radius = Math.min(width, height) / 2;
            int inner = (int)(radius * 0.8f);

            float cX = width / 2;
            float cY = height / 2;

            RectF r = new RectF(cX - radius, cY - radius, cX + radius, cY + radius);

            // The sweep starts at -90 degrees, the top, and runs clockwise: progress 0.25 gives a
            // 90-degree wedge ending at three o'clock.
            float angle = progress >= 0 ? (float) (progress * 360) : 0;

            canvas.save();

            canvas.drawCircle(cX, cY, radius, trackPaint);
            canvas.drawArc(r, -90f, angle, true, progressPaint);

            canvas.drawCircle(cX, cY, inner, centerPaint);

            canvas.restore();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            super.onLayout(changed, left, top, right, bottom);

            // A size change triggers a redraw so the ring fits the new bounds.
            if (changed)
                invalidate();
        }
    }

}
