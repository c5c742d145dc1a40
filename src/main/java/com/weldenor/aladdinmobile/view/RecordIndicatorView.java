/*
 * Shows a recording dot that starts hidden and blinks while visible. The constructors pick a
 * normal or small drawable from XML attributes. show() makes the view visible and runs a fading
 * animation, and hide() stops the animation and removes the view from layout. One animation object
 * is created on the first show() and reused by later show() and hide() calls.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.weldenor.aladdinmobile.R;

/**
 * Blinking recording indicator.
 */
public class RecordIndicatorView extends ImageView {
    private static final long ANIMATION_DURATION = 1000;
    private Animation          recordIndicatorAnimation;

    public RecordIndicatorView(final Context context) {
        super(context);
        init(null);
    }

    public RecordIndicatorView(final Context context,
                               final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RecordIndicatorView(final Context context, final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Runs for every constructor; a view built in code has no attributes and gets the default
     * large drawable.
     */
    private void init(final AttributeSet attrs) {
        setImageResource(getImageFromAttrs(attrs));
        this.setVisibility(View.GONE);
    }

    /**
     * Reads the first attribute of the RecordingIndicatorView styleable as a boolean that defaults
     * to true, so only an explicit false selects the small drawable.
     */
    private int getImageFromAttrs(final AttributeSet attrs) {

        int result = R.drawable.recording_circle;

        if (attrs != null) {
            final TypedArray styledAttributes =
                    getContext().obtainStyledAttributes(attrs,
                                                        R.styleable.RecordingIndicatorView);
            if (!styledAttributes.getBoolean(0, true)) {
                result = R.drawable.recording_circle_small;
            }

        }
        return result;
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        // Built once: alpha goes from 1 to 0 over 1000 ms and then back, repeating forever, so one
        // full blink takes two seconds. Later calls reset it so blinking restarts from fully
        // opaque.
        if (recordIndicatorAnimation == null) {
            recordIndicatorAnimation = new AlphaAnimation(1, 0);
            this.recordIndicatorAnimation.setDuration(ANIMATION_DURATION);
            this.recordIndicatorAnimation.setInterpolator(new AccelerateInterpolator());
            this.recordIndicatorAnimation.setRepeatCount(Animation.INFINITE);
            this.recordIndicatorAnimation.setRepeatMode(Animation.REVERSE);
        } else {
            recordIndicatorAnimation.reset();
        }

        setAnimation(this.recordIndicatorAnimation);
        recordIndicatorAnimation.start();
    }

    public void hide() {
        // Null until the first show(), in which case there is nothing to stop.
        if (this.recordIndicatorAnimation != null) {
            this.recordIndicatorAnimation.cancel();
            this.clearAnimation();
        }
        this.setVisibility(View.GONE);
    }
}
