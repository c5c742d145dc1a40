package com.weldenor.aladdinmobile.form;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts typed text only when the resulting text is an integer between min and max, or can still
 * grow into one with more digits; deletions are always let through so the field can be cleared
 * and retyped.
 */
public class InputFilterRange implements InputFilter {

    private int min, max;

    public InputFilterRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would read after this edit: kept prefix, inserted characters, kept
        // suffix.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (start == end || result.isEmpty()) {
            return null;
        }
        // The text with more digits after it (up to the 11 characters of an int) spans low to high.
        for (String low = result, high = result; low.length() <= 11; low += "0", high += "9") {
            try {
                long a = Long.parseLong(low), b = Long.parseLong(high);
                // Max and min order the pair, since with a minus sign the zeros give the larger
                // value (-10 against -19). With min 10 and max 50, "7" fails: 7 is too low, 70 to
                // 79 already too high.
                if (Math.max(a, b) >= min && Math.min(a, b) <= max) {
                    return null;
                }
            } catch (NumberFormatException e) {
                // not a number (yet): rejected below
            }
        }
        // An empty replacement drops the typed characters and leaves the field as it was.
        return "";
    }
}
