/*
 * Reads and writes account, push-notification, cache, network and discarded-device settings in the
 * single SharedPreferences handed to the constructor, mostly through typed get and put helpers
 * inherited from BaseAppDataManager with key names from Keys. Sign-in state is an email plus a
 * remember-me cookie, and removeAccount clears those together with the network id and push token.
 * Discarded devices move between the application object and storage as one comma-separated string:
 * setDiscardDevices writes the application's current map and getDiscardedDevices feeds the stored
 * entries back into the application.
 */
package com.weldenor.aladdinmobile.appdata;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.commoninterface.utils.BaseAppDataManager;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class AppDataManager extends BaseAppDataManager {

    private static final String TAG = "AppDataManager";

    /**
     * Set once in the constructor; every method here reads or writes through it.
     */
    private SharedPreferences securePrefs;

    public AppDataManager(final SharedPreferences securePrefs) {
        this.securePrefs = securePrefs;
    }

    public String getAccountEmail() {
        return getString(Keys.ACCOUNT_EMAIL, securePrefs);
    }

    public void saveAccount(String accountEmail, String rememberMeCookie) {
        putString(Keys.ACCOUNT_EMAIL, accountEmail, securePrefs);
        putString(Keys.ACCOUNT_REMEMBERME_COOKIE, rememberMeCookie, securePrefs);
    }

    /**
     * @return the stored setting, or null if it has never been set
     */
    public Boolean getPushNotificationsAllowed() {
        final Boolean value;
        // Checking the key first lets callers tell a never-set value, returned as null, apart from
        // an explicit false.
        if (hasKey(Keys.PUSH_NOTIFICATIONS_ALLOWED_KEY, securePrefs)) {
            value = getBoolean(Keys.PUSH_NOTIFICATIONS_ALLOWED_KEY, securePrefs);
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Unlike getPushNotificationsAllowed this skips the key check, so an unset value yields
     * whatever the inherited getBoolean returns for a missing key.
     */
    public boolean isPushNotificationsAllowed() {
        return getBoolean(Keys.PUSH_NOTIFICATIONS_ALLOWED_KEY, securePrefs);
    }

    public void setPushNotificationsAllowed(final boolean pushNotificationsAllowed) {
        putBoolean(Keys.PUSH_NOTIFICATIONS_ALLOWED_KEY, pushNotificationsAllowed, securePrefs);
    }

    public String getPushNotificationsDeviceToken() {
        return getString(Keys.PUSH_NOTIFICATIONS_TOKEN_KEY, securePrefs);
    }

    public void setPushNotificationsDeviceToken(final String pushNotificationsToken) {
        putString(Keys.PUSH_NOTIFICATIONS_TOKEN_KEY, pushNotificationsToken, securePrefs);
    }

    /**
     * Only these four keys are cleared; the push-allowed choice, cache index, discarded devices
     * and registration id are kept.
     */
    public void removeAccount() {
        final String[] keys = new String[]{
                Keys.ACCOUNT_EMAIL,
                Keys.ACCOUNT_REMEMBERME_COOKIE,
                Keys.NETWORK_ID,
                Keys.PUSH_NOTIFICATIONS_TOKEN_KEY
        };
        clearKeys(keys, securePrefs);
    }

    /**
     * The caller supplies the fallback index, which is passed to the inherited getInt along with
     * the key.
     */
    public int getSelectedCacheSpaceIndex(final int defaultIndex) {
        return getInt(Keys.SELECTED_CACHE_SPACE_KEY, defaultIndex, securePrefs);
    }

    public void setSelectedCacheSpaceIndex(final int selectedCacheSpaceIndex) {
        putInt(Keys.SELECTED_CACHE_SPACE_KEY, selectedCacheSpaceIndex, securePrefs);
    }

    public String getRemembermeCookie() {
        return getString(Keys.ACCOUNT_REMEMBERME_COOKIE, securePrefs);
    }

    public void setRemembermeCookie(String cookie) {
        putString(Keys.ACCOUNT_REMEMBERME_COOKIE, cookie, securePrefs);
    }

    /**
     * True only when the stored cookie is not blank according to BaseTextUtils.isBlank, so
     * blanking the cookie turns remember-me off.
     */
    public boolean isRememberMe() {
        return !BaseTextUtils.isBlank(getRemembermeCookie());
    }

    public String getNetworkId() {
        return getString(Keys.NETWORK_ID, securePrefs);
    }

    public void setNetworkId(String id) {
        putString(Keys.NETWORK_ID, id, securePrefs);
    }

    /**
     * Returns nothing: it loads the stored list and hands each entry to the application through
     * addDiscardDevice.
     */
    public void getDiscardedDevices(AladdinApplication app) {
        final String discardedDevicesJSON = getString(Keys.DISCARDED_DEVICES, securePrefs);
        if (discardedDevicesJSON != null) {
            // String.split drops trailing empty strings, so the trailing comma written by
            // jsonifyDiscarded adds no extra entry: "aa,bb," yields "aa" and "bb".
            final String[] tab = discardedDevicesJSON.split(",");
            final List<String> macs = new ArrayList<String>();
            for (int i = 0; i < tab.length; i++) {
                app.addDiscardDevice(tab[i]);
            }
        }
    }

    /**
     * Rewrites the whole stored list from the application's current discarded-device map, so the
     * application must already hold the change.
     */
    public void setDiscardDevices(AladdinApplication app, String mac) {
        TileHelper tileHelper = new TileHelper(app);
        if (app.getDiscardedDevices() != null) {
            StringBuilder jsonArray = jsonifyDiscarded(app.getDiscardedDevices());
            if (jsonArray != null) {
                putString(Keys.DISCARDED_DEVICES, jsonArray.toString(), securePrefs);
            }
        }
    }

    /**
     * Joins the map's values, not its keys, in the map's iteration order, skipping nulls and
     * ending each with a comma: values "aa", null, "bb" give "aa,bb,".
     */
    public StringBuilder jsonifyDiscarded(Map<String, String> discardedDevices) {
        List<String> discardedMacs = new ArrayList<String>(discardedDevices.values());
        StringBuilder sb = new StringBuilder();
        for (String mac : discardedMacs) {
            if (mac != null) {
                sb.append(mac).append(",");
            }
        }
        return sb;
    }

    @Override
    public String getRegistrationId() {
        // Reads the store directly with null as the default, so an unset id comes back as null.
        String registrationId = securePrefs.getString(Keys.PROPERTY_REG_ID, null);
        return registrationId;
    }

    @Override
    public void setRegistrationId(String regId) {
        SharedPreferences.Editor editor = securePrefs.edit();
        editor.putString(Keys.PROPERTY_REG_ID, regId);
        // commit writes synchronously, so a later getRegistrationId on this store sees the new id.
        editor.commit();
    }
}
