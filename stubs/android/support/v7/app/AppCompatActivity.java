// Stand-in for the Android support library's AppCompatActivity (not served by Maven Central): only the members this app calls.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

/** A v4 FragmentActivity whose support action bar is the framework's action bar. */
public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
