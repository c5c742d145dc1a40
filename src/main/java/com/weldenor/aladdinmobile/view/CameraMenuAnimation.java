/*
 * Slides and fades a camera name bar and a bottom menu, with optional previous and next buttons,
 * in or out together. Each start call cancels the running name and menu animations, lets prepare
 * put every view at the opposite end of the transition, and then animates name and menu for 500 ms
 * while the previous and next buttons only fade. End or cancel callbacks snap each view to its
 * final alpha and position, set a hidden name or menu GONE, and clear the isAnimating flag that
 * callers poll. The menu's resting Y is derived from the screen height and cached until reset.
 */
package com.weldenor.aladdinmobile.view;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class CameraMenuAnimation {
    private static final int ANIMATION_DURATION = 500;

    private View nameView;
    private View menuView;
    private View nextView;
    private View prevView;

    /**
     * A negative value marks a position as not yet known. prepare fills the menu position only
     * while it is negative, and reset sets the name position to 0 and the menu position back to -1
     * so the next prepare measures the menu again.
     */
    private float nameInitialPosition = -1;
    private float menuInitialPosition = -1;
    /**
     * Set by start and cleared by the end or cancel callback of the name or menu animation, so it
     * drops when the first of those finishes.
     */
    private boolean isAnimating;

    private String TAG = CameraMenuAnimation.class.getSimpleName();


    public CameraMenuAnimation(View nameView, View menuView) {
        this.nameView = nameView;
        this.menuView = menuView;
    }

    public CameraMenuAnimation(View nameView, View menuView, View prevView, View nextView) {
        this(nameView, menuView);
        this.prevView = prevView;
        this.nextView = nextView;
    }

    /**
     * Places each view where the transition begins, which is the state opposite to show. For
     * example, with a screen height of 1920 and a measured menu height of 200, menuInitialPosition
     * becomes 1720; for show true the menu starts at Y 1920 with alpha 0.
     */
    private void prepare(int screenHeight, boolean show, boolean withMenu, boolean withNavigation) {
        if (menuInitialPosition < 0) {
            menuInitialPosition = screenHeight - menuView.getMeasuredHeight();
        }

        // When showing, the name starts one measured height above nameInitialPosition and
        // transparent; when hiding, it starts at its resting place and opaque.
        nameView.setY(getNamePosition(!show));
        nameView.setAlpha(getAlpha(!show));
        nameView.setVisibility(View.VISIBLE);

        if (withMenu) {
            menuView.setY(getMenuPosition(!show));
            menuView.setAlpha(getAlpha(!show));
            menuView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.GONE);
        }

        // The previous and next buttons are only faded, never moved. They are hidden only when
        // navigation is off and they were supplied, because the two-argument constructor leaves
        // them null.
        if (withNavigation) {
            prevView.setAlpha(getAlpha(!show));
            nextView.setAlpha(getAlpha(!show));
            prevView.setVisibility(View.VISIBLE);
            nextView.setVisibility(View.VISIBLE);
        } else if (prevView != null) {
            prevView.setVisibility(View.GONE);
            nextView.setVisibility(View.GONE);
        }
    }

    private float getAlpha(boolean show) {
        return show ? 1 : 0;
    }

    /**
     * The hidden menu position is one measured menu height below the resting position, which puts
     * it just off the bottom of the screen.
     */
    private float getMenuPosition(boolean show) {
        return show ?
                menuInitialPosition : menuInitialPosition + menuView.getMeasuredHeight();
    }

    private float getNamePosition(boolean show) {
        return show ?
                nameInitialPosition : nameInitialPosition - nameView.getMeasuredHeight();
    }

    public void start(int screenHeight, final boolean show) {
        start(screenHeight, show, true, false);
    }

    public void start(int screenHeight, final boolean show, boolean withMenu, boolean withNavigation) {
        // Cancelling fires onAnimationCancel of the earlier listeners, which snaps those views to
        // their old end state; prepare then places them at the start of the new animation.
        nameView.animate().cancel();
        menuView.animate().cancel();

        prepare(screenHeight, show, withMenu, withNavigation);
        isAnimating = true;

        // The menu moves by a relative amount, one menu height up when showing and down when
        // hiding; in the 1920/200 example it travels from 1920 by -200 to 1720.
        if (withMenu) {
            menuView.animate()
                    .translationYBy(getMenuTranslation(show))
                    .alpha(getAlpha(show))
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            resetMenuView(show);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            resetMenuView(show);
                        }
                    }).start();
        }

        // Unlike the menu, the name animates translationY toward an absolute target from
        // getNamePosition.
        nameView.animate()
                .translationY(getNamePosition(show))
                .alpha(getAlpha(show))
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetNameView(show);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        resetNameView(show);
                    }
                }).start();

        // These animators get no explicit start(); a ViewPropertyAnimator begins on its own on the
        // next frame.
        if (withNavigation) {
            prevView.animate()
                    .alpha(getAlpha(show))
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            resetPrevView(show);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            resetPrevView(show);
                        }
                    });

            nextView.animate()
                    .alpha(getAlpha(show))
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            resetNextView(show);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            resetNextView(show);
                        }
                    });
        }
    }

    private float getMenuTranslation(boolean show) {
        // A negative sign moves the menu up into view; a positive sign moves it down out of view.
        int k = show ? -1 : 1;
        return k * menuView.getMeasuredHeight();
    }

    private void resetPrevView(boolean show) {
        prevView.setAlpha(getAlpha(show));
    }

    private void resetNextView(boolean show) {
        nextView.setAlpha(getAlpha(show));
    }

    /**
     * Fixes the final alpha and Y even if the animation was cancelled midway, and removes a hidden
     * menu from layout with GONE.
     */
    private void resetMenuView(boolean show) {
        menuView.setAlpha(getAlpha(show));
        menuView.setY(getMenuPosition(show));
        if (!show) {
            menuView.setVisibility(View.GONE);
        }
        isAnimating = false;
    }

    private void resetNameView(boolean show) {
        nameView.setAlpha(getAlpha(show));
        nameView.setY(getNamePosition(show));
        if (!show) {
            nameView.setVisibility(View.GONE);
        }
        isAnimating = false;
    }

    /**
     * nameInitialPosition goes to 0, not -1, so the name's resting Y after a reset is the top
     * edge.
     */
    public void reset() {
        nameInitialPosition = 0;
        menuInitialPosition = -1;
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    /**
     * Lets callers clear or force the flag without waiting for an animation callback.
     */
    public void setAnimating(boolean isAnimating) {
        this.isAnimating = isAnimating;
    }
}
