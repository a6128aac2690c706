package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that can draw blurred shadows outside its glyphs (under the text) and inside them
 * (over the text, on the side away from the offset). Without shadows it draws as a TextView.
 */
public class MagicTextView extends TextView {
    private static class Shadow {
        float radius;
        float dx;
        float dy;
        int color;

        Shadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }

    private List<Shadow> outerShadows = new ArrayList<>();
    private List<Shadow> innerShadows = new ArrayList<>();

    public MagicTextView(Context context) {
        super(context);
    }

    public void addOuterShadow(float radius, float dx, float dy, int color) {
        outerShadows.add(new Shadow(radius, dx, dy, color));
        invalidate();
    }

    public void addInnerShadow(float radius, float dx, float dy, int color) {
        innerShadows.add(new Shadow(radius, dx, dy, color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if ((outerShadows.isEmpty() && innerShadows.isEmpty()) || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }

        // The text is drawn once off screen; its alpha is the shape every shadow is made from.
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        Bitmap text = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(text);
        textCanvas.translate(-scrollX, -scrollY);
        super.onDraw(textCanvas);
        Bitmap shape = text.extractAlpha();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Shadow shadow : outerShadows) {
            paint.setColor(shadow.color);
            paint.setMaskFilter(blur(shadow.radius));
            canvas.drawBitmap(shape, scrollX + shadow.dx, scrollY + shadow.dy, paint);
        }

        canvas.drawBitmap(text, scrollX, scrollY, null);

        for (Shadow shadow : innerShadows) {
            // Fill with the colour, clear where the offset blurred glyphs fall, keep what lies
            // inside the glyphs.
            Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas layerCanvas = new Canvas(layer);
            layerCanvas.drawColor(shadow.color);
            Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG);
            cut.setMaskFilter(blur(shadow.radius));
            cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            layerCanvas.drawBitmap(shape, shadow.dx, shadow.dy, cut);
            Paint mask = new Paint();
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            layerCanvas.drawBitmap(text, 0, 0, mask);
            canvas.drawBitmap(layer, scrollX, scrollY, null);
            layer.recycle();
        }

        shape.recycle();
        text.recycle();
    }

    private static BlurMaskFilter blur(float radius) {
        return radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null;
    }
}
