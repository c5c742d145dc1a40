/*
 * Draws a corner ribbon: a coloured band covering the top half of the view, rotated 45 degrees,
 * with the text centred on it. The text paint copies the TextView's colour and size, and the text
 * bounds are measured once when the view is built. The ribbon colour comes from an XML attribute
 * or from setRibbonColor(). onDraw does all the painting itself and does not call the TextView
 * drawing.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;

public class RibbonTextView extends TextView {

    Paint  textPaint;
    Rect   textBounds;
    Paint  ribbonPaint;
    Rect   ribbonBounds;



    public RibbonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(attrs);
    }

    private void setupPaint(final AttributeSet attrs) {
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());

        textBounds = new Rect();
        String text = getText().toString();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        ribbonPaint = new Paint();
        ribbonPaint.setStyle(Paint.Style.FILL);

        final int ribbonColor = getRibbonColorIdFromAttributes(attrs);
        setRibbonColor(ribbonColor);

        ribbonBounds = new Rect();
        ribbonBounds.left = 0;
    }

    /**
     * Reads a colour resource id from the first attribute of the RibbonTextView styleable and
     * falls back to offline_tile_corner; the array is recycled after reading.
     */
    private int getRibbonColorIdFromAttributes(final AttributeSet attributes) {
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attributes, R.styleable.RibbonTextView);
        final int result = styledAttributes.getResourceId(0, R.color.offline_tile_corner);
        styledAttributes.recycle();
        return result;
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the resources.
     */
    public void setRibbonColor(final int resColor) {
        ribbonPaint.setColor(getContext().getResources().getColor(resColor));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the height measure spec as both the width and the height.
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        canvas.rotate(45.0f, width / 2, width / 2);
        // Widens the band by sqrt(2) so it spans the diagonal after rotation. For width 100 this
        // gives 141, with left at -20 and right at 141.
        int adjustedWidth = (int) (width * Math.sqrt(2));

        ribbonBounds.left = 0 - ((adjustedWidth - width) / 2);
        ribbonBounds.right = adjustedWidth;
        ribbonBounds.top = 0;
        ribbonBounds.bottom = getHeight() / 2;

        canvas.drawRect(ribbonBounds, ribbonPaint);
        // The x position centres the measured text across the width. The baseline sits above the
        // band's bottom by half the spare height: a band 50 tall and text 20 tall give a baseline
        // of 50-15=35.
        canvas.drawText(getText().toString(), (width - textBounds.width()) / 2, ribbonBounds.bottom - ((ribbonBounds.height() - textBounds.height()) / 2),
                        textPaint);
    }
}
