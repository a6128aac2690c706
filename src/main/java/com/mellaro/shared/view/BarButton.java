/*
 * A touchable bar item that shows an optional icon and an optional marquee-scrolling label, either
 * side by side or stacked. The constructors build both children in init and hide them, and
 * setImage and setText make each one visible only when given content. onMeasure and onLayout treat
 * a GONE child as zero-sized, so a lone icon or label is centred on its own. Tint and enabled
 * state share tintColor: setTintColor records the colour even while disabled, and setEnabled(true)
 * reapplies it. Clicks reach the listener stored by setOnClickListener through onTouchEvent, not
 * through the framework.
 */
package com.mellaro.shared.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.RequiresApi;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class BarButton extends FrameLayout
{

    /**
     * Values for setOrientation; VERTICAL stacks the icon above the label, and any other value
     * lays them out left to right.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private int orientation = HORIZONTAL;

    private ImageView _imageView;
    private TextView _textView;
    /**
     * Holds a colour resource id, not a colour value; 0 means untinted, which gives a white label
     * and no icon filter.
     */
    private int tintColor;

    /**
     * Upper bound in pixels on the measured width in horizontal orientation; 0 disables the bound,
     * and vertical orientation ignores it.
     */
    private int maxWidth;
    /**
     * Gap in pixels between icon and label; it is dropped whenever either of them is hidden.
     */
    private int textPadding;

    /**
     * Set by setOnClickListener and invoked only from onTouchEvent, on a release inside the view.
     */
    protected OnClickListener clickListener;

    public int id;

    public BarButton(Context context)
    {
        super(context);
        init(null);
    }

    public BarButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(attrs);
    }

    public BarButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(attrs);
    }

    @RequiresApi(api = 21)
    public BarButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(attrs);
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }


    public ImageView getImageView()
    {
        return _imageView;
    }

    public TextView getTextView()
    {
        return _textView;
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    /**
     * While disabled, the id is only stored so that a later setEnabled(true) applies it. When
     * enabled, a non-zero id is resolved through UiUtils.getColor and used for both an SRC_ATOP
     * icon filter and the label colour.
     */
    public void setTintColor(int color)
    {
        tintColor = color;
        if (!super.isEnabled()) return;

        if (color == 0)
        {
            _imageView.setColorFilter(null);
            _textView.setTextColor(UiUtils.getColor(R.color.textWhite));
        }
        else
        {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(UiUtils.getColor(color),PorterDuff.Mode.SRC_ATOP);
            _imageView.setColorFilter(filter);
            _textView.setTextColor(UiUtils.getColor(color));
        }

    }

    /**
     * Disabling overrides any tint with the iconDisabled colour. Enabling calls setTintColor with
     * the stored id, which now takes effect because super.isEnabled() is already true.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (enabled)
        {
            setTintColor(tintColor);
        }else
        {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(UiUtils.getColor(R.color.iconDisabled),PorterDuff.Mode.SRC_ATOP);
            _imageView.setColorFilter(filter);
            _textView.setTextColor(UiUtils.getColor(R.color.iconDisabled));
        }
    }

    /**
     * A resource id of 0 hides the icon. The trailing setEnabled call re-runs the enabled-state
     * colouring, so the icon shows the current tint or the disabled colour.
     */
    public void setImage(int image)
    {
        if (image == 0)
        {
            _imageView.setVisibility(GONE);
        }else
        {
            _imageView.setImageResource(image);
            _imageView.setVisibility(VISIBLE);
        }
        setEnabled(isEnabled());
    }

    /**
     * A string resource id of 0 hides the label.
     */
    public void setText(int text)
    {
        if (text == 0)
        {
            _textView.setVisibility(GONE);
        }else
        {
            _textView.setText(text);
            _textView.setVisibility(VISIBLE);
        }

    }

    /**
     * Null or empty text hides the label.
     */
    public void setText(CharSequence text)
    {
        if (TextUtils.isEmpty(text))
        {
            _textView.setVisibility(GONE);
        }else
        {
            _textView.setText(text);
            _textView.setVisibility(VISIBLE);
        }

    }

    /**
     * A String argument selects this overload over the CharSequence one, so it only sets the text
     * and leaves the label's visibility unchanged.
     */
    public void setText(String text)
    {
        _textView.setText(text);
    }

    public void setTextPadding(int padding)
    {
        textPadding = padding;
    }

    /**
     * Stores the listener instead of passing it to the superclass, so clicks come only from
     * onTouchEvent below.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        this.clickListener = l;
    }

    /**
     * Both children start hidden. The label is made focusable and selected because marquee
     * ellipsizing only scrolls on a selected view.
     */
    private void init(AttributeSet attrs)
    {


        _imageView = new ImageView(getContext());
        _textView = new MarqueeTextView(getContext());

        maxWidth = 0;

        _textView.setTextColor(getResources().getColor(R.color.textWhite));
        _textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        _textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        _textView.setFocusable(true);
        _textView.setFocusableInTouchMode(true);
        _textView.setSelected(true);

        _imageView.setScaleType(ImageView.ScaleType.CENTER);

        addView(_imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_textView);

        _imageView.setVisibility(GONE);
        _textView.setVisibility(GONE);

        // Horizontal padding of 10 scaled pixels on each side; at scaledDensity 2.0 this is 20 px.
        int padding = (int) (10 * getResources().getDisplayMetrics().scaledDensity);
        setPadding(padding,0,padding,0);

        // Reads resource references from the android-namespace attributes text, src and
        // foregroundTint. A missing attribute yields 0, which leaves that child hidden or
        // untinted.
        if (attrs!=null)
        {

            int text = attrs.getAttributeResourceValue(androidns, "text", 0);
            setText(text);

            int image = attrs.getAttributeResourceValue(androidns, "src", 0);
            setImage(image);

            int foregroundTint = attrs.getAttributeResourceValue(androidns, "foregroundTint", 0);
            setTintColor(foregroundTint);
        }

    }

    /**
     * Each child is first measured with UNSPECIFIED specs so it reports its natural size, since
     * the size is ignored in that mode; hidden children then count as zero. Horizontal example:
     * icon 24, label 60, textPadding 8 and padding 10+10 give needWidth 24+60+8+20 = 112.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int rawSize = (int) (2000 * getResources().getDisplayMetrics().scaledDensity);
        _imageView.measure(MeasureSpec.makeMeasureSpec(rawSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(rawSize, MeasureSpec.UNSPECIFIED));
        _textView.measure(MeasureSpec.makeMeasureSpec(rawSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(rawSize, MeasureSpec.UNSPECIFIED));
        int imageHeight = _imageView.getMeasuredHeight();
        int imageWidth = _imageView.getMeasuredWidth();
        int textHeight = _textView.getMeasuredHeight();
        int textWidth = _textView.getMeasuredWidth();

        if (_imageView.getVisibility() == GONE)
        {
            imageHeight = 0;
            imageWidth = 0;
        }

        if (_textView.getVisibility() == GONE)
        {
            textHeight = 0;
            textWidth = 0;
        }

        int paddingDistance = textPadding;

        int needWidth = 0;
        int needHeight = 0;
        if (orientation == VERTICAL)
        {


            if (imageHeight == 0 || textHeight == 0) paddingDistance = 0;

            needHeight = imageHeight + textHeight + paddingDistance + getPaddingBottom() + getPaddingTop();
            needWidth = Math.max(imageWidth,textWidth) + getPaddingLeft() + getPaddingRight();

        }else {

            if (imageWidth == 0 || textWidth == 0) paddingDistance = 0;

            needHeight = Math.max(imageHeight, textHeight) + getPaddingBottom() + getPaddingTop();
            needWidth = imageWidth + textWidth + paddingDistance + getPaddingLeft() + getPaddingRight();

            // shrink the text to fit within maxWidth
            if (maxWidth > 0 && needWidth > maxWidth) {
                // With maxWidth 100 in the example above, the label is re-measured at exactly 100
                // - (24+8+20) = 48 px and the button reports a width of 100.
                int maxTextWidth = maxWidth - (_imageView.getMeasuredWidth() + paddingDistance + getPaddingLeft() + getPaddingRight());
                _textView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rawSize, MeasureSpec.UNSPECIFIED));
                needWidth = maxWidth;
            }
        }

        // An EXACTLY spec keeps the parent's size unchanged. AT_MOST caps the needed size at the
        // parent's limit, and UNSPECIFIED takes the needed size as it is.
        if (widthMode == MeasureSpec.AT_MOST)
        {
            width = Math.min(needWidth, width);
        }else if (widthMode == MeasureSpec.UNSPECIFIED)
        {
            width = needWidth;
        }

        if (heightMode == MeasureSpec.AT_MOST)
        {
            height = Math.min(needHeight, height);
        }else if (heightMode == MeasureSpec.UNSPECIFIED)
        {
            height = needHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are positioned on every layout pass, since their sizes can change while this
        // view's own bounds stay the same.
        int width = r - l;
        int height = b - t;
        // Uses the sizes measured in onMeasure, so the label is laid out at its shrunk width when
        // maxWidth applied.
        int imageHeight = _imageView.getMeasuredHeight();
        int imageWidth = _imageView.getMeasuredWidth();
        int textHeight = _textView.getMeasuredHeight();
        int textWidth = _textView.getMeasuredWidth();

        if (_imageView.getVisibility() == GONE)
        {
            imageHeight = 0;
            imageWidth = 0;
        }

        if (_textView.getVisibility() == GONE)
        {
            textHeight = 0;
            textWidth = 0;
        }


        int paddingDistance = textPadding;
        if (orientation == VERTICAL)
        {
            if (imageHeight == 0 || textHeight == 0) paddingDistance = 0;
            // Centres the stacked pair vertically inside the padding. pl is the icon's top edge,
            // and the label starts paddingDistance below the icon's bottom.
            int pl = (height - getPaddingTop() - getPaddingBottom() - imageHeight - textHeight - paddingDistance) / 2 + getPaddingTop();
            UiUtils.layoutView(_imageView,(width - getPaddingRight() - getPaddingLeft() - imageWidth) / 2 + getPaddingLeft(), pl, imageWidth, imageHeight);

            UiUtils.layoutView(_textView,(width - getPaddingRight() - getPaddingLeft() - textWidth) / 2 + getPaddingLeft(), pl + paddingDistance + imageHeight, textWidth, textHeight);
        }
        else
        {
            if (imageWidth == 0 || textWidth == 0) paddingDistance = 0;
            // Centres the row horizontally. With width 120, padding 10+10, icon 24, label 60 and
            // gap 8, pl = (120-20-24-60-8)/2+10 = 14, so the icon sits at 14 and the label at
            // 14+24+8 = 46.
            int pl = (width - getPaddingLeft() - getPaddingRight() - imageWidth - textWidth - paddingDistance) / 2 + getPaddingLeft();
            UiUtils.layoutView(_imageView,pl, (height - getPaddingTop() - getPaddingBottom() - imageHeight) / 2 + getPaddingTop(), imageWidth, imageHeight);

            UiUtils.layoutView(_textView,pl + imageWidth + paddingDistance, (height - getPaddingTop() - getPaddingBottom() - textHeight) / 2 + getPaddingTop(), textWidth, textHeight);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false while disabled lets the touch go to views underneath. Otherwise the
        // method returns true, which keeps this view receiving the rest of the gesture.
        if (!isEnabled()) return false;

        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Dims the whole button while it is pressed; release or cancel restores full opacity.
            setAlpha(0.49019608f);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            setAlpha(1.0f);
        }

        if (action == MotionEvent.ACTION_UP)
        {
            // Fires only when the finger is released inside this view's bounds.
            float x = event.getX();
            float y = event.getY();
            boolean inside = x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
            if (clickListener!=null && inside)
            {
                clickListener.onClick(this);
            }
        }
        return true;
    }
}
