/*
 * Turns LUA responses into DeviceApp objects and finds an app by id. Each response whose namespace
 * has at least four parts yields one app: its id comes from the third part, and its label and icon
 * name come from the JSON value. Shorter namespaces are skipped, and a value that fails to parse
 * is logged and skipped, so the output can be shorter than the input.
 */
package com.weldenor.aladdincore.model;

import android.util.Log;

import com.weldenor.aladdincore.redis.LUAResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceAppFactory {
    private static final String TAG = "DeviceAppFactory";

    public static List<DeviceApp> getDeviceAppsFromLUA(List<LUAResponse> responseMessages) {
        List<DeviceApp> result = new ArrayList<DeviceApp>();

        for (LUAResponse response : responseMessages) {
            if (response.namespace.length >= 4) {
                try {

                    // optString returns an empty string for a missing "label" or "name" key, so
                    // the app is still added.
                    DeviceApp app = new DeviceApp(response.namespace[2]);
                    JSONTokener tokener = new JSONTokener(response.value);
                    JSONObject json = new JSONObject(tokener);
                    app.setName(json.optString("label"));
                    app.setIconName(json.optString("name"));
                    result.add(app);

                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing DeviceApp id " + response.namespace[2], e);
                }
            }
        }

        return result;
    }

    /**
     * Returns the first app whose id equals appID, or null when none matches or the list is empty.
     */
    public static DeviceApp findDeviceAppByID(List<DeviceApp> list, String appID) {
        DeviceApp result = null;
        for (DeviceApp app : list) {
            if (app.getID().equals(appID)) {
                result = app;
                break;
            }
        }
        return result;
    }
}
