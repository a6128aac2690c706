/*
 * Vertical layout of an icon, a title and a subtitle whose look is driven entirely by setSelected.
 * When selected and enabled, it shows the selected image at full opacity. Otherwise it shows the
 * normal image, dimmed by maskAlpha unless a separate selected image exists. onTouchEvent dims the
 * button on press, restores it on release, and calls the stored listener if the finger moved less
 * than 20 density-scaled units, forwarding every event to the parent as well. performClick instead
 * shows the pressed look for 150 ms and then calls the listener.
 */
package com.mellaro.shared.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;

public class IconButton extends LinearLayout {

	private TextView labelText;
	private TextView labelSubtitle;
	private ImageView imageView;

	private int selectedImageResId;
	private int imageResId;

	private int textColorRes = -1;
	private int selectedTextColorRes = -1;
	private int maskAlpha = 0;

	private String title;
	private String subtitle;
	private boolean selected;

	/**
	 * A selectedTextColor of 0 means none is set. In that case the label fades textColor when
	 * unselected or pressed, instead of switching colours.
	 */
	private int textColor;
	private int selectedTextColor;


	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IconButton(Context context) {
		super(context);
		init();
	}

	public void setMaskAlpha(int maskAlpha) {
		this.maskAlpha = maskAlpha;
		setSelected(selected);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The listener is kept here rather than passed to super, so only onTouchEvent and
	 * normalRunnable ever call it.
	 */
	private OnClickListener onClickListener = null;

	@Override
	public void setOnClickListener(OnClickListener l) {
		this.onClickListener = l;
	}

	/**
	 * Scales the colour's own alpha by alpha/255. For example, opaque white with alpha 76 gets
	 * alpha 76, and a colour with alpha 128 gets (int)(76/255*128) = 38.
	 */
	private int toAlphaColor(int color, int alpha) {
		float r = 255f;
		return Color.argb((int) (alpha / r * Color.alpha(color)), Color.red(color),
				Color.green(color), Color.blue(color));
	}

	private void init() {
		setOrientation(VERTICAL);

		int pixelMarginTop = UiUtils.getPixel(8);
		// -1 marks "no image"; setSelected only applies ids greater than -1.
		selectedImageResId = -1;
		imageResId = -1;

		textColor = Color.argb(255, 255, 255, 255);
		selectedTextColor = 0;

		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER);

		labelText = new TextView(getContext());
		labelText.setTextColor(textColor);
		labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
		labelText.setGravity(Gravity.CENTER);
		labelSubtitle = new TextView(getContext());
		labelSubtitle.setTextColor(textColor);
		labelSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10F);
		labelSubtitle.setGravity(Gravity.CENTER);

		LayoutParams imageLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		imageLayoutParams.topMargin = pixelMarginTop;

		addView(imageView, imageLayoutParams);
		labelSubtitle.setPadding(0, UiUtils.getPixel(4), 0, 0);
		addView(labelText);
		addView(labelSubtitle);

		// Setting selected first makes setMaskAlpha apply the selected look. The value 76 of 255
		// is the unselected dim level.
		selected = true;
		setMaskAlpha(76);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returns true whatever the children return, so this view keeps receiving the rest of the
		// gesture.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button still consumes the event but changes nothing.
		if (!isEnabled()) {
			return true;
		}

		int x;
		int y;

		int action = MotionEventCompat.getActionMasked(event);

		if (action == MotionEvent.ACTION_DOWN) {
			if (Utils.hasHoneycomb()) {
				// From Honeycomb the view's alpha is set; before that, the drawable's own alpha
				// (0..255) is used. Either way the result is about 49% opacity.
				imageView.setAlpha(125 / 255f);
			} else {
				Drawable drawable = imageView.getDrawable();
				if (drawable != null) {
					drawable.setAlpha(125);
				}
			}
			imageView.invalidate();
			if (selectedTextColor != 0) {
				labelText.setTextColor(textColor);
			} else {
				int alphaColor = toAlphaColor(textColor, 125);
				labelText.setTextColor(alphaColor);
			}
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Releasing or cancelling restores the normal look by re-applying the current selection state.
			setSelected(selected);

		}

		int index = MotionEventCompat.getActionIndex(event);
		x = (int) MotionEventCompat.getX(event, index);
		y = (int) MotionEventCompat.getY(event, index);

