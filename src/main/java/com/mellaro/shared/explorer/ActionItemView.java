/*
 * Menu tile with an icon above a two-line label, which ActionDialog creates once for each action
 * it offers. It keeps its click listener to itself and fires it from onTouchEvent only when the
 * finger lifts inside its bounds, while the alpha change gives press feedback. The public action
 * field holds the code that the listener reads back.
 */
package com.mellaro.shared.explorer;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

//弹出框的item布局
public class ActionItemView extends LinearLayout {

    private ImageView imageView;
    private TextView textView;

    /**
     * Action code read by ActionDialog's shared click listener to tell the tiles apart.
     */
    public int action;

    private OnClickListener clickListener;

    public ActionItemView(Context context) {
        super(context);
        init();
    }

    public ActionItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        imageView = new ImageView(getContext());
        imageView.setBackgroundResource(R.drawable.action_item_bg);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // The icon box is getPixel(60) square and centres the image without scaling it.
        LayoutParams params = new LayoutParams(UiUtils.getPixel(60), UiUtils.getPixel(60));
        addView(imageView, params);

        textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        textView.setTextColor(UiUtils.getColor(R.color.black));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Always exactly two lines tall, so one-line and two-line labels give tiles of equal
        // height.
        textView.setLines(2);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = UiUtils.getPixel(8);
        params.leftMargin = params.rightMargin = UiUtils.getPixel(4);
        addView(textView, params);
    }

    public void setImage(int resourceId) {
        imageView.setImageResource(resourceId);
    }

    public void setText(int textId) {
        textView.setText(textId);
    }

    /**
     * Stores the listener instead of passing it to View, so the standard click path is never set
     * up; only onTouchEvent calls it.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        clickListener = l;
    }

    public void setText(String title) {
        textView.setText(title);
    }

    /**
     * Dims the item to about half alpha while it is pressed and the finger is over it. UP restores
     * the alpha and fires the click if lifted over the item, and CANCEL only restores. Returning true for DOWN keeps the rest of the gesture
     * coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            setAlpha(0.49019608f);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            setAlpha(isInside(event) ? 0.49019608f : 1.0f);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setAlpha(1.0f);
        }

        if (action == MotionEvent.ACTION_UP) {
            if (clickListener != null && isInside(event)) {
                clickListener.onClick(this);
            }
        }

        return action != MotionEvent.ACTION_UP;
    }

    /**
     * Coordinates are local to this view and the far edges count as outside: on a tile 100 wide, x
     * of 99 is inside and x of 100 is not.
     */
    private boolean isInside(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= 0 && x < getWidth() && y >= 0 && y < getHeight();
    }
}
