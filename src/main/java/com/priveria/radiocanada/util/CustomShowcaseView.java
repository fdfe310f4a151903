/*
 * Implements ShowcaseDrawer so a ShowcaseView highlights a rectangle instead of its default shape.
 * The size is taken once, at construction, from the view's measured size, so the view must already
 * be measured. erase fills the buffer with the background colour, drawShowcase clears and outlines
 * the rectangle centred on x and y, and drawToCanvas copies the buffer to the screen.
 */
package com.priveria.radiocanada.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.priveria.radiocanada.R;

/**
 * Draws the ShowcaseView highlight as a clear rectangle the size of the given view, outlined in
 * the app's accent colour.
 */
public class CustomShowcaseView implements ShowcaseDrawer {
    private final float width;
    private final float height;
    private final Paint eraserPaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint basicPaint = new Paint();
    private int backgroundColour;

    public CustomShowcaseView(Resources resources, View view) {
        width = view.getMeasuredWidth();
        height = view.getMeasuredHeight();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        outlinePaint.setColor(resources.getColor(R.color.colorAccent));
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp in pixels: at density 2 it is 8 px.
        outlinePaint.setStrokeWidth(4 * resources.getDisplayMetrics().density);
    }

    @Override
    public void setShowcaseColour(int color) {
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas canvas = new Canvas(buffer);
        // CLEAR makes the pixels transparent so the screen shows through; scaleMultiplier is not
        // used. A 200 by 100 view at (300, 400) spans 200 to 400 across and 350 to 450 down.
        canvas.drawRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2, eraserPaint);
        canvas.drawRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2, outlinePaint);
    }

    @Override
    public int getShowcaseWidth() {
        return (int) width;
    }

    @Override
    public int getShowcaseHeight() {
        return (int) height;
    }

    @Override
    public float getBlockedRadius() {
        // Half the longer side: 100 for a 200 by 100 view.
        return Math.max(width, height) / 2;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        backgroundColour = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
