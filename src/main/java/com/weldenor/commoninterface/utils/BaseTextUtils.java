/*
 * Static helpers for an Android app covering text, random identifiers, fonts, web view HTML, time
 * formatting and simple validation. The font helpers share two cached Typefaces. initializeFonts
 * loads them from assets once and copies the font files into the app's private files directory.
 * overrideFonts, prepareDialogViewFonts and overrideFontsForDefaultView then walk view trees and
 * apply those fonts. The time helpers share the millisecond constants, and msToTimer splits a
 * duration that getTimeStr then renders.
 */
package com.weldenor.commoninterface.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTextUtils {
    private static final String TAG = "BaseTextUtils";

    /**
     * Both fonts stay null until initializeFonts runs, so the getters return null before then.
     * isBoldFont compares by identity with FONT_BOLD, so a view that already got the bold font
     * stays bold on a second pass.
     */
    private static Typeface FONT_REGULAR;
    private static Typeface FONT_BOLD;

    private static String defaultCustomFontName = "opensans_regular";
    private static String defaultCustomBoldFontName = "opensans_bold";
    private static String defaultCustomFontPath = defaultCustomFontName + ".ttf";
    private static String defaultCustomBoldFontPath = defaultCustomBoldFontName + ".ttf";

    /**
     * This character class matches backslash, slash, colon, question mark, asterisk, angle
     * brackets, double quote and pipe. validateName rejects a name if any one of them is found.
     */
    private static final String NAME_PATTERN = "[\\\\/:?*<>\"|]";

    private static Pattern nameValidator = Pattern.compile(NAME_PATTERN);

    private static final int MS_SECOND = 1000;
    private static final int MS_HOUR = 3600000;
    private static final int MS_MINUTE = 60000;
    private static final long MS_DAY = 86400000;

    /**
     * Only null and the empty string count as blank. A whitespace-only string such as " " returns
     * false.
     */
    public static boolean isBlank(String str) {
        return (str == null) || str.equals("");
    }

    /**
     * Returns the uppercased first character when it falls in A–Z, otherwise '#'. For example,
     * "apple" gives 'A', while "1st", "" and null all give '#'. These buckets match the 27 entries
     * from getAlphabet.
     */
    public static Character getAlphabetTrackItem(String string) {
        Character result = !isBlank(string) ? string.toUpperCase().charAt(0) : null;
        return (result == null || result < 'A' || result > 'Z') ? '#' : result;
    }

    /**
     * opt yields null for a missing key and JSONObject.NULL for an explicit JSON null, and both
     * map to a null result. Any other value goes through getString, which returns numbers and
     * booleans in string form.
     */
    public static String getStringFromJSON(JSONObject entryInfo, String path) throws JSONException {
        Object pathValue = entryInfo.opt(path);

        String result = null;
        if ((pathValue != null) && (pathValue != JSONObject.NULL)) {
            result = entryInfo.getString(path);
        }

        return result;
    }

    /**
     * The lowercase count is whatever remains after the uppercase and digit counts. Uppercase
     * letters and digits are then inserted at random positions, and the end is included because
     * the bound is length + 1, so they spread through the string. For example, (12, 2, 2) builds 8
     * lowercase letters and inserts 2 uppercase letters and 2 digits, giving 12 characters. If
     * upers + numbers exceeds length, no lowercase letters are added.
     */
    public static String getRandomString(int length, int upers, int numbers) {
        char[] lowerCaseChars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        char[] upperCase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        char[] nums = "0123456789".toCharArray();

        int lowerCase = length - upers - numbers;

        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();

        char c;
        int i;
        for (i = 0; i < lowerCase; i++) {
            c = lowerCaseChars[random.nextInt(lowerCaseChars.length)];
            sb.append(c);
        }
        for (i = 0; i < upers; i++) {
            c = upperCase[random.nextInt(upperCase.length)];
            sb.insert(random.nextInt(sb.length() + 1), c);
        }

        for (i = 0; i < numbers; i++) {
            c = nums[random.nextInt(nums.length)];
            sb.insert(random.nextInt(sb.length() + 1), c);
        }

        return sb.toString();
    }

    /**
     * Gives 32 lowercase hex characters, since the UUID's four hyphens are removed.
     */
    public static String generateVoipUser() {
        UUID uuid = UUID.randomUUID();

        return uuid.toString().replace("-", "").toLowerCase();
    }

    /**
     * The local part is the full 36-character uppercase UUID, with its hyphens kept.
     */
    public static String generateRandomEmail(String domain) {
        UUID uuid = UUID.randomUUID();

        return uuid.toString().toUpperCase() + "@" + domain;
    }

    /**
     * Produces 12 characters: 8 lowercase letters, 2 uppercase letters and 2 digits in random
     * positions.
     */
    public static String generateRandomPassword() {
        return getRandomString(12, 2, 2);
    }

    /**
     * Declares two font faces that load files from the app's private files directory, and sets a
     * light grey page background.
     */
    private static String getWebViewHeader(Context context) {
        String filesPath = context.getFilesDir().getAbsolutePath();

        return "<head><style>@font-face {font-family: 'TrebuchetMS';" +
                "src: url('file://" + filesPath + "/trebuchet_ms.ttf');}" +
                "@font-face {font-family: 'TrebuchetMS-Bold';" +
                "src: url('file://" + filesPath + "/trebuchet_ms-b.ttf');}" +
                " body{background-color:#F5F5F5}</style></head>";
    }

    /**
     * The text is placed into the body as raw HTML without escaping, so any markup in it is
     * rendered.
     */
    public static void loadTextToWebView(Context context, WebView wv, String text) {
        wv.loadDataWithBaseURL(null, "<html>" + getWebViewHeader(context) +
                "<body>" + text + "</body>" + "</html>", "text/html", "UTF-8", "about:blank");
    }

    /**
     * For 90 or 270 degrees the target width and height are swapped before comparing, because the
     * image will be drawn rotated. The image is only scaled down, never up, and keeps its aspect
     * ratio. For example, a 2000x1000 image in a 1000x1000 target at 0 degrees gives ratios 0.5
     * and 1.0, so it becomes 1000x500. The template is filled with six values: width, height,
     * path, orientation, image width and image height. If the asset cannot be opened, an empty
     * string is returned.
     */
    public static String getCanvasWebViewHtml(Context context, String imagePath, int imageWidth, int imageHeight, int width, int height, int orientation) {
        float ratioX;
        float ratioY;

        if (orientation == 90 || orientation == 270) {
            ratioX = (float) height / (float) imageWidth;
            ratioY = (float) width / (float) imageHeight;
        } else {
            ratioX = (float) width / (float) imageWidth;
            ratioY = (float) height / (float) imageHeight;
        }

        if (ratioX < (float) 1 || ratioY < (float) 1) {
            float ratio = Math.min(ratioX, ratioY);
            imageWidth = Math.round(imageWidth * ratio);
            imageHeight = Math.round(imageHeight * ratio);
        }

        String html = "";
        AssetManager assets = context.getResources().getAssets();
        try {
            InputStream buffer = null;
            buffer = assets.open("image_view.html");

            // Reads the asset in a single read into a buffer sized by available().
            byte[] buf = new byte[buffer.available()];
            buffer.read(buf);

            html = new String(buf);

            html = String.format(html, width, height, imagePath, orientation, imageWidth, imageHeight);
            buffer.close();

        } catch (IOException e) {
            Log.e(TAG, "Couldn't open image_view.html: " + e.getMessage());
        }

        return html;
    }

    /**
     * Copies the asset of the same name into private app storage, replacing any existing file.
     * Every exception is discarded, so a failed copy leaves no trace and may leave a partial file.
     */
    private static void copyFile(Context context, String filename) {
        try {
            FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
            InputStream input = context.getAssets().open(filename);
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            output.close();
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Each font is loaded and copied only while its cached field is null, so repeated calls do
     * nothing after the first success.
     */
    public static void initializeFonts(Context context) {
        if (FONT_REGULAR == null) {
            FONT_REGULAR = Typeface.createFromAsset(context.getAssets(), defaultCustomFontPath);
            copyFile(context, defaultCustomFontPath);
        }
        if (FONT_BOLD == null) {
            FONT_BOLD = Typeface.createFromAsset(context.getAssets(), defaultCustomBoldFontPath);
            copyFile(context, defaultCustomBoldFontPath);
        }
    }

    /**
     * Recurses through every ViewGroup. EditText is checked before TextView because it is a
     * TextView subclass. Buttons are also TextViews, so they take the TextView branch. An
     * exception on one view is logged, and the rest of that view's subtree is not visited.
     */
    public static void overrideFonts(final Context context, final View v) {
        if (v == null) {
            return;
        }

        initializeFonts(context);

        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof EditText) {
                EditText et = (EditText) v;
                Typeface tf = et.getTypeface();
                et.setTypeface(isBoldFont(tf) ? FONT_BOLD : FONT_REGULAR);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Typeface tf = tv.getTypeface();
                tv.setTypeface(isBoldFont(tf) ? FONT_BOLD : FONT_REGULAR);
            } else if (v instanceof Button) {
                Button b = (Button) v;
                Typeface tf = b.getTypeface();
                b.setTypeface(isBoldFont(tf) ? FONT_BOLD : FONT_REGULAR);
            }
        } catch (Exception e) {
            Log.e(TAG, "overrideFonts failed context: " + context + ", view " + v);
        }
    }

    /**
     * Recurses like overrideFonts, but only TextViews and their subclasses, such as EditText and
     * Button, receive the color. The context is used only in the log message.
     */
    public static void overrideTextColor(final Context context, final View v, int color) {
        if (v == null) {
            return;
        }

        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideTextColor(context, child, color);
                }
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(color);
            }
        } catch (Exception e) {
            Log.e(TAG, "overrideTextColor failed context: " + context + ", view " + v);
        }
    }

    /**
     * A null typeface counts as regular.
     */
    private static boolean isBoldFont(Typeface tf) {
        return tf != null && (tf.isBold() || tf == FONT_BOLD);
    }

    public static String getDefaultCustomFontName() {
        return defaultCustomFontName;
    }

    public static String getDefaultCustomBoldFontName() {
        return defaultCustomBoldFontName;
    }

    public static Typeface getDefaultCustomFont(Context context) {
        return FONT_REGULAR;
    }

    public static Typeface getDefaultCustomBoldFont(Context context) {
        return FONT_BOLD;
    }

    /**
     * Waits for the first global layout, when the view has been attached and laid out, then
     * applies the fonts. It removes its own listener so the work runs only once.
     */
    public static void prepareDialogViewFonts(final View view, final Context context) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                overrideFonts(context, view);
                BaseUtils.removeGlobalOnLayoutListener(view, this);
            }
        });
    }

    /**
     * Starts from the content root, so every view the activity set as its content is covered.
     */
    public static void overrideFontsForDefaultView(Activity activity) {
        overrideFonts(activity, activity.findViewById(android.R.id.content));
    }

    /**
     * Pads only values below 10: 7 gives "07" and 12 gives "12". Negative numbers are also below
     * 10, so they get a leading "0" too.
     */
    public static String twoDigit(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    /**
     * Hours appear only when positive, and then the minutes are padded. For example, (1, 5, 9)
     * gives "1:05:09" and (0, 5, 9) gives "5:09".
     */
    public static String getTimeStr(int hours, int minutes, int secs) {
        String timerString = "";
        if (hours > 0) {
            timerString += hours + ":" + twoDigit(minutes);
        } else {
            timerString += minutes;
        }

        timerString += ":" + twoDigit(secs);

        return timerString;
    }

    /**
     * For example, (1, 2, 3, 4) gives 3723004. The arithmetic is int, so totals above about 596
     * hours wrap.
     */
    public static int getTimestamp(int hours, int minutes, int secs, int msecs) {
        return MS_HOUR * hours + MS_MINUTE * minutes + MS_SECOND * secs + msecs;
    }

    /**
     * The sign is handled separately and the whole seconds are formatted through getTimeStr, with
     * leftover milliseconds dropped. For example, -3723500 splits into 1 h, 2 min and 3 s with 500
     * ms discarded, giving "-1:02:03".
     */
    public static String msToTimer(long milliseconds) {
        boolean isNegative = milliseconds < 0;
        milliseconds = Math.abs(milliseconds);

        int hours = (int) (milliseconds / MS_HOUR);
        milliseconds = milliseconds % MS_HOUR;

        int minutes = (int) (milliseconds / MS_MINUTE);
        milliseconds = milliseconds % MS_MINUTE;

        int seconds = (int) (milliseconds / MS_SECOND);

        String timerString = getTimeStr(hours, minutes, seconds);

        if (isNegative) {
            timerString = "-" + timerString;
        }

        return timerString;
    }

    /**
     * Measures the time elapsed since start. The part after the dot is the raw millisecond
     * remainder, so 2345 ms gives "2.345s".
     */
    public static String getTimeFromDate(Date start) {
        Date end = new Date();
        long diff = end.getTime() - start.getTime();

        return (diff / MS_SECOND) + "." + (diff % MS_SECOND) + "s";
    }

    /**
     * Formats the current time of day in the default time zone, with milliseconds.
     */
    public static String date2Str() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        return sdf.format(new Date());
    }

    /**
     * Integer division drops partial days, so 1.9 days gives 1.
     */
    public static long getDaysBetween(long timestampFrom, long timestampTo) {
        return (timestampTo - timestampFrom) / MS_DAY;
    }

    /**
     * For non-negative epoch milliseconds, this rounds down to the start of the UTC day.
     */
    public static long trimToDay(long timestamp) {
        return timestamp - (timestamp % MS_DAY);
    }

    /**
     * Masking sets only the password variation flag. Unmasking combines the text class with the
     * visible-password variation.
     */
    public static void maskEditText(EditText et, boolean mask) {
        if (mask) {
            et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    /**
     * Uppercases the first character and lowercases the rest, so "hELLO" becomes "Hello". The
     * empty string is returned unchanged.
     */
    public static String firstUpperCase(String string) {
        if (!string.isEmpty()) {
            string = Character.toUpperCase(string.charAt(0)) + string.substring(1).toLowerCase();
        }
        return string;
    }

    /**
     * Covers space (32) through tilde (126).
     */
    public static boolean isAsciiPrintable(char ch) {
        return ch >= 32 && ch < 127;
    }

    /**
     * Printable ASCII, including '%', passes through unchanged. Any other character is URI-encoded
     * and then '%' is replaced with '$'. For example, 'é' becomes "%C3%A9" and then "$C3$A9".
     */
    public static String encodePathUri(String path) {
        String newPath = "";
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (isAsciiPrintable(c)) {
                newPath += c;
            } else {
                newPath += Uri.encode(String.valueOf(c)).replace("%", "$");
            }
        }

        return newPath;
    }

    /**
     * A name fails if it starts with a dot or contains any character matched by NAME_PATTERN.
     */
    public static boolean validateName(String name) {
        return !name.startsWith(".") && !nameValidator.matcher(name).find();
    }

    /**
     * The first entry is '#' and the rest are A through Z, 27 entries in all.
     */
    public static String[] getAlphabet() {
        int i = 0;
        String[] result = new String[27];
        result[i++] = String.valueOf('#');
        for (char s = 'A'; s <= 'Z'; s++) {
            result[i++] = String.valueOf(s);
        }

        return result;
    }

    /**
     * Drops the first charsNum characters and prepends the prefix, so ("abcdef", 2, "X") gives
     * "Xcdef". If src has charsNum characters or fewer, only the prefix is returned.
     */
    public static String replaceFirst(String src, int charsNum, String prefix) {
        return prefix + (src.length() > charsNum ? src.substring(charsNum) : "");
    }

    /**
     * Compiles the pattern on every call and uses only the first match. Returns null when nothing
     * matches.
     */
    public static String matchToPattern(String link, String pattern, int groupIndex) {
        String matchResult = null;
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(link);
        if (m.find()) {
            matchResult = m.group(groupIndex);
        }
        return matchResult;
    }

    /**
     * Prefers the text after the last '$', which gives the inner class name, and otherwise the
     * text after the last '.'. For example, "a.b.Outer$Inner" gives "Inner" and "a.b.Outer" gives
     * "Outer". A separator at the very end leaves the name unchanged.
     */
    public static String prepareClassName(String className) {
        int pos = className.lastIndexOf('$');
        if (pos != -1 && ((pos + 1) < className.length())) {
            className = className.substring(pos + 1);
        } else {
            pos = className.lastIndexOf('.');
            if (pos != -1 && ((pos + 1) < className.length())) {
                className = className.substring(pos + 1);
            }
        }

        return className;
    }

    /**
     * Swaps each position with an index drawn from Math.random. The result is a permutation of the
     * input characters.
     */
    public static String shuffle(String s) {
        char a[] = s.toCharArray();
        for (int i = 0; i < a.length; i++) {
            int j = (int) (Math.random() * a.length);
            char temp = a[i];
            a[i] = a[j];
            a[j] = temp;
        }
        return new String(a);
    }

    /**
     * Looks up a string resource by its name. If no resource is found, the identifier is zero and
     * the name itself is returned.
     */
    public static String getStringById(Resources resources, String id, String packageName) {
        int resId = resources.getIdentifier(id, "string", packageName);
        return resId != 0 ? resources.getString(resId) : id;
    }

    /**
     * Accepts an optional leading minus, one or more digits, and an optional fraction that has at
     * least one digit. So "-3.5" passes, while "1.", ".5" and "+1" fail.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

}
