// Stand-in for the SlidingMenu library's SlidingMenu view (no registry serves it): it holds the menu
// (behind) view and the content (above) view; showing the menu moves the content aside by the behind
// width. Only the members that the app calls, no swipe gesture; a tap on the moved content closes.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View behind;
	private View above;
	private int behindWidth;
	private float behindScrollScale;
	private CanvasTransformer transformer;
	private OnClosedListener closedListener;
	private float percentOpen;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts the content view above the menu (used by SlidingFragmentActivity.setContentView). */
	public void setContent(View view) {
		if (above != null)
			removeView(above);
		above = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		apply();
	}

	/** Puts the menu view behind the content (used by SlidingFragmentActivity.setBehindContentView). */
	public void setMenu(View view) {
		if (behind != null)
			removeView(behind);
		behind = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		apply();
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		requestLayout();
		apply();
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		apply();
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		transformer = t;
		invalidate();
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void showMenu(boolean animate) {
		percentOpen = 1f;
		apply();
	}

	/** Hides the menu, then (once the content is back in place) tells the closed listener. */
	public void showContent() {
		percentOpen = 0f;
		apply();
		post(new Runnable() {
			@Override
			public void run() {
				if (closedListener != null)
					closedListener.onClosed();
			}
		});
	}

	private int menuWidth() {
		int width = getWidth();
		return behindWidth > 0 && (width == 0 || behindWidth < width) ? behindWidth : width;
	}

	private void apply() {
		int width = menuWidth();
		if (above != null)
			above.setTranslationX(percentOpen * width);
		if (behind != null) {
			behind.setTranslationX(-(1f - percentOpen) * width * behindScrollScale);
			behind.setVisibility(percentOpen > 0f ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (above != null)
			above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		if (behind != null) {
			int menu = behindWidth > 0 && behindWidth < width ? behindWidth : width;
			behind.measure(MeasureSpec.makeMeasureSpec(menu, MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (above != null)
			above.layout(0, 0, r - l, b - t);
		if (behind != null)
			behind.layout(0, 0, behind.getMeasuredWidth(), b - t);
		apply();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child != behind || transformer == null)
			return super.drawChild(canvas, child, drawingTime);
		int saved = canvas.save();
		transformer.transformCanvas(canvas, percentOpen);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(saved);
		return more;
	}

	// While the menu shows, a tap on the moved-aside content closes the menu.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !onContent(ev))
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP)
			showContent();
		return true;
	}

	private boolean onContent(MotionEvent ev) {
		return percentOpen > 0f && above != null && ev.getX() >= above.getLeft() + above.getTranslationX();
	}
}
