/*
 * Static Android UI helpers that share no state. The largest, drawActionView, shows a command as
 * one title line plus one text row per parameter. It reads parameter definitions from the
 * command's params JSON array and the chosen values from its args JSON object, and formats each
 * row according to the parameter's type. The other helpers size a ListView to fit its items, read
 * the status bar height, wire a ViewPager to a sliding tab strip, put an icon inside a string
 * resource, and choose a drawable for a NAS file entry by media type.
 */
package com.weldenor.aladdinmobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity utils
 */
public class Utils {

    /**
     * Set text and value of action line
     *
     * @param device                 device the action belongs to, may be null
     * @param action                 action to show
     * @param context                context
     * @param actionNameTextView     UI widget for the action name
     * @param actionValuesViewGroup  UI widget for the action values
     */
    public static void drawActionView(Device device, Command action, Context context, TextView actionNameTextView, ViewGroup actionValuesViewGroup) {
        // Empty defaults let a null device still render. With a null device and the label "Turn
        // on", the title becomes " (): Turn on".
        String deviceName = "";
        String deviceClass = "";
        if (device != null) {
            deviceName = device.getName();
            deviceClass = device.getDeviceClass();
            // The device class doubles as a string resource name. getIdentifier returns 0 when no
            // such resource exists, and the raw class text is then shown.
            int labelId = context.getResources().getIdentifier(deviceClass, "string", context.getPackageName());
            if (labelId > 0) {
                deviceClass = context.getString(labelId);
            }
        }
        actionNameTextView.setText(String.format("%s (%s): %s", deviceName, deviceClass, action.getLabel()));
        // Rows from an earlier call are cleared so that reusing the same group does not pile up
        // stale lines.
        actionValuesViewGroup.removeAllViews();
        String tempString = "";
        // Template drawable; each color line gets its own mutated copy of it.
        Drawable icon = context.getResources().getDrawable(R.drawable.selected_color_icon);

        String params = action.getParams();
        String argsString = action.getArgs();

        // When either JSON text is blank no rows are added, and the group stays empty after the
        // clearing above.
        if (!BaseTextUtils.isBlank(params) && !BaseTextUtils.isBlank(argsString)) {
            try {
                JSONArray paramsArray = new JSONArray(params);
                JSONObject argsObject = new JSONObject(argsString);

                // A JSONException at any point stops the loop, but rows already added stay
                // visible.
                for (int i = 0; i < paramsArray.length(); i++) {
                    TextView textView = getParamLineTextView(context);

                    JSONObject paramInfo = paramsArray.getJSONObject(i);
                    String paramName = paramInfo.getString("name");
                    // get throws JSONException when args has no entry for this parameter's name,
                    // which ends rendering of all remaining rows.
                    Object argValue = argsObject.get(paramName);
                    String paramType = paramInfo.getString("type");

                    if (paramType.equals("color")) {
                        tempString = String.format("%s - ", paramInfo.getString("label"));

                        // The value is JSON array text with at least three numeric components. For
                        // example, ["255","128.7","0"] gives the color 255, 128, 0.
                        JSONArray colorArray = new JSONArray(argValue.toString());

                        int red = parseColorComponent(colorArray.getString(0));
                        int greed = parseColorComponent(colorArray.getString(1));
                        int blue = parseColorComponent(colorArray.getString(2));
                        int color = Color.rgb(red, greed, blue);
                        // Without mutate, drawables built from one constant state share that
                        // state, so the last color filter would tint every row's icon.
                        Drawable lineIcon = icon.getConstantState().newDrawable(context.getResources()).mutate();
                        // SRC_IN keeps the icon's shape and alpha while replacing its pixels with
                        // the parameter's color.
                        lineIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        // The third slot is the right side, so the swatch appears after the text.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, lineIcon, null);

                    } else if (paramType.equals("onoff")) {
                        tempString = argValue.toString();
                        // "true" and "on" in any case, or exactly "1", show On. Anything else,
                        // such as "0", "off" or "yes", shows Off.
                        tempString = String.format("%s - %s", paramInfo.getString("label"), context.getString(tempString.equalsIgnoreCase("true") || tempString.equals("1") || tempString.equalsIgnoreCase("on") ? R.string.OnCap : R.string.OffCap));

                    } else if (paramType.equals("combobox")) {
                        // Each entry under values holds a value and a label. The first entry whose
                        // value equals the argument as text, for example an argument of 2 against
                        // "2", supplies the label, and the search then stops.
                        JSONObject valuesObject = paramInfo.getJSONObject("values");
                        Iterator<String> iterator = valuesObject.keys();
                        boolean needStop = true;
                        while (needStop && iterator.hasNext()) {
                            JSONObject valueInfo = valuesObject.getJSONObject(iterator.next());
                            if (valueInfo.getString("value").equals(argValue.toString())) {
                                tempString = String.format("%s - %s", paramInfo.getString("label"), valueInfo.getString("label"));
                                needStop = false;
                            }
                        }
                    } else {
                        String value = argValue.toString();
                        // Numeric values get the parameter's suffix appended, so "21" with a
                        // suffix of "%" becomes "21%". getString throws JSONException if the
                        // definition has no suffix field.
                        if (BaseTextUtils.isNumeric(value)) {
                            value = String.format("%s%s", value, paramInfo.getString("suffix"));
                        } else if (paramName.equals("message")) {
                            //try to extract data from message
                            try {
                                // A message argument holding JSON such as
                                // {"data":{"message":"Hi"}} shows "Hi". Any other text falls
                                // through to the catch and is shown raw.
                                JSONObject dataObject = new JSONObject(value);
                                dataObject = dataObject.getJSONObject("data");
                                value = dataObject.getString(paramName);
                            } catch (JSONException jsonE) {
                                //keep the raw value
                            }
                        }
                        tempString = String.format("%s - %s", paramInfo.getString("label"), value);
                    }
                    textView.setText(tempString);
                    actionValuesViewGroup.addView(textView);
                }
            } catch (JSONException jsonE) {
                // The failure is only printed, and nothing is rethrown to the caller.
                jsonE.printStackTrace();
            }
        }
    }

