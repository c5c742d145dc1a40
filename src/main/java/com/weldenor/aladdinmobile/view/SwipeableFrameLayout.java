/*
 * Swipe-to-toggle tile: a horizontal drag on the child with id layout slides the child
 * layout_to_swipe in from the edge the finger moves away from. Releasing past the halfway point
 * toggles the on/off state that the sliding child shows. prepare runs from onFinishInflate, looks
 * up the children and registers onTouch, which tracks each gesture in the raw-x and direction
 * fields and reports it through SwipeListener. A completed swipe snaps the sliding child to x 0,
 * waits one animation length, then animates it out and flips on through setOn; a partial swipe
 * slides it back out without toggling.
 */
package com.weldenor.aladdinmobile.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;

public class SwipeableFrameLayout extends FrameLayout implements View.OnTouchListener {

    /**
     * Horizontal travel in pixels beyond which the listener is told, through onScrollStop, that
     * this gesture is a swipe.
     */
    private static final float MIN_DISTANCE_TO_BLOCK_SCROLL = 30;
    /**
     * Moves with less horizontal travel than this are ignored, so a small jitter during a tap
     * neither counts as a swipe nor moves the sliding child.
     */
    private static final int SWIPE_MIN_DISTANCE = 20;
    /**
     * Milliseconds used both for the swipe-out animation and for the pause between a completed
     * swipe and that animation.
     */
    private final static int ANIMATION_DURATION = 1000;

    private View layoutToSwipe;
    private TextView stateToSwipe;

    /**
     * Width of the touched child, read on the first handled touch; -1 means not measured yet, and
     * resetContainerWidth sets it back to that.
     */
    private int containerWidth = -1;
    /**
     * Offset from the finger's raw x to the sliding child's x, so the child moves by the same
     * distance as the finger.
     */
    private float dX;
    private int containerCenterX;
    private boolean swipeEnabled = true;

    private boolean wasSwipe = false;
    private float rawX1;
    private float rawX2;

    /**
     * True when the sliding child entered from the left because the finger moved right; it decides
     * which way the child leaves.
     */
    private boolean right;
    /**
     * Set while the swipe-out animation runs; canHandleTouch sends touches to the listener in the
     * meantime.
     */
    private boolean isAnimating;
    private boolean on;

    private int onColor;
    private int offColor;

    private int onStateText;
    private int offStateText;

    private SwipeListener listener;
    /**
     * False only from ACTION_DOWN until the gesture ends; long clicks are forwarded only while it
     * is false.
     */
    private boolean wasActionUp = false;
    /**
     * Set by the wrapped long-click handler so the following ACTION_UP does not also report a
     * click.
     */
    private boolean wasLongClick = false;

