package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.weldenor.aladdinmobile.activity.AboutQBeeActivity;
import com.weldenor.aladdinmobile.activity.DashboardSettings;
import com.weldenor.aladdinmobile.activity.SettingsActivity;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.SceneDashboardActivity;
import com.weldenor.aladdinmobile.activity.SwitchesDashboard;
import com.weldenor.aladdinmobile.enums.DashboardMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The dashboards, their tiles and the left menu. */
public class DashboardTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Opens a colour setting's palette and taps the cell at the given fraction of its width and height. */
    private static void pick(Activity a, int picker, float fx, float fy) {
        View row = a.findViewById(picker);
        row.findViewById(R.id.picker_label).performClick();
        idleFor(100);
        View palette = row.findViewById(R.id.container);
        float x = palette.getWidth() * fx, y = palette.getHeight() * fy;
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void lookAndFeelIsKeptOnTheDashboardsAndResetRestoresIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.look_and_feel_btn).performClick();
        Intent next = shadowOf(settings).peekNextStartedActivity();
        DashboardSettings look = Robolectric.buildActivity(DashboardSettings.class, next).setup().get();
        int standardTile = colour(look.findViewById(R.id.tile)), standardBackground = colour(look.findViewById(R.id.background));
        pick(look, R.id.tile_color, 0.05f, 0.3f);
        pick(look, R.id.background_color, 0.95f, 0.9f);
        int tile = colour(look.findViewById(R.id.tile)), background = colour(look.findViewById(R.id.background));
        assertNotEquals(standardTile, tile);
        assertNotEquals(standardBackground, background);
        shadowOf(look).clickMenuItem(R.id.item_accept);

        SwitchesDashboard switches = Robolectric.buildActivity(SwitchesDashboard.class).setup().get();
        assertEquals(background, colour(switches.findViewById(R.id.scroll)));
        look = Robolectric.buildActivity(DashboardSettings.class).setup().get();
        assertEquals(tile, colour(look.findViewById(R.id.tile)));
        look.findViewById(R.id.reset_btn).performClick();
        look = Robolectric.buildActivity(DashboardSettings.class).setup().get();
        assertEquals(standardTile, colour(look.findViewById(R.id.tile)));
        assertEquals(standardBackground, colour(look.findViewById(R.id.background)));
    }

    @Test
    public void leftMenuOpensFromTheToolbarAndEachEntryOpensItsScreen() {
        DeviceDashboardActivity home = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals(View.GONE, drawer.getVisibility());
        home.findViewById(R.id.settings_icon).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        ShadowActivity shadow = shadowOf(home);
        Object[][] entries = {{R.string.Cameras, DeviceDashboardActivity.class, DashboardMode.CAMERA},
                {R.string.Switches, SwitchesDashboard.class, DashboardMode.DEFAULT},
                {R.string.Scenes, SceneDashboardActivity.class, DashboardMode.DEFAULT},
                {R.string.Help, AboutQBeeActivity.class, DashboardMode.DEFAULT}};
        for (Object[] entry : entries) {
            int position = 0;
            while (((com.weldenor.aladdinmobile.model.MenuItem) drawer.getItemAtPosition(position)).getNameId() != (int) entry[0]) {
                position++;
            }
            drawer.performItemClick(null, position, position);
            Intent next = shadow.peekNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            assertEquals(((DashboardMode) entry[2]).getValue(), next.getIntExtra("CAMERA", -1));
            shadow.getNextStartedActivity();
        }
        AboutQBeeActivity help = Robolectric.buildActivity(AboutQBeeActivity.class).setup().get();
        assertEquals(help.getString(R.string.AboutQBee), text(help, R.id.toolbar_title));
    }
}
