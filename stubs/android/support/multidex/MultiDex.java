// Stand-in for the Android support library's MultiDex (not served by Maven Central): the JVM loads every class already, so install does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