    public SwipeableFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        onColor = context.getResources().getColor(R.color.dark_green);
        offColor = context.getResources().getColor(R.color.red);
        onStateText = R.string.OnCap;
        offStateText = R.string.OffCap;
    }

    /**
     * Throws AssertionError if any of the three required child ids is missing from the inflated
     * layout.
     */
    private void prepare() {
        layoutToSwipe = findViewById(R.id.layout_to_swipe);
        if (layoutToSwipe == null) {
            throw new AssertionError("layout_to_swipe not found!");
        }

        View layout = findViewById(R.id.layout);
        if (layout == null) {
            throw new AssertionError("layout not found!");
        }
        layout.setOnTouchListener(this);

        if (findViewById(R.id.state_to_swipe) == null) {
            throw new AssertionError("state_to_swipe not found!");
        }
        stateToSwipe = (TextView) findViewById(R.id.state_to_swipe);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true only for an ACTION_UP that completes a swipe, for a move of at least
        // SWIPE_MIN_DISTANCE, or for a delegated touch the listener consumes; with no listener a
        // delegated touch is not consumed.
        boolean consumeEvent = true;

        if (!canHandleTouch()) {
            consumeEvent = listener != null && listener.onTouch(v, event);
        } else {
            // Measured on the first handled touch because the child has no width before layout;
            // the centre is half of it, so a width of 400 gives 200.
            if (containerWidth < 0) {
                containerWidth = v.getWidth();
                containerCenterX = containerWidth / 2;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                    wasActionUp = true;
                    clearSwipe();
                    consumeEvent = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // A new gesture starts with no swipe recorded and the finger down, and dX is
                    // taken from wherever the sliding child currently sits.
                    clearSwipping();
                    wasActionUp = false;

                    rawX1 = event.getRawX();
                    dX = layoutToSwipe.getX() - rawX1;
                    if (listener != null) {
                        listener.onSwipeStart();
                    }
                    consumeEvent = false;
                    break;
                case MotionEvent.ACTION_UP:
                    wasActionUp = true;
                    if (listener != null) {
                        listener.onScrollStart();
                    }

                    if (isSwipeDone()) {
                        swipeHorizontally(0);

                        if (listener != null) {
                            listener.onSwipeDone();
                        }

                        // The child stays at x 0 for ANIMATION_DURATION, and canHandleTouch
                        // rejects touches during that time. It then leaves toward the side it was
                        // heading to, and the state toggles.
                        layoutToSwipe.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeOutHorizontally(right, true);
                            }
                        }, ANIMATION_DURATION);
                    } else {
                        // A release counts as a click only if no move passed SWIPE_MIN_DISTANCE
                        // and no long click fired during this gesture.
                        if (listener != null && !wasSwipping() && !wasLongClick) {
                            listener.onClick();
                        }
                        consumeEvent = false;
                        // A partial swipe slides back out the way it came in, without toggling.
                        clearSwipe();
                        wasLongClick = false;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    rawX2 = event.getRawX();
                    if (Math.abs(rawX2 - rawX1) < SWIPE_MIN_DISTANCE) {
                        consumeEvent = false;
                        break;
                    }

                    wasSwipe = true;

                    if (Math.abs(rawX2 - rawX1) > MIN_DISTANCE_TO_BLOCK_SCROLL) {
                        if (listener != null) {
                            listener.onScrollStop();
                        }
                    }

                    // The first qualifying move places the hidden child one full width off-screen,
                    // opposite the drag direction, and recomputes dX. For example, width 400, down
                    // at 100, move to 130: x is set to -400, dX becomes -500, and x ends at -370,
                    // so 30 px show.
                    if (!isLayoutToSwipeVisible()) {
                        if (rawX2 - rawX1 > 0) {
                            right = true;
                            layoutToSwipe.setX(-containerWidth);
                        } else {
                            right = false;
                            layoutToSwipe.setX(containerWidth);
                        }
                        layoutToSwipe.setVisibility(View.VISIBLE);
                        dX = layoutToSwipe.getX() - rawX1;
                    }

                    float x = rawX2 + dX;
                    swipeHorizontally(x);
                    break;
                default:
                    // Any other action, such as a second pointer, ends long-click eligibility
                    // without being consumed.
                    wasActionUp = true;
                    consumeEvent = false;
                    break;
            }
        }

        return consumeEvent;
    }

    // Touches are not handled while animating or while the swiped layout rests fully in place
    private boolean canHandleTouch() {
        return swipeEnabled && !isAnimating && (!isLayoutToSwipeVisible() || layoutToSwipe.getX() != 0);
    }

    /**
     * A swipe is done when more than half the child is on screen or the finger has travelled more
     * than half the width. For example, width 400 with the child entering from the left at x -150:
     * -150 + 400 = 250, which exceeds the centre 200.
     */
    private boolean isSwipeDone() {
        boolean isSwipeDone;

        boolean swipeDoneFromRight = right && layoutToSwipe.getX() + containerWidth > containerCenterX;
        boolean swipeDoneFromLeft = !right && layoutToSwipe.getX() < containerCenterX;
        boolean scrolledFar = Math.abs(rawX1 - rawX2) > containerCenterX;

        isSwipeDone = swipeDoneFromRight || swipeDoneFromLeft || scrolledFar;

        return isSwipeDone;
    }

    /**
     * Slides the child one width off-screen while fading it out. On end or cancel, the callback
     * hides it, restores alpha, detaches itself from the shared animator and optionally toggles
     * on, and only then clears isAnimating.
     */
    private void swipeOutHorizontally(final boolean toRight, final boolean shouldToggle) {
        isAnimating = true;

        layoutToSwipe.animate()
                .x(toRight ? containerWidth : -containerWidth)
                .y(layoutToSwipe.getY())
                .alpha(0)
                .setDuration(ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetLayout();
                    }

                    private void resetLayout() {
                        layoutToSwipe.setVisibility(View.GONE);
                        layoutToSwipe.setAlpha(1);
                        layoutToSwipe.animate().setListener(null);

                        if (shouldToggle) {
                            setOn(!on);
                        }
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        resetLayout();
                    }
                })
                .start();
    }

    /**
     * Moves the child through a zero-length animation, so it follows the finger at once while
     * keeping its y.
     */
    private void swipeHorizontally(float x) {
        layoutToSwipe.animate().x(x).y(layoutToSwipe.getY()).setDuration(0).start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation finishes, so the lookups cannot run in the
        // constructors.
        prepare();
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Recolours and relabels the sliding child for the new state; it uses the children looked up
     * in prepare, so it needs onFinishInflate to have run.
     */
    public void setOn(boolean on) {
        this.on = on;
        layoutToSwipe.setBackgroundColor(on ? onColor : offColor);
        stateToSwipe.setText(on ? onStateText : offStateText);
    }

    public SwipeListener getSwipeListener() {
        return listener;
    }

    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    public int getOnStateText() {
        return onStateText;
    }

    public void setOnStateText(int onStateText) {
        this.onStateText = onStateText;
    }

    public int getOffStateText() {
        return offStateText;
    }

    public void setOffStateText(int offStateText) {
        this.offStateText = offStateText;
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        // The listener is attached to the child with id layout, which receives the touches, not to
        // this view itself.
        findViewById(R.id.layout).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                wasLongClick = true;
                // Forwarded only while the finger is down and the child is hidden or less than 5
                // percent revealed; with width 400, a child entering from the left must have x
                // below -380. The long click is consumed even when it is not forwarded.
                if ((!isLayoutToSwipeVisible() ||
                        (right && layoutToSwipe.getX() + containerWidth < 0.1f * containerCenterX) ||
                        (!right && layoutToSwipe.getX() > 1.9f * containerCenterX))
                        && !wasActionUp) {
                    listener.onLongClick(SwipeableFrameLayout.this);
                }
                return true;
            }
        });
    }

    protected boolean isLayoutToSwipeVisible() {
        return layoutToSwipe.getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the next handled touch measure the width again.
     */
    public void resetContainerWidth() {
        containerWidth = -1;
    }

    public void clearSwipe() {
        // Does nothing until the first handled touch has measured the width.
        if (containerWidth > 0) {
            swipeOutHorizontally(!right, false);
        }
    }

    public boolean wasSwipping() {
        return wasSwipe;
    }

    public void clearSwipping() {
        wasSwipe = false;
    }

    public interface SwipeListener {

        void onSwipeStart();

        void onSwipeDone();

        boolean onTouch(View v, MotionEvent event);

        void onClick();

        void onScrollStart();

        void onScrollStop();

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are clipped to the tile outline, so the sliding child also shows the cut
        // corner.
        canvas.clipPath(getPath());
        super.dispatchDraw(canvas);
    }

    private Path getPath() {
        // The outline is the full rectangle minus a triangle of side tile_corner_width at the
        // top-right corner.
        Path mask = new Path();
        int width = getWidth();
        int height = getHeight();
        final int cornerWidth = (int) getContext().getResources().getDimension(R.dimen.tile_corner_width);
        mask.moveTo(0, 0);
        mask.lineTo(width - cornerWidth, 0);
        mask.lineTo(width, cornerWidth);
        mask.lineTo(width, height);
        mask.lineTo(0, height);
        mask.close();
        return mask;
    }

}
