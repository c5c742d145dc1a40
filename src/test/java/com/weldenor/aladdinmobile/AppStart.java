/*
 * Follows the app's own chain of activity starts from the launcher intent, for at most twenty
 * hops, and then reports on the last activity reached. Each hop builds the started activity
 * through Robolectric. After the loop, the decor view is walked for its texts and drawn into a
 * bitmap that is written as a PNG file.
 */
package com.weldenor.aladdinmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the app as a user starts it (the manifest's launcher activity,
 * then each screen the app opens), prints the screen shown with its texts and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity shown = launch(intent);
        // The twenty-hop cap ends a chain of screens that keep starting one another. Each hop
        // first runs four seconds of posted main-looper work, so that starts which were delayed
        // have a chance to fire.
        for (int step = 0; step < 20; step++) {
            idleFor(4000);
            waitFor(() -> true);
            // A start can be recorded on the activity, or on the application when it was made
            // through the application context. The activity is checked first, and the loop ends
            // when neither holds one.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            shown = launch(next);
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's size, and a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, and that class must extend Activity, or
        // asSubclass throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth first: a view that is not visible hides its whole subtree, and empty texts are
     * skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
