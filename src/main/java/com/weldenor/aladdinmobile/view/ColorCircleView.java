/*
 * Draws a colour swatch as a filled circle with a grey outline and a centred caption underneath.
 * setTitle and setColor store their value and call invalidate, so onDraw repaints with the new
 * caption or colour.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle in the current colour with a title under it; getSolidColor gives that colour.
 */
public class ColorCircleView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String title = "";
    private int color = Color.WHITE;

    public ColorCircleView(Context context) {
        super(context);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels converted with scaledDensity, so the caption follows the user's font
        // size setting.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    public void setTitle(int stringRes) {
        title = getContext().getString(stringRes);
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public int getSolidColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Height kept free for the caption is 1.5 times the text size; e.g. 24px text reserves
        // 36px at the bottom.
        float textHeight = textPaint.getTextSize() * 1.5f;
        float cx = getWidth() / 2f;
        // Radius fits the smaller of the width and the height left above the caption, minus a 4px
        // margin, and is clamped at 0 for tiny views; e.g. a 100x136 view with 36px reserved gives
        // min(100, 100) / 2 - 4 = 46.
        float radius = Math.max(0, Math.min(getWidth(), getHeight() - textHeight) / 2f - 4);
        float cy = radius + 4;
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(color);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Same paint switched to stroke style, so the second drawCircle outlines the filled circle
        // in grey.
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // The baseline sits half a text size above the bottom edge, inside the reserved band.
        canvas.drawText(title, cx, getHeight() - textPaint.getTextSize() / 2, textPaint);
    }
}
