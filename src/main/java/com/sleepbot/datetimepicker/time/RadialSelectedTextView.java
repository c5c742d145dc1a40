package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fourmob.datetimepicker.R;

/**
 * This is an extension of a {@link RadialSelectorView} to draw the selected text value in a bubble
 * on the outer edge of the selector's circle.
 */
public class RadialSelectedTextView extends RadialSelectorView {

    private final static String TAG = RadialSelectedTextView.class.getSimpleName();

    private Typeface mTypefaceLight;

    private float mTextSize;
    private float mTextSizeMultiplier;

    public RadialSelectedTextView(Context context) {
        super(context);
    }

    /**
     * Loads the typeface and text scale needed by onDraw after the base class has set up the
     * selection state.
     */
    @Override
    public void initialize(Context context, boolean is24HourMode, boolean hasInnerCircle,
                           boolean disappearsOut, int selectionDegrees, boolean isInnerCircle,
                           String selectedText) {
        super.initialize(context, is24HourMode, hasInnerCircle, disappearsOut, selectionDegrees, isInnerCircle, selectedText);
        Resources res = context.getResources();
        mTypefaceLight = Typeface.create(res.getString(R.string.radial_numbers_typeface), Typeface.NORMAL);
        // The multiplier is stored as a string resource and parsed here; a non-numeric value
        // throws NumberFormatException during initialize.
        mTextSizeMultiplier = Float.parseFloat(res.getString(R.string.text_size_multiplier_normal));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        // A zero width means no layout has happened yet, and before initialize the typeface and
        // multipliers are unset, so nothing can be drawn.
        if (viewWidth == 0 || !mIsInitialized) {
            return;
        }
        // Geometry is computed once per view and cached behind mDrawValuesReady; a later size
        // change keeps the old values until that flag is reset.
        if (!mDrawValuesReady) {
            mXCenter = getWidth() / 2;
            mYCenter = getHeight() / 2;
            mCircleRadius = (int) (Math.min(mXCenter, mYCenter) * mCircleRadiusMultiplier);
            if (!mIs24HourMode) {
                // We'll need to draw the AM/PM circles, so the main circle will need to have
                // a slightly higher center. To keep the entire view centered vertically, we'll
                // have to push it up by half the radius of the AM/PM circles.
                int amPmCircleRadius = (int) (mCircleRadius * mAmPmCircleRadiusMultiplier);
                mYCenter -= amPmCircleRadius / 2;
            }

            mSelectionRadius = (int) (mCircleRadius * mSelectionRadiusMultiplier);
            mTextSize = mCircleRadius * mTextSizeMultiplier;
            mDrawValuesReady = true;
        }

        // Only draw the selected value when the selection sits exactly on one of the numbers.
        if (mSelectionDegrees % 30 == 0) {
            // Calculate the current radius at which to place the selection circle.
            mLineLength =
                    (int) (mCircleRadius * mNumbersRadiusMultiplier * mAnimationRadiusMultiplier);
            // Angle zero points straight up, so sine gives the x offset and cosine is subtracted
            // for y because screen y grows downward.
            int selectedX = mXCenter + (int) (mLineLength * Math.sin(mSelectionRadians));
            int selectedY = mYCenter - (int) (mLineLength * Math.cos(mSelectionRadians));

            // Draw the selection dot
            mPaint.setColor(mRed);
            canvas.drawCircle(selectedX, selectedY, mSelectionRadius, mPaint);

            // Draw the selected text
            mPaint.setColor(mWhite);
            mPaint.setTextSize(mTextSize);
            mPaint.setTypeface(mTypefaceLight);
            Rect bounds = new Rect();
            // Measures the glyph box of the whole selected string; a null mSelectedValue would
            // throw here, so the selection text must always be set before a multiple of 30 degrees
            // is drawn.
            mPaint.getTextBounds(mSelectedValue, 0, mSelectedValue.length(), bounds);
            // drawText takes the left edge as x, so half the measured width is subtracted to
            // center the label horizontally on the dot.
            selectedX -= bounds.width() / 2;
            // Shifts the baseline by half of (descent + ascent), which centers the text vertically
            // on the dot; ascent is negative, so e.g. ascent -30 and descent 8 moves the baseline
            // down by 11.
            selectedY -= (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mSelectedValue, selectedX, selectedY, mPaint);
        }
    }

    @Override
    public void setSelection(int selectionDegrees, boolean isInnerCircle, boolean forceDrawDot, String selectedText) {
        super.setSelection(selectionDegrees, isInnerCircle, forceDrawDot, selectedText);
    }
}
