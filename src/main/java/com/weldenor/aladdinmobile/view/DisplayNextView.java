package com.weldenor.aladdinmobile.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Ends the first quarter turn of a flip: the face that turned away is hidden and the other face
 * turns in from -90 to 0 degrees. frontTurnsAway tells which face made the first turn.
 */
public class DisplayNextView implements Animation.AnimationListener {

    private final boolean frontTurnsAway;
    private final ImageView front;
    private final ImageView back;

    public DisplayNextView(boolean frontTurnsAway, ImageView front, ImageView back) {
        this.frontTurnsAway = frontTurnsAway;
        this.front = front;
        this.back = back;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        final ImageView away = frontTurnsAway ? front : back;
        final ImageView next = frontTurnsAway ? back : front;
        // Posted to the view's queue so the swap runs after this end callback has returned, not
        // inside it.
        away.post(new Runnable() {
            @Override
            public void run() {
                // Clearing drops the fill-after state of the first turn before the face is hidden.
                away.clearAnimation();
                away.setVisibility(View.GONE);
                next.setVisibility(View.VISIBLE);
                // The incoming face starts edge-on at -90 degrees and turns flat to 0 about its
                // own centre.
                FlipAndSwapAnimation rotation = new FlipAndSwapAnimation(-90, 0,
                        next.getWidth() / 2.0f, next.getHeight() / 2.0f);
                // Same length as the first turn, so both quarter turns take equally long.
                // Fill-after keeps it flat at the end.
                rotation.setDuration(animation.getDuration());
                rotation.setFillAfter(true);
                rotation.setInterpolator(new DecelerateInterpolator());
                next.startAnimation(rotation);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
