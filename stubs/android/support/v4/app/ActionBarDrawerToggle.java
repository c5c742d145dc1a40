// Stand-in for the Android support library's v4 ActionBarDrawerToggle (not served by Maven Central): only the members this app calls.
package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/** Tells the activity's action bar, through its home content description, whether the drawer is open. */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        describe(closeDescription);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        describe(openDescription);
    }

    private void describe(int descriptionRes) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(descriptionRes);
        }
    }
}
