// Stand-in for the Facebook SDK's FacebookSdk (not served here): initialising does nothing, as there is no Facebook sign-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
