/*
 * Reads a JSON object of translations keyed by three-letter ISO language codes and picks the entry
 * for the locale. It falls back to "eng", and gives an empty string if neither entry exists.
 */
package com.weldenor.aladdincore.utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {

    public static String getLocalizedStringFromJSON(Locale locale, String json) {
        String key = locale.getISO3Language();
        String ret_val = "";
        try {
            JSONTokener jsonTokener = new JSONTokener(json);
            JSONObject jsonObject = new JSONObject(jsonTokener);
            String keyString = jsonObject.optString(key, null);
            String defaultKeyString = jsonObject.optString("eng");
            ret_val = (keyString != null)? keyString : defaultKeyString;
        }
        catch (JSONException e) {
            // Text that does not parse as a JSON object is returned unchanged, so plain
            // untranslated strings pass through.
            ret_val = json;
        }
        return ret_val;
    }
}
