package com.weldenor.aladdincore.utils;

public class StringUtils {
    /**
     * Returns true only for "on" in any letter case; the input must be non-null.
     */
    public static boolean parseOnOffString(String toParse) {
        return toParse.toLowerCase().equals("on");
    }
}
