/*
 * Shows a palette image laid out as 16 columns by 5 rows of swatches, with a draggable indicator,
 * and reports the swatch under the indicator as the chosen color. The picker label toggles the
 * palette. A touch on the palette image moves the indicator, and the touch point is mapped through
 * the inverse image matrix into bitmap pixels, snapped to a swatch center, and read to tint the
 * indicator and a preview view. setColor and initColor work the other way, searching the swatches
 * for a given color to place the indicator. Sizes taken from the container and indicator are
 * cached by initBitmapValues, which changePickerSize, initColor and the first touch refresh.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;

public class ColorPickerView extends RelativeLayout implements View.OnTouchListener {
    /**
     * onColorChanged fires for user moves only, not for programmatic placement. The down and up
     * callbacks bracket a touch gesture, and onPickerToggledOn fires only when the palette is
     * shown.
     */
    public interface ColorPickerListener {
        void onColorChanged(int newColor);
        void onPickerToggledOn();
        void onActionDown();
        void onActionUp();
    }

    private static final int BORDER_INDICATOR_ROTATION = 30;
    /**
     * The palette bitmap is read as a grid of 5 rows by 16 columns; the swatch math in
     * updateIndicatorColor and initColor both rely on these counts.
     */
    private static final int COLORS_IN_COLUMN = 5;
    private static final int COLORS_IN_ROW = 16;

    private View indicator;
    private View pickerValue;
    private ImageView container;

    /**
     * Lazily built touch area for move events; it is set to null on resize so the next touch
     * rebuilds it.
     */
    private Rect viewBounds;
    private int color;
    private ColorPickerListener listener;
    private Bitmap bitmap;
    private int xMinimalOffset;
    private Drawable indicatorDrawable;
    private int indicatorWidth;
    private int indicatorYOffset;
    private int firstColorX;
    private int yColorOffset;
    private int lastColorX;
    private Matrix inverseImageMatrix;
    private int leftMargin = 0;
    private boolean colorChanged;
    /**
     * True while the palette and indicator are visible. onLayout repositions the indicator only in
     * this state.
     */
    private boolean pickerOn;
    private TextView titleView;

    public ColorPickerView(Context context) {
        super(context);

        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.color_picker_view, this);
        findViewById(R.id.container).setOnTouchListener(this);

        container = (ImageView) findViewById(R.id.container);
        indicator = findViewById(R.id.indicator);
        indicatorDrawable = getResources().getDrawable(R.drawable.color_picker);
        ((ImageView) indicator).setImageDrawable(indicatorDrawable);
        pickerValue = findViewById(R.id.picker_value);
        // Notifies the listener only when a click turns the picker on, not when it turns it off.
        findViewById(R.id.picker_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePicker();
                if (pickerOn && listener != null) {
                    listener.onPickerToggledOn();
                }
            }
        });

        titleView = (TextView) findViewById(R.id.picker_title);
    }

    protected void togglePicker() {
        pickerOn = !pickerOn;
        setPickerVisible(pickerOn ? View.VISIBLE : View.GONE);
    }

    private void setPickerVisible(int visible) {
        container.setVisibility(visible);
        indicator.setVisibility(visible);
    }

    public void hidePicker() {
        pickerOn = false;
        setPickerVisible(View.GONE);
    }

    /**
     * Sets the container size and centers it horizontally on the screen. For example, a
     * 1080-pixel-wide display with newWidth 640 gives leftMargin 220; a newWidth of 0 or less
     * falls back to the container's current width. It returns true only when forceInitColor is set
     * and that width is positive, in which case the indicator is also placed on the current color.
     */
    public boolean changePickerSize(int newHeight, int newWidth, boolean forceInitColor) {
        container.getLayoutParams().height = newHeight;
        container.getLayoutParams().width = newWidth;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        int wd = newWidth > 0 ? newWidth : container.getWidth();
        leftMargin = (width - wd) / 2;
        container.setX(leftMargin);
        viewBounds = null;
        container.requestLayout();

        initBitmapValues();

        boolean colorInit = false;

        if (forceInitColor && wd > 0) {
            initColor();
            colorInit = forceInitColor;
        }

        return colorInit;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On a first touch the cached sizes may not exist yet, so they are computed here.
        if (bitmap == null) {
            initBitmapValues();
        }

        // The bounds come from the container's frame in its parent, widened by half the indicator
        // width on each side, raised at the top by indicatorYOffset, and pulled in at the bottom
        // by 60% of the indicator height.
        if (viewBounds == null) {
            xMinimalOffset = (int)(indicator.getWidth() * 0.5);
            viewBounds = new Rect(
                    v.getLeft() - xMinimalOffset, v.getTop() - indicatorYOffset,
                    v.getRight() + xMinimalOffset, (int)(v.getBottom() - indicator.getHeight() * 0.6));
        }

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE: {
            float x = event.getX();
            float y = event.getY();

            // Move events outside viewBounds are consumed but leave the indicator where it is.
            if (viewBounds.contains((int) x, (int) y)) {
                moveIndicator(x, y, false);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            listener.onActionUp();
            break;
        // The touch is shifted into the parent's coordinates to compare it with the indicator's
        // frame. A press on the indicator itself leaves it in place; any other press jumps the
        // indicator to the touch point in container coordinates.
        case MotionEvent.ACTION_DOWN:
            float indicatorX = indicator.getX();
            float indicatorY = indicator.getY();
            float x = event.getX() + v.getX();
            float y = event.getY() + v.getY();

            if (x < indicatorX || x > indicatorX + indicator.getWidth() ||
                    y < indicatorY || y > indicatorY + indicator.getHeight()) {
                moveIndicator(event.getX(), event.getY(), false);
            }
            listener.onActionDown();
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Caches the palette bitmap, the inverse of the ImageView's image matrix, and offsets derived
     * from the container and indicator sizes. The container must hold a BitmapDrawable.
     * firstColorX is one column width, and yColorOffset is a twentieth of the height.
     */
    private void initBitmapValues() {
        bitmap = ((BitmapDrawable) container.getDrawable()).getBitmap();
        inverseImageMatrix = new Matrix();
        container.getImageMatrix().invert(inverseImageMatrix);

        int maxContainerX = container.getWidth();
        int maxContainerY = container.getHeight();

        firstColorX = maxContainerX / COLORS_IN_ROW;
        lastColorX = maxContainerX - firstColorX;
        indicatorYOffset = (int) (indicator.getHeight() * 0.4);
        indicatorWidth = indicator.getWidth() / 2;
        yColorOffset = maxContainerY / 20;
    }

    /**
     * The indicator is drawn above the touch point by indicatorYOffset. For example, with a
     * 640-pixel container, firstColorX is 40 and lastColorX is 600. A touch at x 20 or less pins
     * the indicator at 0, tilted 30 degrees; x 580 or more pins it at 600 minus indicatorWidth,
     * tilted -30; anything between centers it on x, shifted left by half of indicatorWidth.
     */
    private void moveIndicator(float x, float y, boolean ignore) {
        float indicatorY = y - indicatorYOffset;

        float indicatorX = 0;
        if (x <= firstColorX / 2) {
            indicatorX = 0;
            indicator.animate().rotation(BORDER_INDICATOR_ROTATION);
        } else if (x >= lastColorX - firstColorX / 2) {
            indicatorX = lastColorX - indicatorWidth;
            indicator.animate().rotation(-BORDER_INDICATOR_ROTATION);
        } else {
            indicatorX = x - indicatorWidth / 2;
            indicator.animate().rotation(0);
        }

        // A zero duration moves the indicator in a single step while the finger drags.
        indicator.animate()
                .x(leftMargin + indicatorX)
                .y(indicatorY)
                .setDuration(0).start();

        // The color is sampled slightly above the touch point, shifted up by yColorOffset and a
        // quarter of indicatorYOffset.
        float yColorInImage = y - yColorOffset - indicatorYOffset / 4;

        updateIndicatorColor(x, yColorInImage, ignore);
    }

    /**
     * Maps the point into bitmap pixels, clamps it to the bitmap, and snaps it to the center of
     * its swatch. For example, with a 320 by 100 bitmap, sx and sy are both 20; imageX 47 becomes
     * 47/20*20+10 = 50, and imageY 33 becomes 20+10 = 30.
     */
    private void updateIndicatorColor(float x, float y, boolean ignore) {
        float[] xyToImage = new float[] {x + indicatorWidth / 2 , y};

        inverseImageMatrix.mapPoints(xyToImage);

        Integer imageX = (int) xyToImage[0];
        Integer imageY = (int) xyToImage[1];

        int imagePixelMaxX = bitmap.getWidth();
        int imagePixelMaxY = bitmap.getHeight();

        imageX = Math.min(Math.max(0, imageX), Math.max(0, imagePixelMaxX - 1));
        imageY = Math.min(Math.max(0, imageY), Math.max(0, imagePixelMaxY - 1));

        int sx = imagePixelMaxX / COLORS_IN_ROW;
        int sy = imagePixelMaxY / COLORS_IN_COLUMN;

        imageX = imageX / sx * sx + sx / 2;
        imageY = imageY / sy * sy + sy / 2;

        try {
            color = bitmap.getPixel(imageX, imageY);

            // One specific palette color is replaced by a fixed color before it is shown or
            // reported.
            if (color == 0xFFFD9EA2) {
                color = 0xFFFB0008;
            }

            // The indicator drawable is mutated before tinting, so the tint does not carry over to
            // other users of the same drawable resource. ignore suppresses the listener for
            // programmatic moves.
            indicatorDrawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            updatePickerValue();
            if (!ignore && listener != null) {
                listener.onColorChanged(color);
            }

        } catch (Exception e) {}
    }

    private void updatePickerValue() {
        pickerValue.setBackgroundColor(color);
    }

    public ColorPickerListener getOnColorChangedListener() {
        return listener;
    }

    public void setOnColorChangedListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    /**
     * colorChanged is set only when the value differs, so the next layout repositions the
     * indicator only for a new color.
     */
    public void setColor(int color) {
        colorChanged = this.color != color;
        this.color = color;
        updatePickerValue();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after layout so the container has its final size before initColor measures it.
        if (colorChanged && pickerOn) {
            initColor();
            colorChanged = false;
        }
    }

    /**
     * Scans swatch centers row by row and stops at the first pixel equal to color, keeping the row
     * in alpha and the column in m. For example, a match at row 1, column 3 in a 640 by 100
     * container gives containerSx 40 and containerSy 20, so the point is (10+120, 20+20) = (130,
     * 40). If nothing matches, the first swatch center in bitmap pixels is used as container
     * coordinates.
     */
    private void initColor() {
        initBitmapValues();
        int imagePixelMaxXContainer = bitmap.getWidth();
        int imagePixelMaxYContainer = bitmap.getHeight();

        int sx = imagePixelMaxXContainer / COLORS_IN_ROW;
        int sy = imagePixelMaxYContainer / COLORS_IN_COLUMN;

        int imageX = sx / 2;
        int imageY = sy / 2;

        boolean colorFound = false;
        int alpha = 0;
        int m = 0;

        for (int i = 0; !colorFound && i < COLORS_IN_COLUMN; i++) {
            for (int j = 0; !colorFound && j < COLORS_IN_ROW; j++) {
                int imgPixel = bitmap.getPixel(imageX + j * sx, imageY + i * sy);

                if (imgPixel == color) {
                    colorFound = true;
                    alpha = i;
                    m = j;
                }
            }
        }

        int containerSx = 0;
        int containerSy = 0;
        if (colorFound) {
            containerSx = container.getWidth() / COLORS_IN_ROW;
            containerSy = container.getHeight() / COLORS_IN_COLUMN;

            imageX = containerSx / 4 + m * containerSx;
            imageY = containerSy + alpha * containerSy;
        }

        // ignore is true, so placing the indicator for a given color does not call onColorChanged.
        moveIndicator(imageX, imageY, true);
    }

    public void updateIndicatorPosition() {
        initColor();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }
}
