/*
 * Base for a row or cell that carries a FileMenu over its content view. It keeps the state
 * subclasses share: the content and menu views, the full and swipe menu masks, and the editing,
 * disableMenu and animating flags. Subclasses build their views in init, which every constructor
 * calls, and override the empty OnFloatMenu hooks to follow swipes. Menu taps from a subclass
 * arrive at onFileMenuClicked and are passed on, with the cell itself, to the listener.
 */
package com.mellaro.shared.explorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.GridView;

public class MenuListItemView extends FrameLayout
{
	public static interface OnMenuClickListener
	{
		void onMenuClick(MenuListItemView cell, int menu);
	}

	protected OnMenuClickListener menuClickListener;

	/**
	 * Bit masks of FileMenu constants; a fullMenuType of 0 makes showFullMenu do nothing.
	 */
	public int fullMenuType = FileMenu.MENU_None;
	public int swipeMenuType = FileMenu.MENU_None;

	public Object info;

	protected View contentView;
	/**
	 * Left null here; a subclass creates it in init.
	 */
	protected FileMenu flMenu;
	/**
	 * Lets one layout pass through even when the bounds are unchanged; set by setNeedLayout and
	 * cleared in onLayout.
	 */
	protected boolean needLayout;
	public boolean editing = false;
	public boolean disableMenu = false;
	/**
	 * True while a menu or content animation runs, set by the animation listeners in this package.
	 */
	public boolean animating = false;

	protected View button_action;

	public MenuListItemView(Context context) {
		super(context);
		init();
	}
	public MenuListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MenuListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MenuListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public void setChecked(boolean v) {
	}

	public boolean menuIsVisible() {
		if (flMenu != null) {
			return flMenu.menuIsVisible();
		}
		return false;
	}
	public void setOnMenuClickListener(OnMenuClickListener l) {
		menuClickListener = l;
	}

	public void OnFloatMenuStartMoving(PointF point, MotionEvent ev) {
	}
	public void OnFloatMenuMoving(MotionEvent ev) {
	}
	public void OnFloatMenuStopMoving(MotionEvent ev) {
	}

	/**
	 * Every callback does nothing and returns false, so the detector consumes no gesture.
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent ev) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent ev) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent ev, MotionEvent ev2, float v, float v2) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent ev) {

		}

		@Override
		public boolean onFling(MotionEvent ev, MotionEvent ev2, float v, float v2) {
			return false;
		}
	};

	protected GestureDetector gestureDetector = null;

	/**
	 * Runs from the constructor, before a subclass's own field initializers, and is the only place
	 * the detector is built.
	 */
	protected void init() {
		gestureDetector = new GestureDetector(getContext(), onGestureListener);
	}

	public void onFileMenuClicked(int menu) {
		if (menuClickListener != null) {
			menuClickListener.onMenuClick(this, menu);
		}
	}

	/**
	 * Dismisses every other cell in the same GridView whose menu is showing and reports whether it
	 * found any; a cell outside a GridView never closes siblings.
	 */
	private boolean cleanSiblingMenus()
	{
		boolean clean = false;
		ViewParent gridView = getParent();
		if (gridView instanceof GridView) {
			GridView grid = (GridView) gridView;
			int childCount = grid.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = grid.getChildAt(i);
				if (child instanceof MenuListItemView) {
					MenuListItemView cell = (MenuListItemView)child;
					if (cell != this && cell.menuIsVisible()) {
						cell.dismissMenu();
						clean = true;
					}
				}
			}
		}
		return clean;
	}

	public void showFullMenu() {
		if (fullMenuType == 0) {
			return;
		}
		// If another menu had to close, this tap only closes it, and a second tap opens this one.
		if (cleanSiblingMenus()) {
			return; // wait dismissing last menu
		}
		flMenu.setMenu(fullMenuType);
	}

	public void dismissMenu() {
		if (flMenu == null) {
			return;
		}
		flMenu.dismiss();
	}

	public void setNeedLayout() {
		needLayout = true;
		requestLayout();
	}

	protected void onCellChecked() {
		if (!editing) {
			return;
		}

		ViewParent gridView = getParent();
		if (gridView instanceof SwipeGridView) {
			SwipeGridView grid = (SwipeGridView) gridView;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the sizes from the specs whatever their mode and gives the content exactly the
		// whole cell.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (contentView != null) {
			contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Skips passes with unchanged bounds unless setNeedLayout asked for one.
		if (!changed && !needLayout) {
			return;
		}

		needLayout = false;
		int w = r - l, h = b - t;

		if (contentView != null) {
			contentView.layout(0, 0, w, h);
		}
	}
}
