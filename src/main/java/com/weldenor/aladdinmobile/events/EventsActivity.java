/*
 * Shows a list of recorded events, each with an image fetched into a local cache folder. onCreate
 * clears the app-wide event list and asks the HTTP client for events with this activity as target.
 * setEvents either shows an empty message or starts one image download per event and binds the
 * list. Each finished download calls onTaskCompletedSuccess, which decodes the cached file into
 * the matching event and redraws just that row. onDestroy deletes the cache folder and stops and
 * releases each event's media player.
 */
package com.weldenor.aladdinmobile.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.http.HttpClient;
import com.weldenor.aladdinmobile.http.HttpFactory;
import com.weldenor.aladdinmobile.model.Event;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class EventsActivity extends AladdinActivity implements ImageDownloadResultListener {
    private final static String TAG = "EventsActivity";
    private ListView listView;
    private EventsAdapter adapter;
    private ProgressBar progress;
    private HttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events);
        setToolbarWithoutSettingsIcon(getString(R.string.Events));

        progress = (ProgressBar) findViewById(R.id.progressBar);

        // The event list lives on the app object and outlives this activity, so entries from an
        // earlier visit are cleared here.
        if (app.getEvents() != null)
            app.getEvents().clear();

        listView = (ListView) findViewById(R.id.listview);

        adapter = new EventsAdapter(this);
        httpClient = app.getHttpClient();
        httpClient.getEventsRequest(null, this);
    }

    @Override
    protected void onPause() {
        if (BaseMobileUtils.isScreenOn(this)) {
        }
        super.onPause();
    }

    public void setEvents(List<Event> events) {
        CrashlyticsLog.d(TAG, "setEvents");

        // A null or empty result hides the spinner and shows the no-entries text; the list adapter
        // is never set in that case.
        if (events == null || events.size() == 0) {
            TextView no_entries_tv = (TextView)findViewById(R.id.no_entires_message);
            progress.setVisibility(View.GONE);
            no_entries_tv.setVisibility(View.VISIBLE);
        } else {
            for (Event event : events) {
                CrashlyticsLog.d(TAG, "setEvents id: " + event.getEventId());

                // Each download targets the events cache folder and is keyed by event id, and the
                // image URL template is formatted with that same id.
                ImageCallback callback = httpClient.getCallBackFactory().getEventImageCallback(getEventsCacheDir(), event.getEventId(), this);
                ImageAsyncTask task = new ImageAsyncTask(callback, app.getDefaultHttpClient(), app, this);
                task.execute(String.format(HttpFactory.getEventImageUrl(), event.getEventId()));
            }

            // The adapter is given the app's shared list rather than the events argument, and it
            // is that list whose positions onTaskCompletedSuccess later counts.
            adapter.setList(app.getEvents());

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private String getEventsCacheDir() {
        return app.getAladdinController().getRemoteNASController().getCacheDir() + File.separator + "events";
    }

    @Override
    public void onTaskCompletedSuccess(int id, String folder) {
        // i tracks the list position of the current event so that only the matching row is
        // redrawn. The folder argument is not used; the path is rebuilt from getEventsCacheDir as
        // Image-<id>.jpg, and the scan stops at the first event with this id.
        List<Event> events = app.getEvents();
        int i = 0;
        for (Event event : events) {
            try {
                if (event.getEventId() == id) {
                    CrashlyticsLog.d(TAG, "onTaskCompletedSuccess id: " + id);

                    File directory = new File(getEventsCacheDir());
                    File file = new File(directory, "Image-" + id + ".jpg");
                    FileInputStream streamIn = new FileInputStream(file);

                    Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
                    streamIn.close();
                    event.setBitmap(bitmap);

                    progress.setVisibility(View.GONE);

                    updateItemAtPosition(i);
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            ++i;
        }
    }

    /**
     * Converts the adapter position into a child index among the rows on screen, e.g. position 7
     * with first visible position 5 gives child 2; an off-screen position gets a null view from
     * getChildAt. Passing the existing row to getView lets the adapter update it in place without
     * notifying the whole list.
     */
    protected void updateItemAtPosition(int position) {
        int visiblePosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(position - visiblePosition);
        adapter.getView(position, view, listView);
    }

    @Override
    public void onTaskCompletedError(int id) {
    }

    private void removeEventsCacheFolder() {
        BaseMobileUtils.deleteDirectory(new File(getEventsCacheDir()));
    }

    /**
     * Deletes the downloaded images first, then stops playback only when an event list exists.
     */
    @Override
    public void onDestroy() {
        removeEventsCacheFolder();
        if (app.getEvents() != null)
            stopVideos();
        super.onDestroy();
    }

    /**
     * A player is paused and stopped only if its event reports it prepared, but release runs for
     * every event. Errors are caught per event, so one failing player does not keep the others
     * from being released.
     */
    private void stopVideos() {
        for (Event event : app.getEvents()) {
            try {
                if (event.isPrepared()) {
                    if (event.getMediaPlayer().isPlaying()) {
                        event.getMediaPlayer().pause();
                    }
                    CrashlyticsLog.d(TAG, "stop");

                    event.getMediaPlayer().stop();
                }
                CrashlyticsLog.d(TAG, "release");

                event.getMediaPlayer().release();
            } catch (Exception e) {
                CrashlyticsLog.d(TAG, "Exception onDestroy");
            }
        }
    }
}
