/*
 * Drives the events screen under Robolectric. Each test logs in, builds or opens EventsActivity,
 * waits for the app's event list to load, then checks list rows, in-row video playback, saving to
 * the device, the empty state and the error path. Login must settle before the activity is built.
 * openEvents must run before any row is read, because it waits for the data and then makes the
 * ListView create its rows.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.events.EventsActivity;
import com.weldenor.aladdinmobile.http.HttpFactory;
import com.weldenor.aladdinmobile.model.Event;
import com.weldenor.commoninterface.utils.BaseMobileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The events screen against the cloud stand-in: demo has events 1 (motion), 2 (a 2 s video) and 3. */
public class EventsTest extends AppTestBase {

    /** Logs in away from home: done once the user's gateway is known (demo's NET1) or the app asks to add one. */
    private static void signIn(String user, String password) {
        // waitFor returns once either condition holds. An account with no gateway (the newbie
        // test) never reaches NET1; the app starts another activity instead, so
        // peekNextStartedActivity becomes non-null and the wait ends.
        logIn(user, password);
        waitFor(() -> "NET1".equals(app().getNetworkId()) || shadowOf(app()).peekNextStartedActivity() != null);
    }

    private ListView openEvents(int count, EventsActivity events) {
        // Requires exactly count events, each with a decoded bitmap, so thumbnails exist before
        // any row is checked; a partial load keeps the wait going.
        waitFor(() -> app().getEvents() != null && app().getEvents().size() == count
                && app().getEvents().stream().allMatch(e -> e.getBitmap() != null));
        assertEquals(View.GONE, events.findViewById(R.id.progressBar).getVisibility());
        ListView list = events.findViewById(R.id.listview);
        // Robolectric does not lay out list rows by itself; without populateItems getChildAt would
        // find no children.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void leftMenuOpensTheEventsNewestFirstWithThumbnailsAndAnImageSaves() {
        CamerasTest.leftMenu(loginAtHome().get(), R.string.Events);
        ListView list = openEvents(3, opened(EventsActivity.class).get());
        // Rows run newest first, so child 2 is event 1, the motion event, and child 1 is event 2,
        // the video with a play button.
        View motion = list.getChildAt(2);
        assertTrue(text(motion, R.id.event_type).startsWith(app().getString(R.string.MotionDetectedBy)));
        assertNotNull(((ImageView) motion.findViewById(R.id.icon)).getDrawable());
        assertEquals(View.GONE, motion.findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.play_btn).getVisibility());

        // The options button is pressed first because the save button belongs to the options that
        // it opens.
        motion.findViewById(R.id.options_btn).performClick();
        motion.findViewById(R.id.save_btn).performClick();
        // The file name carries the event id, here 1.
        File saved = new File(BaseMobileUtils.getPicturesDownloadPath(), "QBee Snapshots/Image-1.jpg");
        waitFor(() -> saved.length() > 0);
    }

    @Test
    public void videoEventPlaysInItsRowAndSavesToMovies() {
        // Robolectric's media player decodes nothing: it is told the clip's length and picture size.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The player's shadow reports a 16 x 16 picture, the same size as the surface handed to
        // the listener below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 16);
            ReflectionHelpers.setField(shadow, "videoHeight", 16);
        });
        signIn("demo", "Demo1234");
        ListView list = openEvents(3, Robolectric.buildActivity(EventsActivity.class).setup().get());
        View row = list.getChildAt(1);
        Event video = app().getEvents().get(1);
        row.findViewById(R.id.play_btn).performClick();
        TextureView surface = row.findViewById(R.id.videoView);
        // No real surface is ever created here, so the test calls the TextureView listener itself;
        // the assertions after idleFor expect playback to have started from this callback.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 16, 16);
        idleFor(100);
        MediaPlayer player = video.getMediaPlayer();
        assertTrue(player.isPlaying());
        // The expected source is the event video URL filled with event id 2 and the current
        // session id.
        String url = String.format(HttpFactory.getEventVideoUrl(), 2, app().getSessionId());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());

        row.findViewById(R.id.options_btn).performClick();
        row.findViewById(R.id.save_btn).performClick();
        File saved = new File(BaseMobileUtils.getMoviesDownloadPath(), "QBee Videos/2.mp4");
        // Comparing with getVideoFileSize means the wait ends only when the whole clip is written,
        // not when the file first appears.
        waitFor(() -> saved.length() == video.getVideoFileSize());
    }

    @Test
    public void userWithoutEventsSeesTheNoEntriesMessage() {
        // This account has no events, so the list stays empty and the no-entries message is
        // expected.
        signIn("newbie", "Newbie123");
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        waitFor(() -> events.findViewById(R.id.no_entires_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, events.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void refusedRequestStopsTheSpinnerAndShowsAnError() {
        signIn("demo", "Demo1234");
        // Replaces the session token with one the server refuses, so the events request fails and
        // the screen must show ErrorOccurred and hide its spinner.
        app().getAuthorizedSession().setSession(null, "expired-session", null);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(events.getString(R.string.ErrorOccurred),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, events.findViewById(R.id.progressBar).getVisibility());
    }
}
