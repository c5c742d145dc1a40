package com.weldenor.aladdinmobile.form;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts typed text only when the resulting text is an integer between min and max; deletions
 * are always let through so the field can be cleared and retyped.
 */
public class InputFilterRange implements InputFilter {

    private int min, max;

    public InputFilterRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (start == end || result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: rejected below
        }
        return "";
    }
}
