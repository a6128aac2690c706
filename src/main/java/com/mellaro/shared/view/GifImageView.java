/*
 * Decodes a raw resource into an android.graphics.Movie, sizes the view to the movie's pixel size
 * times scaledDensity, and draws the frame for the current time in onDraw. While mPaused is false,
 * each draw advances the frame from the uptime clock and calls invalidateView to schedule the next
 * draw, so drawing repeats until the view is hidden. onLayout stores mLeft and mTop so that
 * drawMovieFrame centres the frame within the view's bounds.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends AppCompatImageView {

	private Movie mMovie;
	private long mMovieStart;
	private int mCurrentAnimationTime;
	private float mLeft;
	private float mTop;
	private boolean mVisible = true;
	private boolean mPaused = false;
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The stream is closed in finally even if decoding throws. requestLayout then makes onMeasure
	 * pick up the new movie's size.
	 */
	public void setGifResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			this.mMovie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			// The measure specs are ignored. For example, a 100x50 movie with scaledDensity 2
			// measures 200x100.
			float scale = getResources().getDisplayMetrics().scaledDensity;
			setMeasuredDimension((int) (mMovie.width() * scale), (int) (mMovie.height() * scale));
		} else {
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The centring offsets are recomputed only when the bounds change. For example, bounds 300
		// wide with a measured width of 200 give mLeft 50.
		if (!changed) {
			return;
		}
		mVisible = getVisibility() == View.VISIBLE;
		mLeft = (right - left - getMeasuredWidth()) / 2f;
		mTop = (bottom - top - getMeasuredHeight()) / 2f;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisible = getVisibility() == View.VISIBLE;
		invalidateView();
	}
	private void invalidateView() {
		// mVisible is refreshed in onLayout and on visibility changes, so a hidden view stops the
		// redraw loop until it is shown again.
		if (!mVisible) {
			return;
		}
		// From API 16, postInvalidateOnAnimation ties the redraw to the next animation frame;
		// older versions invalidate directly.
		if (Build.VERSION.SDK_INT >= 16) {
			postInvalidateOnAnimation();
		} else {
			invalidate();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie != null) {
			if (!mPaused) {
				updateAnimationTime();
				drawMovieFrame(canvas);
				invalidateView();
			} else {
				drawMovieFrame(canvas);
			}
		}
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();
		// Zero means no frame has been drawn yet, so the first draw sets the start time.
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int dur = mMovie.duration();
		// A duration of 0 is replaced by 1 to avoid a modulo by zero. For example, 2500 ms elapsed
		// with a duration of 1000 gives frame time 500.
		if (dur == 0) {
			dur = 1;
		}
		mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
	}

	private void drawMovieFrame(Canvas canvas) {
		mMovie.setTime(mCurrentAnimationTime);
		// The canvas is scaled so the movie draws at density size, and the offsets are divided by
		// scale so they land back at mLeft/mTop pixels. For example, mLeft 50 at scale 2 draws at
		// 25, which is 50 px after scaling.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		float scale = getResources().getDisplayMetrics().scaledDensity;
		canvas.scale(scale, scale);
		mMovie.draw(canvas, mLeft / scale, mTop / scale);
		canvas.restore();
	}
}
