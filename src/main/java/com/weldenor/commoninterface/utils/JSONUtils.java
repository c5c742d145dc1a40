/*
 * Reads an Apache HttpResponse body as UTF-8 text, optionally unescapes it and parses it into a
 * JSONObject, and adds null-returning lookups plus a check for a permission-denied error code.
 * Each readJSON overload goes through readResponseText and then readJSONFromResponseText.
 */
package com.weldenor.commoninterface.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {
    
    private static final String TAG = "JSONUtils";
    private static final int ERROR_PERMISION_DENIED = 13;
    
    public static String readResponseText(HttpResponse response, boolean escaped) throws JSONException, IOException {
        String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        // Escaped mode targets an object sent as a quoted string: every backslash is dropped, then
        // the quotes around its braces, so the text "{\"a\":1}" with its outer quotes becomes
        // {"a":1}.
        if (escaped) {
            text = text.replace("\\", "").replace("\"{", "{").replace("}\"", "}");
        }
        return text;
    }
    
    public static JSONObject readJSONFromEscapedResponse(HttpResponse response) throws JSONException, IOException {
        return readJSONFromResponse(response, true);
    }
    
    public static JSONObject readJSONFromResponse(HttpResponse response) throws JSONException, IOException {
        return readJSONFromResponse(response, false);
    }

    public static JSONObject readJSONFromResponse(HttpResponse response, boolean escaped) throws JSONException, IOException {
        String text = readResponseText(response, escaped);
        return readJSONFromResponseText(text);
    }

    public static JSONObject readJSONFromResponseText(String text) throws JSONException, IOException {
        JSONTokener tokener = new JSONTokener(text);
        JSONObject json = new JSONObject(tokener);
        return json;
    }
    
    /**
     * Each getter returns null when the key is absent or holds JSON null, and throws JSONException
     * when the value has another type.
     */
    public static JSONObject getJSONObject(JSONObject root, String name) throws JSONException {
        return (root.has(name) && !root.isNull(name)) ? root.getJSONObject(name) : null;
    }
    
    public static String getJSONString(JSONObject root, String name) throws JSONException {
        return (root.has(name) && !root.isNull(name)) ? root.getString(name) : null;
    }
    
    public static JSONArray getJSONArray(JSONObject root, String name) throws JSONException {
        return (root.has(name) && !root.isNull(name)) ? root.getJSONArray(name) : null;
    }
    
    /**
     * True if any element of the errors array has an error field equal to ERROR_PERMISION_DENIED.
     * A JSONException, such as an element missing that field, is logged and ends the scan with
     * false, even if a later element would match.
     */
    public static boolean responseUnauthorized(JSONObject result) {
        if (result!=null && result.has("errors")) {
            try {
                JSONArray errors = result.getJSONArray("errors");
                for (int index = 0; index < errors.length(); index++) {
                    if (errors.getJSONObject(index).getInt("error") == ERROR_PERMISION_DENIED) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "Exception in responseUnauthorized msg: "+e.getMessage());
            }
        }
        return false;
    }
}