    /**
     * Create line for show params and values
     *
     * @param context  application context
     * @return         view for param line
     */
    private static TextView getParamLineTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(context.getResources().getColor(R.color.dark_grey));
        textView.setTextSize(14);
        return textView;
    }

    /**
     * Parse R,G,B component value (0-255)
     *
     * @param component  value of component
     * @return           int for color components for rgb() function
     */
    private static int parseColorComponent(String component) {
        // The cast truncates toward zero, so "128.9" gives 128. Non-numeric text throws
        // NumberFormatException, which the JSONException handler in drawActionView does not catch.
        int colorComponent = (int) Float.parseFloat(component);

        return colorComponent;
    }

    /**
     * Correct ListView height according to its content
     *
     * @param listView ListView UI element
     * @return true if OK
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each item view is built fresh with no recycled view. Measuring with 0, 0 means
                // an unspecified size, so each item reports its natural height.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The list must already have layout params, since the height is written into the
            // existing object before it is reapplied.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Get status bar height
     *
     * @param context application context
     * @return status bar height
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework dimension by name, and the result stays 0 when the platform
        // defines no such resource.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Initialize ViewPager and its sliding tabs
     *
     * @param context            Context
     * @param adapter            PagerAdapter
     * @param pageChangeListener listener for page changes
     * @param changeTabColor     not used
     * @return initiated view pager object
     */
    public static ViewPager prepareSlidingTabLayout(final Activity context, PagerAdapter adapter, ViewPager.OnPageChangeListener pageChangeListener, boolean changeTabColor) {
        // The activity's layout must contain views with the ids viewpager, sliding_tabs and
        // sliding_tabs_label. The tabs reuse the label's typeface.
        ViewPager mViewPager = (ViewPager) context.findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) context.findViewById(R.id.sliding_tabs);
        Typeface typeface = ((TextView) context.findViewById(R.id.sliding_tabs_label)).getTypeface();
        // Style 0 is Typeface.NORMAL.
        tabs.setTypeface(typeface, 0);
        tabs.setOnPageChangeListener(pageChangeListener);
        // The adapter is set before this call because the tab strip builds its tabs from the
        // pager's adapter when it is attached.
        tabs.setViewPager(mViewPager);

        return mViewPager;
    }

    /**
     * Puts an image over the first occurrence of what in the string resource text. A width or
     * height of 0 falls back to the drawable's intrinsic size. For example, with "Tap # to add"
     * and "#", the span covers index 4 up to 5. The what text must occur in the string, because
     * indexOf returns -1 otherwise.
     */
    public static Spannable replaceStringWithIcon(Context context, int text, String what, int icon, int width, int height) {
        String source = context.getString(text);
        Spannable wordToSpan = new SpannableString(source);
        int beg = source.indexOf(what);
        int end = beg + what.length();
        Drawable img = context.getResources().getDrawable(icon);
        img.setBounds(0, 0, width == 0 ? img.getIntrinsicWidth() : width, height == 0 ? img.getIntrinsicHeight() : height);
        wordToSpan.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM), beg, end, 0);
        return wordToSpan;
    }

    /**
     * Video is checked first, then music, then image. Any other type returns null, so callers must
     * handle a missing icon.
     */
    public static Integer getNASIcon(DirEntry fileEntry) {
        return fileEntry.isVideoType() ? Integer.valueOf(R.drawable.nas_movie) : (fileEntry.isMusicType() ? Integer.valueOf(R.drawable.nas_music) : (fileEntry.isImageType() ? Integer.valueOf(R.drawable.nas_image) : null));
    }

}
