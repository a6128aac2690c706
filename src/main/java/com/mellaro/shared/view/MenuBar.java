/*
 * Places IconButton children in one row, or one column if the view is taller than wide, with each
 * slot one fifth of the long side and the strip offset so that selectedIndex sits in the first
 * slot. All touches go to a GestureDetector. Taps are hit-tested against the children and passed
 * to IconButton.performClick. Flings past the UiUtils.getPixel(30) threshold move selectedIndex by
 * one and animate every button with a TranslateAnim; onAnimationEnd then places each button with
 * UiUtils.layoutView. Children that are not IconButtons are neither measured nor positioned here.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.mellaro.shared.common.UiUtils;

public class MenuBar extends ViewGroup implements Animation.AnimationListener {

	private int menuWidth;
	private int selectedIndex;

	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The tap is in local coordinates, so each child's global rect is shifted by this
			// view's global top-left before the test. The first child containing the point ends
			// the search, even if it is not an IconButton.
			float x = e.getX();
			float y = e.getY();

			Rect globleRect = new Rect();
			Rect childGlobleRect = new Rect();
			getGlobalVisibleRect(globleRect);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getGlobalVisibleRect(childGlobleRect);

				int deltaX = globleRect.left;
				int deltaY = globleRect.top;
				childGlobleRect.left -= deltaX;
				childGlobleRect.top -= deltaY;
				childGlobleRect.right -= deltaX;
				childGlobleRect.bottom -= deltaY;
				if (!childGlobleRect.contains((int) x, (int) y)) {
					continue;
				}
				if (child instanceof IconButton) {
					((IconButton) child).performClick();
				}
				break;
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			float deltaX = e2.getX() - e1.getX();
			float deltaY = e2.getY() - e1.getY();
			// A right or down fling moves to the previous item, and a left or up fling moves to
			// the next. The check selectedIndex + 5 < count keeps all five slots filled: with 7
			// buttons, the index stops at 2, showing items 2 to 6.
			if (getWidth() > getHeight()) {
				if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > UiUtils.getPixel(30)) {
					if (deltaX > 0) {
						if (selectedIndex > 0) {
							moveTo(selectedIndex - 1);
						}
					} else {
						if (selectedIndex + 5 < getMenuCount()) {
							moveTo(selectedIndex + 1);
						}
					}
				}
			} else {
				if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > UiUtils.getPixel(30)) {
					if (deltaY > 0) {
						if (selectedIndex > 0) {
							moveTo(selectedIndex - 1);
						}
					} else {
						if (selectedIndex + 5 < getMenuCount()) {
							moveTo(selectedIndex + 1);
						}
					}
				}
			}
			return true;
		}

	};

	protected void initMenuBar() {
		this.selectedIndex = 0;
		this.gestureDetector = new GestureDetector(getContext(),
				this.gestureListener);
	}

	public MenuBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMenuBar();
	}

	public MenuBar(Context context) {
		super(context);
		initMenuBar();
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMenuBar();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events go only to the detector, never to super, so children never receive touches
		// directly.
		return this.gestureDetector.onTouchEvent(ev);
	}

	private boolean needLayout;

	@Override
	public void addView(View child, int index, LayoutParams params) {
		super.addView(child, index, params);
		// needLayout makes the next onLayout reposition children even if the bounds did not
		// change.
		this.needLayout = true;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
		this.needLayout = true;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// For example, 500x80 gives menuWidth 100; each button is measured at exactly 100 wide,
		// with unspecified height.
		if (width > height) {
			menuWidth = width / 5;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof IconButton) {
					child.measure(MeasureSpec.makeMeasureSpec(menuWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				}
			}
		} else {
			menuWidth = height / 5;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof IconButton) {
					child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(menuWidth,
									MeasureSpec.EXACTLY));
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!changed && !this.needLayout) {
			return;
		}
		this.needLayout = false;

		int width = r - l;
		int height = b - t;
		if (width > height) {
			menuWidth = width / 5;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof IconButton) {
					child.measure(MeasureSpec.makeMeasureSpec(menuWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				}
			}

			int m = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof IconButton) {
					int cw = child.getMeasuredWidth();
					int ch = child.getMeasuredHeight();

					// For example, with selectedIndex 2 and menuWidth 100, item 0 is placed at
					// -200 (off-screen) and item 2 at 0.
					int left = (m - selectedIndex) * menuWidth;
					int top = (height - ch) / 2;
					int right = left + menuWidth;
					int bottom = top + ch;
					child.layout(left, top, right, bottom);

					m++;
				}
			}
		} else {
			menuWidth = height / 5;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof IconButton) {
					child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(menuWidth,
									MeasureSpec.EXACTLY));
				}
			}

			int m = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof IconButton) {
					int cw = child.getMeasuredWidth();
					int ch = child.getMeasuredHeight();

					int left = (width - cw) / 2;
					// In the vertical case, each button is centred horizontally and within its
					// menuWidth-tall slot.
					int top = (m - selectedIndex) * menuWidth + (menuWidth - ch) / 2;
					int right = left + cw;
					int bottom = top + ch;
					child.layout(left, top, right, bottom);

					m++;
				}
			}
		}
	}

	/**
	 * Counts IconButtons only, and returns null if the index is past the last one.
	 */
	private View getMenu(int index) {
		int m = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof IconButton) {
				if (m == index) {
					return child;
				}
				m++;
			}
		}
		return null;
	}

	private void moveTo(int index) {
		Rect mRect = new Rect();
		getGlobalVisibleRect(mRect);
		int dy = mRect.height();
		int dx = mRect.width();

		int[] lm = new int[2];
		int[] m = new int[2];

		getLocationInWindow(lm);

		boolean isH = getWidth() > getHeight();
		// Each button's current offset is subtracted from its target, so the animation ends at
		// slot (i - index) * menuWidth wherever the button currently is. For example, a button at
		// 100 with target (1 - 2) * 100 = -100 moves by -200.
		for (int i = 0; i < getMenuCount(); i++) {
			View d = getMenu(i);
			Rect rect = new Rect();
			d.getLocationInWindow(m);
			d.getGlobalVisibleRect(rect);

			TranslateAnim animation;
			if (isH) {
				int deltaX = m[0] - lm[0];
				int toDeltaX = (i - index) * menuWidth;
				animation = new TranslateAnim(0, toDeltaX - deltaX, 0, 0);
			} else {
				int deltaY = m[1] - lm[1];
				int toDeltaY = (i - index) * menuWidth;
				animation = new TranslateAnim(0, 0, 0, toDeltaY - deltaY);
			}
			animation.setAnimationListener(this);
			animation.setDuration(200);
			d.clearAnimation();
			d.startAnimation(animation);
		}
		// selectedIndex changes immediately, before the animations finish, so a fling during an
		// animation steps from the new index.
		selectedIndex = index;
	}

	private int getMenuCount() {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof IconButton) {
				x++;
			}
		}
		return x;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Clearing the animation and then laying out with the TranslateAnim's stored view, x, y, w
		// and h fixes each button in its new place.
		if (animation instanceof TranslateAnim) {
			TranslateAnim a = (TranslateAnim) animation;
			a.view.clearAnimation();
			UiUtils.layoutView(a.view, a.x, a.y, a.w, a.h);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
