/*
 * Holds a row's action buttons inside one inner FrameLayout, mContentView, which is placed by hand
 * and moved with TranslateAnim. setSwipeMenu fills a strip of square buttons parked just past the
 * right edge for a swiping row to pull in; setMenu fills a full-width panel that appears in place
 * in grid mode or slides in from the right; dismiss hides it or slides it out. Menus are chosen by
 * a bit mask of the MENU_ constants, and a tap reaches the OnMenuClickListener as the single
 * constant of its button. layoutMenus spreads the buttons inside the panel after each placement.
 */
package com.mellaro.shared.explorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.TranslateAnim;

public class FileMenu extends FrameLayout implements Animation.AnimationListener
{
	/**
	 * Bit flags, joined with | into the mask passed to setSwipeMenu and setMenu; MENU_Close is
	 * looked for only by the grid layout.
	 */
	public final static int MENU_None	= 0;
	public final static int MENU_Share	= 1 << 0;
	public final static int MENU_Copy	= 1 << 1;
	public final static int MENU_Move	= 1 << 2;
	public final static int MENU_Trash	= 1 << 3;
	public final static int MENU_Info	= 1 << 4;
	public final static int MENU_Like	= 1 << 8;
	public final static int MENU_Dislike	= 1 << 9;

	public final static int MENU_Close	= 1 << 12;

	/**
	 * Set true as soon as a menu is built and false as soon as dismiss starts, not when its
	 * animation ends.
	 */
	private boolean mMenuIsVisible = false;
	public FrameLayout mContentView;
	/**
	 * Panel width: button count times row height for a swipe strip, the full width for setMenu;
	 * the parent row clamps its slide against it.
	 */
	public int contentWidth = 0;
	public boolean hiddenClose = false;
	public boolean isGrid = false;

	public boolean menuIsVisible() {
		return mMenuIsVisible;
	}

	public static interface OnMenuClickListener
	{
		void onMenuClick(int menuId);
	}

	private OnMenuClickListener menuClickListener;

	public void setOnMenuClickListener(OnMenuClickListener l) {
		menuClickListener = l;
	}

