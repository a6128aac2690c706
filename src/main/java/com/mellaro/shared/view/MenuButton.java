/*
 * A vertical LinearLayout that shows an image above a small centred caption and works as a tap
 * target of its own. Touches are handled in onTouchEvent instead of the standard View click path.
 * setOnClickListener only stores the listener. onTouchEvent dims the view on press, decides on
 * release whether the finger stayed close enough to count as a click, and then fires the stored
 * listener. setEnabled greys the image, and the caption colour follows a state list built in init.
 * Every constructor runs init, so both child views exist before any setter is called.
 */
package com.mellaro.shared.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class MenuButton extends LinearLayout {
    private ImageView _imageView;
    private TextView _textView;
    private int _imageResId;
    private int _imageSelectedResId;

    /**
     * Set only through the overridden setOnClickListener and invoked only from onTouchEvent; null
     * means a tap does nothing.
     */
    private View.OnClickListener onClickListener = null;

    public MenuButton(Context context) {
        super(context);
        init();
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MenuButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public ImageView getImageView() {
        return _imageView;
    }

    public TextView getTextView() {
        return _textView;
    }

    public void setTextColor(ColorStateList color) { _textView.setTextColor(color); }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Clearing the filter restores the original icon; when disabled, SRC_ATOP paints the gray
        // over only the image's non-transparent pixels, so the icon keeps its shape.
        if (enabled)
            _imageView.setColorFilter(null);
        else {
            final PorterDuffColorFilter grayColorFilter = new PorterDuffColorFilter(UiUtils.getColor(R.color.buttonGray), PorterDuff.Mode.SRC_ATOP);
            _imageView.setColorFilter(grayColorFilter);
        }

        // Passing the state to the caption lets its ColorStateList pick the disabled colour.
        _textView.setEnabled(enabled);
    }

    public void setText(int textResId) {
        // -1 means no caption: the text view becomes GONE so it takes no space in the layout.
        if (textResId == -1)
            _textView.setVisibility(View.GONE);
        else {
            _textView.setText(textResId);
            _textView.setVisibility(View.VISIBLE);
        }
    }

    public void setText(CharSequence text) {
        _textView.setText(text);
        // A null or empty string hides the caption so it takes no space; any other text shows it.
        if (text != null && text.length() > 0)
            _textView.setVisibility(View.VISIBLE);
        else
            _textView.setVisibility(View.GONE);
    }

    public void setImage(int imageResId) {
        // -1 hides the image the same way setText(-1) hides the caption.
        if (imageResId == -1)
            _imageView.setVisibility(View.GONE);
        else {
            _imageView.setImageResource(imageResId);
            _imageView.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        _imageView = new ImageView(getContext());
        _textView = new TextView(getContext());

        setOrientation(LinearLayout.VERTICAL);

        _imageView.setScaleType(ImageView.ScaleType.CENTER);

        _textView = new TextView(getContext());
        _textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        _textView.setGravity(Gravity.CENTER);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        addView(_imageView, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.topMargin = UiUtils.getPixel(8);
            addView(_textView, params);

        // ColorStateList uses the first row whose states all match, so the disabled row must come
        // first and the plain enabled row last as the fallback; an enabled, pressed but not
        // selected caption skips rows one and two and takes the pressed colour.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disable
                new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_enabled}, // 啟用

        };
        int[] colors = new int[]{
                UiUtils.getColor(R.color.buttonDisabled),
                UiUtils.getColor(R.color.textWhite),
                UiUtils.getColor(R.color.buttonPressed),
                UiUtils.getColor(R.color.textWhite)
        };
        
        setTextColor(new ColorStateList(states, colors));
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

    /**
     * Where the current gesture began, in view pixels; set on DOWN and reset to (-1,-1) once an UP
     * is handled.
     */
    Point startPoint = new Point();

    @SuppressLint("NewApi")
	@Override
    public boolean onTouchEvent(MotionEvent ev) {

        // A disabled button still returns true, consuming the gesture without press feedback,
        // without a click and without the forwarding to the parent done further down.
        if (!isEnabled())
            return true;

        final int action = MotionEventCompat.getActionMasked(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            // Dims the whole view while the finger is down; UP or CANCEL restores full opacity.
            setAlpha(0.49019608f);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setAlpha(1f);
        }

        // Reads the position of the pointer that triggered this action.
        final int actionIndex = MotionEventCompat.getActionIndex(ev);
        final float x = MotionEventCompat.getX(ev, actionIndex);
        final float y = MotionEventCompat.getY(ev, actionIndex);

        if (action == MotionEvent.ACTION_DOWN) {
            startPoint.set((int)x, (int)y);
        }

        if (action == MotionEvent.ACTION_UP && startPoint.x > -1) {

            Point endPoint = new Point((int)x, (int)y);

            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

            // Dividing by scaledDensity turns the pixel distance into density-independent units,
            // so the 20-unit limit is the same physical distance on any screen. Example: start
            // (100,100) and end (130,110) at scaledDensity 2 give offsets 15 and 5, both under 20,
            // so the listener fires; an end at (150,100) gives 25 and no click.
            int offsetX = (int)((endPoint.x - startPoint.x) / scaledDensity);
            int offsetY = (int)((endPoint.y - startPoint.y) / scaledDensity);

            // Treat as a click only if the finger barely moved
            if (Math.abs(offsetY) < 20 && Math.abs(offsetX) < 20) {
                if (onClickListener != null)
                    onClickListener.onClick(this);
            }

            // Clearing the start point makes the x > -1 check fail until the next DOWN records a
            // new one.
            startPoint.set(-1,-1);
        }

        // The parent's onTouchEvent also receives every event this view handles while enabled.
        View v = (View)this.getParent();
        if (v != null)
            v.onTouchEvent(ev);

        // Returning true for everything but UP keeps the rest of the gesture coming to this view
        // after DOWN.
        return  action != MotionEvent.ACTION_UP;
    }


}
