// Stand-in for QuickScroll (a changed copy of com.andraskindler.quickscroll, not served): only the members this app calls.
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Laid over a list: a drag that starts in its right-hand strip jumps the list to the matching
 * position and shows the adapter's indicator text in a popup box in the middle of the view.
 * Touches elsewhere pass through to the list.
 */
public class QuickScroll extends View {

    private AdapterView<?> list;
    private Scrollable scrollable;
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String indicator;

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(32));
    }

    /** type and style choose the look of the original library; this stand-in has one look. */
    public void init(int type, AdapterView<?> list, Scrollable scrollable, int style) {
        reinit(type, list, scrollable, style);
    }

    public void reinit(int type, AdapterView<?> list, Scrollable scrollable, int style) {
        this.list = list;
        this.scrollable = scrollable;
        indicator = null;
        invalidate();
    }

    public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        popupPaint.setColor(backgroundColor);
        popupPaint.setAlpha(a);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(dp(borderWidthDp));
        textPaint.setColor(textColor);
        textPaint.setAlpha(a);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null || scrollable == null || list.getCount() == 0 || getHeight() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - dp(48)) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int count = list.getCount();
            int child = (int) (event.getY() / getHeight() * count);
            child = Math.max(0, Math.min(count - 1, child));
            indicator = scrollable.getIndicatorForPosition(child, -1);
            list.setSelection(scrollable.getScrollPosition(child, -1));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            indicator = null;
            scrollable.onSectionChangeFinish();
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator == null) {
            return;
        }
        float size = dp(72);
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        canvas.drawRect(left, top, left + size, top + size, popupPaint);
        canvas.drawRect(left, top, left + size, top + size, borderPaint);
        float baseline = top + size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(indicator, left + size / 2f, baseline, textPaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
