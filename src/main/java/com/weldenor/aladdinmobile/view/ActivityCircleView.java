/*
 * Wraps an inflated layout whose active_circle view has a ClipDrawable background, and shows a
 * level of activity by setting that drawable's level from one of three preset states. Every
 * constructor inflates the layout, so setState works on any instance.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.weldenor.aladdinmobile.R;

public class ActivityCircleView extends FrameLayout {
    /**
     * Each value is a ClipDrawable level. The range runs from 0, which clips the whole drawable,
     * to 10000, which shows all of it, so PARTIALLY_ACTIVE at 5000 reveals half.
     */
    public enum ActivityState {
        ACTIVE(10000),
        INACTIVE(0),
        PARTIALLY_ACTIVE(5000);

        private int value;

        public int getValue() {
            return value;
        }

        private ActivityState(int value) {
            this.value = value;
        }
    }

    private ClipDrawable activeDrawable;

    public ActivityCircleView(Context context) {
        super(context);

        init();
    }

    public ActivityCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ActivityCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.activity_circle_view, this);
        // The cast needs the active_circle view's background to be a ClipDrawable, or construction
        // fails.
        activeDrawable = (ClipDrawable) findViewById(R.id.active_circle).getBackground();
    }

    public void setState(ActivityState state) {
        activeDrawable.setLevel(state.getValue());
    }
}
