/*
 * Builds one file row whose content slides left under the finger to reveal a strip of action
 * buttons held by a FileMenu on its right. The swipe hooks post each pointer position to a
 * Handler, which lays out the content and the strip when the message is handled; the stop hook
 * either finishes the slide with two 300 ms animations or calls dismissMenu to slide everything
 * back. The start hook must come first, because it records startX and fills the strip, which sets
 * the contentWidth that later moves clamp against. A border one scaled-density unit tall runs
 * along the bottom edge.
 */
package com.mellaro.shared.explorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.view.TranslateAnim;

public class FileListItemView extends MenuListItemView implements Animation.AnimationListener
{
	/**
	 * Assigned in init, which runs inside the base constructor before this class's field
	 * initializers, so giving this field an initializer would wipe out the view created there.
	 */
	private View mBorder;
	private static final int MSG_MOVE_MENU = 0x100;
	private static final int MSG_END_MOVE_MENU = 0x101;

	/**
	 * Touch position recorded by the start hook; every later move and stop takes its horizontal
	 * travel as the event x minus this value.
	 */
	private int startX;
	private int startY;


	/**
	 * Built with the thread that constructs the view, so touch positions are laid out in the order
	 * they were posted; it does nothing while flMenu is null.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (flMenu == null) {
				return;
			}
			int x = msg.arg1;
			int y = msg.arg2;

			int w = getWidth(), h = getHeight();
			// Negative dx means a leftward swipe, and only leftward travel reveals the strip.
			int dx = x - startX;

			if (msg.what == MSG_MOVE_MENU) {
				// Rightward travel keeps the content at rest and parks the strip just past the
				// right edge.
				if (dx > 0) {
					contentView.layout(0, 0, w, h);
					flMenu.layoutSwipeMenu(w, 0, w + flMenu.contentWidth, h);
				}
				else {
					// Clamped so the content never slides farther than the strip is wide; e.g.
					// w=400, contentWidth=180, dx=-250 gives offset 180, content at -180..220 and
					// strip at 220..400.
					int offset = -dx;
					if (offset > flMenu.contentWidth) {
						offset = flMenu.contentWidth;
					}
					contentView.layout(-offset, 0, w - offset, h);
					flMenu.layoutSwipeMenu(w - offset, 0, w - offset + flMenu.contentWidth, h);
				}
			}

			if (msg.what == MSG_END_MOVE_MENU) {
				int offset = -dx;
				int l = flMenu.contentWidth;

				if (offset > flMenu.contentWidth) {
					offset = flMenu.contentWidth;
				}

				// The menu stays open only if the swipe travelled farther than the row is tall;
				// e.g. with h=60, dx=-100 opens it and dx=-50 falls through to dismissMenu.
				if (-dx > h) {
					// Both animations cover only the distance still left, l - offset; with
					// contentWidth 180 and offset 100 that is 80 px, and x, y, w, h hold the final
					// rectangle onAnimationEnd applies: strip at w-180 with width 180, content at
					// -180 with width w.
					TranslateAnim anim = new TranslateAnim(0, -(l - offset), 0, 0);
					anim.x = w - flMenu.contentWidth;
					anim.w = flMenu.contentWidth;
					anim.y = 0;
					anim.h = h;
					anim.view = flMenu.mContentView;
					anim.setDuration(300);
					anim.setAnimationListener(FileListItemView.this);
					flMenu.mContentView.clearAnimation();
					flMenu.mContentView.startAnimation(anim);

					anim = new TranslateAnim(0, -(l - offset), 0, 0);
					anim.x = -flMenu.contentWidth;
					anim.w = w;
					anim.y = 0;
					anim.h = h;
					anim.view = contentView;
					anim.setDuration(300);
					anim.setAnimationListener(FileListItemView.this);
					contentView.clearAnimation();
					contentView.startAnimation(anim);
				}
				else {
					dismissMenu();
				}
			}
		}
	};

	public FileListItemView(Context context) {
		super(context);
	}
	public FileListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FileListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FileListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Runs from the base constructor; the action button opens the full menu outside edit mode and
	 * checks the cell in edit mode, and the order content, menu, border puts the border on top.
	 */
	@Override
	protected void init() {
		super.init();
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.cell_list_file, null);
		flMenu = new FileMenu(getContext());
		flMenu.setOnMenuClickListener(new FileMenu.OnMenuClickListener() {
			@Override
			public void onMenuClick(int id) {
				onFileMenuClicked(id);
			}
		});
		mBorder = new View(getContext());
		mBorder.setBackgroundResource(R.color.border);

