/*
 * Holds the preference key names read and written by AppDataManager, plus the public APP_PREFS
 * constant.
 */
package com.weldenor.aladdinmobile.appdata;

public class Keys {

    public static final String APP_PREFS = "com.swisscom.internetbox.accountPrefs";

    /**
     * Protected constants are visible within this package and to subclasses, which is how
     * AppDataManager in the same package reaches them.
     */
    protected static final String ACCOUNT_EMAIL = "ACCOUNT_EMAIL";

    protected static final String ACCOUNT_REMEMBERME_COOKIE = "REMEMBERME_COOKIE";

    protected static final String SELECTED_CACHE_SPACE_KEY = "selectedCacheSpaceIndex";

    protected static final String PUSH_NOTIFICATIONS_ALLOWED_KEY = "PUSH_NOTIFICATIONS_ALLOWED_KEY";

    protected static final String PUSH_NOTIFICATIONS_TOKEN_KEY = "PUSH_NOTIFICATIONS_TOKEN_KEY";

    protected static final String NETWORK_ID = "NETWORK_ID";

    protected static final String DISCARDED_DEVICES = "DISCARDED_DEVICES";

    protected static final String PROPERTY_REG_ID = "registration_id";
    protected static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
}