		// startPoint.x of -1 means no press has been recorded, so a release without a matching
		// press never clicks.
		if (action == MotionEvent.ACTION_DOWN) {
			startPoint.set(x, y);
		}
		if (action == MotionEvent.ACTION_UP && startPoint.x > -1) {

			endPoint.set(x, y);

			float scale = getResources().getDisplayMetrics().scaledDensity;

			// The distance is converted to density-independent units. For example, a 30 px move at
			// scale 2 becomes 15, which is under 20 and counts as a click.
			int dx = (int) ((endPoint.x - startPoint.x) / scale);
			int dy = (int) ((endPoint.y - startPoint.y) / scale);

			int size = 20;
			if (Math.abs(dy) < size && Math.abs(dx) < size) {
				if (this.onClickListener != null) {
					this.onClickListener.onClick(this);
				}
			}

			startPoint.set(-1, -1);
		}

		// The parent sees every event as well, including the ones that produced a click.
		View parent = (View) getParent();
		if (parent != null) {
			parent.onTouchEvent(event);
		}

		// ACTION_UP returns false; every other action reports the event as handled.
		return action != MotionEvent.ACTION_UP;
	}

	Point startPoint = new Point(-1, -1);
	Point endPoint = new Point();

	private Runnable pressedRunnable = new Runnable() {

		public void run() {

			if (Utils.hasHoneycomb()) {
				imageView.setAlpha(125 / 255f);
			} else {
				Drawable drawable = imageView.getDrawable();
				if (drawable != null) {
					drawable.setAlpha(125);
				}
			}
			imageView.invalidate();
			if (selectedTextColor != 0) {
				labelText.setTextColor(textColor);
			} else {
				int alphaColor = toAlphaColor(textColor, 125);
				labelText.setTextColor(alphaColor);
			}

			// The pressed look lasts 150 ms before normalRunnable restores the state and fires the
			// listener.
			postDelayed(normalRunnable, 150);
		}
	};

	private Runnable normalRunnable = new Runnable() {

		public void run() {
			setSelected(selected);
			if (onClickListener != null) {
				onClickListener.onClick(IconButton.this);
			}
		}
	};

	@Override
	public boolean performClick() {
		if (!isEnabled()) {
			return false;
		}

		// Posting defers the pressed look to the next pass of the UI thread's queue. The method
		// returns false whether or not the click goes ahead.
		this.post(pressedRunnable);

		return false;
	}

	public void setImageResource(int imageResId) {
		this.imageResId = imageResId;
		setSelected(selected);
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@SuppressLint("NewApi")
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		// A disabled button is drawn like an unselected one.
		if (!selected || !isEnabled()) {
			if (imageResId > -1) {
				imageView.setImageResource(imageResId);
			}

			// When a distinct selected image exists, the normal image is shown fully opaque;
			// maskAlpha dims only when one image serves both states.
			if (selectedImageResId > -1) {
				if (Utils.hasHoneycomb()) {
					imageView.setAlpha(1f);
				} else {
					Drawable drawable = imageView.getDrawable();
					if (drawable != null) {
						drawable.setAlpha(255);
					}
				}
			} else if (Utils.hasHoneycomb()) {
				imageView.setAlpha((float) maskAlpha / 255f);
			} else {
				Drawable drawable = imageView.getDrawable();
				if (drawable != null) {
					drawable.setAlpha(maskAlpha);
				}
			}
			if (selectedTextColor != 0) {
				labelText.setTextColor(textColor);
			} else {
				labelText.setTextColor(toAlphaColor(textColor, maskAlpha));
			}
		} else {
			// Without a selected image, the normal image is shown at full opacity.
			if (selectedImageResId > -1) {
				imageView.setImageResource(selectedImageResId);
			} else if (imageResId > -1) {
				imageView.setImageResource(imageResId);
			}
			if (Utils.hasHoneycomb()) {
				imageView.setAlpha(1f);
			} else {
				Drawable drawable = imageView.getDrawable();
				if (drawable != null) {
					drawable.setAlpha(255);
				}
			}
			if (selectedTextColor != 0) {
				labelText.setTextColor(selectedTextColor);
			} else {
				labelText.setTextColor(textColor);
			}
		}
		imageView.invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setSelected(selected);
	}

	public void setTitle(int resId) {
		setTitle(getContext().getResources().getString(resId));
	}

	public void setTitle(String str) {
		title = str;
		labelText.setText(title);
	}

	public void setSubtitle(int resId) {
		setSubtitle(getContext().getResources().getString(resId));
	}

	public void setSubtitle(String str) {
		subtitle = str;
		labelSubtitle.setText(subtitle);
	}

	public void setSelectedImageResource(int selectedImageResId) {
		this.selectedImageResId = selectedImageResId;
		setSelected(selected);
	}

}