		button_action = contentView.findViewById(R.id.cell_iv_action);
		button_action.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editing) {
					showFullMenu();
				}
				else {
					onCellChecked();
				}
			}
		});

		addView(contentView);
		addView(flMenu);
		addView(mBorder);
	}

	@Override
	public void OnFloatMenuMoving(MotionEvent ev) {
		if (flMenu == null) {
			return;
		}
		if (disableMenu) {
			return;
		}

		// 滑动过程中

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		Message msg = new Message();
		msg.what = MSG_MOVE_MENU;
		msg.arg1 = x;
		msg.arg2 = y;
		handler.sendMessage(msg);
	}

	@Override
	public void OnFloatMenuStartMoving(PointF curPosition, MotionEvent ev) {
		if (flMenu == null) {
			return;
		}
		if (disableMenu) {
			return;
		}

		// 初始坐标

		startX = (int) curPosition.x;
		startY = (int) curPosition.y;

		// Filling the strip here sets contentWidth before any move is handled; the action button
		// stays hidden until dismissMenu shows it again.
		flMenu.setSwipeMenu(swipeMenuType);
		button_action.setVisibility(View.INVISIBLE);

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		Message msg = new Message();
		msg.what = MSG_MOVE_MENU;
		msg.arg1 = x;
		msg.arg2 = y;
		handler.sendMessage(msg);
	}

	@Override
	public void OnFloatMenuStopMoving(MotionEvent ev) {
		// No flMenu check is needed here because the handler returns early when it is null.
		if (disableMenu) {
			return;
		}

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		Message msg = new Message();
		msg.what = MSG_END_MOVE_MENU;
		msg.arg1 = x;
		msg.arg2 = y;
		handler.sendMessage(msg);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sizes the content and this view; the menu then gets the whole row and
		// the border one scaled-density unit of height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		float d = getResources().getDisplayMetrics().scaledDensity;
		if (flMenu != null) {
			flMenu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		mBorder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (1.0f * d), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Skips passes that change nothing, so positions set by the handler or by animations stay
		// put until setNeedLayout asks for a pass.
		if (!changed && !needLayout) {
			return;
		}

		// super lays the content back at 0 and clears needLayout.
		super.onLayout(changed, l, t, r, b);

		int w = r - l, h = b - t;

		if (flMenu != null) {
			flMenu.layout(0, 0, w, h);
		}

		float d = getResources().getDisplayMetrics().scaledDensity;
		mBorder.layout(0, h - (int) d, w, h);
	}

	@Override
	public void dismissMenu()
	{
		if (flMenu == null) {
			return;
		}

		flMenu.dismiss();
		button_action.setVisibility(View.VISIBLE);

		// Content already at rest, so there is nothing to slide back.
		if (contentView.getLeft() == 0) {
			return;
		}

		int w = getWidth(), h = getHeight();
		// Moves by the opposite of the current left edge, e.g. left -180 gives a 180 px move back
		// to 0.
		TranslateAnim anim = new TranslateAnim(0, -contentView.getLeft(), 0, 0);
		anim.x = 0;
		anim.w = w;
		anim.y = 0;
		anim.h = h;
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Acts only if this is still the content's current animation, so a later one is
				// not cut short; setNeedLayout then makes onLayout put the content at 0.
				if (contentView.getAnimation() == animation) {
					contentView.clearAnimation();
					setNeedLayout();
				}
				animating = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		anim.setDuration(300);
		contentView.clearAnimation();
		contentView.startAnimation(anim);
	}
	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// Listener for the two open animations: each carries its target view and final rectangle,
		// which are applied for real once the transform is cleared, and the strip also re-spreads
		// its buttons.
		if (animation instanceof TranslateAnim) {
			TranslateAnim anim = (TranslateAnim) animation;
			View v = anim.view;
			if (v != null) {
				v.clearAnimation();
				UiUtils.layoutView(v, anim.x, anim.y, anim.w, anim.h);
				if (v == flMenu.mContentView) {
					flMenu.layoutMenus();
				}
			}
		}
		animating = false;
	}
	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