	public FileMenu(Context context) {
		super(context);
		init();
	}
	public FileMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FileMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FileMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// The only child; every button lives inside it so one layout call or animation moves them
		// all together.
		mContentView = new FrameLayout(getContext());
		mContentView.setBackgroundResource(R.color.theme);
		addView(mContentView);
	}

	/**
	 * Builds a white-tinted button that reports id when tapped.
	 */
	private BarButton generateButton(int image, int id) {
		BarButton btn = new BarButton(getContext());
		btn.setTintColor(R.color.white);
		btn.setImage(image);
		btn.id = id;
		return btn;
	}

	/**
	 * Old buttons are removed first, so a new mask replaces the strip; buttons go in the order
	 * Like, Dislike, Copy, Move, Trash, Share, which is also their left-to-right order.
	 */
	public void setSwipeMenu(int menu) {
		while (mContentView.getChildCount() > 0) {
			mContentView.removeViewAt(0);
		}
		if (Utils.hasAttribute(menu, MENU_Like)) {
			BarButton btn = new BarButton(getContext());
			btn.id = MENU_Like;
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Dislike)) {
			BarButton btn = new BarButton(getContext());
			btn.setTag(MENU_Dislike);
			btn.id = MENU_Dislike;
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Copy)) {
			BarButton btn = generateButton(R.drawable.action_copy, MENU_Copy);
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Move)) {
			BarButton btn = generateButton(R.drawable.action_move, MENU_Move);
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Trash)) {
			BarButton btn = generateButton(R.drawable.action_trash, MENU_Trash);
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Share)) {
			BarButton btn = generateButton(R.drawable.action_share, MENU_Share);
			mContentView.addView(btn);
		}

		for (int i = 0; i < mContentView.getChildCount(); i++) {
			// A tap reports the button's id field.
			mContentView.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = ((BarButton)v).id;
					onMenuTapped(id);
				}
			});
		}

		int h = getHeight();
		int w = getWidth();
		// Buttons are square: e.g. Copy, Move and Trash with h=60 give contentWidth 180.
		contentWidth = mContentView.getChildCount() * h;
		mMenuIsVisible = true;
		mContentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

		// Placed just beyond the right edge, out of sight until the parent slides it in.
		mContentView.layout(w, 0, w + contentWidth, h);
		layoutMenus();
	}

	/**
	 * Same clearing as setSwipeMenu, but buttons carry their id as a tag and come in the order
	 * Share, Copy, Move, Trash.
	 */
	public void setMenu(int menu) {
		while (mContentView.getChildCount() > 0) {
			mContentView.removeViewAt(0);
		}
		if (Utils.hasAttribute(menu, MENU_Share)) {
			BarButton btn = new BarButton(getContext());
			btn.setImage(R.drawable.action_share);
			btn.setTag(MENU_Share);
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Copy)) {
			BarButton btn = new BarButton(getContext());
			btn.setImage(R.drawable.action_copy);
			btn.setTag(MENU_Copy);
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Move)) {
			BarButton btn = new BarButton(getContext());
			btn.setImage(R.drawable.action_move);
			btn.setTag(MENU_Move);
			mContentView.addView(btn);
		}
		if (Utils.hasAttribute(menu, MENU_Trash)) {
			BarButton btn = new BarButton(getContext());
			btn.setImage(R.drawable.action_trash);
			btn.setTag(MENU_Trash);
			mContentView.addView(btn);
		}

		for (int i = 0; i < mContentView.getChildCount(); i++) {
			mContentView.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the boxed Integer set when the button was added.
					int id = (Integer) v.getTag();
					onMenuTapped(id);
				}
			});
		}

		int w = getWidth();
		int h = getHeight();
		contentWidth = w;

		mContentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

		// Grid cells show the panel in place; list rows start it one width to the right and slide
		// it left by w, and onAnimationEnd settles it at x=0.
		if (isGrid) {
			mContentView.layout(0, 0, w, h);
			mContentView.setVisibility(View.VISIBLE);
		}
		else {
			mContentView.layout(w, 0, w * 2, h);
			TranslateAnim anim = new TranslateAnim(0, -w, 0, 0);
			anim.x = 0;
			anim.y = 0;
			anim.w = w;
			anim.h = h;
			anim.setAnimationListener(this);
			anim.setDuration(300);
			mContentView.clearAnimation();
			mContentView.startAnimation(anim);
		}

		mMenuIsVisible = true;
		layoutMenus();
	}

	public void dismiss() {
		int w = getWidth(), h = getHeight();
		if (isGrid) {
			mContentView.setVisibility(View.GONE);
		}
		else {
			// Slides from wherever the panel is now to the right edge: e.g. w=400 and left 220
			// give a 180 px move, ending at x=w with the panel's current width.
			TranslateAnim anim = new TranslateAnim(0, w - mContentView.getLeft(), 0, 0);
			anim.x = w;
			anim.w = mContentView.getWidth();
			anim.y = 0;
			anim.h = h;
			anim.setAnimationListener(this);
			anim.setDuration(300);
			mContentView.clearAnimation();
			mContentView.startAnimation(anim);
		}
		mMenuIsVisible = false;
	}

	public void onMenuTapped(int id) {
		if (menuClickListener != null) {
			menuClickListener.onMenuClick(id);
		}
	}

	/**
	 * Called by the swiping row on every move to place the strip and then its buttons.
	 */
	public void layoutSwipeMenu(int l, int t, int r, int b) {
		mContentView.layout(l,t,r,b);
		layoutMenus();
	}

	/**
	 * Works from mContentView's current size, so it must run after that view has been laid out; an
	 * empty panel is left alone.
	 */
	public void layoutMenus() {
		int w = mContentView.getWidth(), h = mContentView.getHeight();
		int childCount = mContentView.getChildCount();
		if (childCount == 0) {
			return;
		}

		if (isGrid)
		{
			// Grid mode: three columns with a 10-unit margin scaled by density, and every button's
			// tag is read as its id.
			int colCount = 3;
			float d = getResources().getDisplayMetrics().scaledDensity;
			int padding = 10;

			int left = 0, top = 0;

			for (int i = 0; i < childCount; i++) {
				BarButton btn = (BarButton) mContentView.getChildAt(i);
				btn.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
				int id = (Integer) btn.getTag();

				if (id == MENU_Close) {
					// The close button is pinned to the bottom-right corner, inset by the margin
					// on both sides.
					int l = (int) (w - padding * d);
					int t = (int) (h - padding * d);
					left = l - btn.getMeasuredWidth();
					btn.layout(left, t - btn.getMeasuredHeight(), l, t);
				}
				else {
					// Row and column come from the child index, so the close button's place in
					// child order still counts toward the grid.
					int ri = i / colCount;
					int ci = i % colCount;

					switch (ci) {
						case 0:
							left = (int) (padding * d);
							break;
						case 1:
							left = w / 2 - btn.getMeasuredWidth() / 2;
							break;
						case 2:
							left = (int) (w - padding * d - btn.getMeasuredWidth());
							break;
					}
					// Only rows 0 and 1 set a centre, at 32 and 78 density units.
					switch (ri) {
						case 0:
							top = (int) (32 * d);
							break;
						case 1:
							top = (int) (78 * d);
							break;
					}

					// top holds the row center; the button is centered on it
					int btnTop = top - btn.getMeasuredHeight() / 2;
					btn.layout(left, btnTop, left + btn.getMeasuredWidth(), btnTop + btn.getMeasuredHeight());
				}
			}

		}
		else {
			// List mode: equal slices across the panel; e.g. 180 px over three buttons gives 60
			// each, and any remainder of the division stays empty at the right.
			int cw = w / childCount;
			for (int i = 0; i < childCount; i++) {
				int l = cw * i;
				mContentView.getChildAt(i).layout(l, 0, l + cw, h);
			}
		}
	}
	/**
	 * Empty so layout passes never move mContentView; only the methods above and animation ends
	 * place it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}

	/**
	 * Marks the parent row as animating while the panel moves.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		ViewParent parent = getParent();
		if (parent instanceof MenuListItemView) {
			((MenuListItemView)parent).animating = true;
		}
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// Ignores the end of an animation that has since been replaced on the panel; otherwise
		// clears the transform, applies the final rectangle stored in the animation and re-spreads
		// the buttons.
		if (mContentView.getAnimation() == animation && animation instanceof TranslateAnim) {
			ViewParent parent = getParent();
			if (parent instanceof MenuListItemView) {
				((MenuListItemView)parent).animating = false;
			}
			TranslateAnim anim = (TranslateAnim) animation;
			View v = mContentView;
			v.clearAnimation();
			UiUtils.layoutView(v, anim.x, anim.y, anim.w, anim.h);
			layoutMenus();
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
