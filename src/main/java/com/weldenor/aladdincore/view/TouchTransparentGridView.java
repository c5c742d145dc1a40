/*
 * Grid view that ignores key presses and hands every touch event both to its own grid handling and
 * to an optional background view, then reports the touch as consumed.
 */
package com.weldenor.aladdincore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class TouchTransparentGridView extends GridView {
    /**
     * Set through setBackgroundView; while it is null, touches are not forwarded.
     */
    private View backgroundView;

    public TouchTransparentGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchTransparentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchTransparentGridView(Context context) {
        super(context);
    }

    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the grid's key navigation and leaves key
        // events for other handlers.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        if (backgroundView != null)
            backgroundView.onTouchEvent(ev);
        // Always true, so the grid keeps getting the rest of a gesture even if neither handler
        // consumed the down event.
        return true;
    }
}
