/*
 * Subclasses store the registration id and use these protected helpers, passing the
 * SharedPreferences they work on. Each write goes through its own editor and commit, so the value
 * is saved before the call returns.
 */
package com.weldenor.commoninterface.utils;

import android.content.SharedPreferences;

/**
 * Read/write helpers over a preferences store; each takes the store as its last argument.
 */
public abstract class BaseAppDataManager {

    public abstract String getRegistrationId();

    public abstract void setRegistrationId(String regId);

    /**
     * @return the stored value, or null when the key is absent
     */
    protected String getString(String key, SharedPreferences prefs) {
        return prefs.getString(key, null);
    }

    protected void putString(String key, String value, SharedPreferences prefs) {
        prefs.edit().putString(key, value).commit();
    }

    protected boolean hasKey(String key, SharedPreferences prefs) {
        return prefs.contains(key);
    }

    protected boolean getBoolean(String key, SharedPreferences prefs) {
        // An absent key reads as false.
        return prefs.getBoolean(key, false);
    }

    protected void putBoolean(String key, boolean value, SharedPreferences prefs) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * The caller chooses what an absent key returns.
     */
    protected int getInt(String key, int defaultValue, SharedPreferences prefs) {
        return prefs.getInt(key, defaultValue);
    }

    protected void putInt(String key, int value, SharedPreferences prefs) {
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * All keys are removed in one editor and saved with a single commit, so they vanish together;
     * keys that were never set are simply not there to remove.
     */
    protected void clearKeys(String[] keys, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }
}
