/*
 * Shows a list of camera events as rows, each holding either a still snapshot or an inline video
 * played through a TextureView, plus a date, a trigger description and buttons to play or save.
 * setList gives every event its own MediaPlayer, and it must run before rows are bound, because
 * getView and the listeners read that player. getView rebinds a recycled row, swaps in a fresh
 * TextureView and attaches listeners that capture the event and its ViewHolder.
 * VideoStartOnClickListener attaches the player to the row's surface, prepares it asynchronously
 * from a session-bound URL, toggles play and pause, and runs a progress loop on a Handler every
 * 100 ms. The usedSurfaces map is shared by all rows and records which event owns each
 * SurfaceTexture, so a texture reused by another row can first be detached from its old player.
 */
package com.weldenor.aladdinmobile.events;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.http.HttpClient;
import com.weldenor.aladdinmobile.http.HttpFactory;
import com.weldenor.aladdinmobile.model.Event;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also receives the results of the image save tasks started by SaveFileOnClickListener.
 */
public class EventsAdapter extends BaseAdapter implements ImageDownloadResultListener{

    /**
     * Passed as the extra code from onPrepared when a prepared stream lacks a usable size or
     * duration; error() treats it the same as the platform's unsupported code.
     */
    private static final int MEDIA_ERROR_UNSUPPORTED = -2147483648;
    private static final int MEDIA_INFO_BUFFER_END = 703;
    /**
     * Passed as the what code when prepare hits an IllegalStateException; it matches no case in
     * error()'s switch, so only the generic log, the reset and the clearing of the prepared flag
     * run.
     */
    private static final int MEDIA_PLAYER_ILLEGAL_STATE = -38;
    /**
     * Subfolder names appended to the device's movies and pictures download paths for saved videos
     * and images.
     */
    private static final String MOVIES_FOLDER = "QBee Videos";
    private static final String PICTURES_FOLDER = "QBee Snapshots";

    private EventsActivity activity;
    private List<Event> eventsList;
    private LayoutInflater inflater;
    /**
     * Row height for the video or snapshot view when an event has no bitmap, taken from the
     * intrinsic height of the video preview drawable.
     */
    private int defaultHeight;
    private static final String TAG = "EventsAdapter";
    /**
     * Used only through format to render event dates.
     */
    private DateFormat df = new DateFormat();
    /**
     * Maps each SurfaceTexture to the event whose player renders to it. Entries are added when a
     * player gets a surface, and removed in onSurfaceTextureDestroyed or when another event takes
     * the texture over.
     */
    private Map<SurfaceTexture,Event> usedSurfaces = new HashMap<SurfaceTexture,Event>();


    /**
     * Loads the inflater and default height that getView needs; the events arrive later through
     * setList.
     */
    public EventsAdapter(EventsActivity activity){
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Drawable d = activity.getResources().getDrawable(R.drawable.preview_video);
        defaultHeight = d.getIntrinsicHeight();
    }
    /**
     * Stores the list as given; unlike setList, it creates no MediaPlayer for the events.
     */
    public EventsAdapter(EventsActivity activity, List<Event> eventsList){
        this.eventsList = eventsList;
        this.activity = activity;
    }
    
    /**
     * Replaces the list and gives every event a new MediaPlayer, so later code can call
     * getMediaPlayer() without a null check. Players from an earlier list are not released here;
     * stopEventsMediaPlayer does that.
     */
    public void setList(List<Event> eventsList){
        this.eventsList = eventsList;
        for (Event event : eventsList) {
            event.setMediaPlayer(new MediaPlayer());
        }
    }
    
    /**
     * Pauses and stops only prepared players, since stop is valid only once a player has been
     * prepared; release runs for every event. The finally block clears the prepared flag even when
     * a player call throws, though the exception still ends the loop. Released players cannot be
     * reused, so setList must supply new ones before anything plays again.
     */
    public void stopEventsMediaPlayer(){
        for (Event event : eventsList) {
            try{
                MediaPlayer mediaPlayer = event.getMediaPlayer();
                if (event.isPrepared()){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                    }
                    Log.d(TAG, "stop");
                    mediaPlayer.stop();
                }
                Log.d(TAG, "release");
                mediaPlayer.release();
            }finally{
                event.setPrepared(false);
            }
        }
    }
    
    @Override
    public int getCount() {
        return eventsList.size();
    }

    @Override
    public Event getItem(int position) {
        return eventsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }
    /**
     * Inflates a new row and stores a ViewHolder of its children as the tag, so recycled rows skip
     * the findViewById lookups.
     */
    private View prepareView() {
        View view = inflater.inflate(R.layout.event_list_item, null);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        // Stays null for positions outside the list.
        View view = null;
        if (position >= 0 && position < eventsList.size()) {
            view = convertView != null ? convertView : prepareView();
            final ViewHolder holder = (ViewHolder) view.getTag();
            
            
            // replace the TextureView with a freshly inflated one
            View inflatedLayout= inflater.inflate(R.layout.video_view, null, false);
            // The old TextureView is removed and the new one is added at index 0, so it draws
            // beneath the other children of videoViewLayout. Every bind therefore starts with a
            // TextureView that carries no listener from an earlier event.
            holder.videoViewLayout.removeView(view.findViewById(R.id.videoView));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.MATCH_PARENT);
            holder.videoViewLayout.addView(inflatedLayout,0,params);
            // Looked up again after the swap, so the holder points at the new TextureView rather
            // than the one just removed.
            holder.videoView = (TextureView) view.findViewById(R.id.videoView);
            // Records which position the row now shows; click listeners compare it with the
            // position they captured to see whether the row has since been rebound.
            holder.elementPostion = position;
            final Event item = eventsList.get(position);

            holder.date_tv.setText(df.format("dd MMMM yyyy HH:mm:ss", item.getDateEvent()));
            
            // An event counts as a video only when its duration is positive; otherwise it is shown
            // as a still snapshot.
            boolean isVideo = item.isVideo() && item.getDuration() > 0;
            if (isVideo) {
                VideoStartOnClickListener myClickListener = new VideoStartOnClickListener(item, holder);
                holder.playBtn.setOnClickListener(myClickListener);
                holder.videoView.setOnClickListener(myClickListener);
                // isChecked means the options panel is open, which hides the play button and shows
                // the save button instead.
                holder.playBtn.setVisibility(holder.isChecked ? View.GONE : View.VISIBLE);
                // isPlaying is asked only of a prepared player; an event that is still playing
                // goes straight back to the video view, so scrolling back to it does not show the
                // snapshot.
                if (item.isPrepared() && item.getMediaPlayer().isPlaying()) {
                    Log.d(TAG, "videoView " +position+ " item: "+item.getEventId()+" played");
                    setVideoView(holder, item, true);
                }else{
                    Log.d(TAG, "snapshotView " +position+ " item: "+item.getEventId()+" video");
                    setSnapshotView(holder, item, true);
                }
                holder.save_btn.setText(activity.getString(R.string.SaveIn)+System.getProperty("line.separator")+activity.getString(R.string.VideoRoll));
            }else{
                Log.d(TAG, "snapshotView " +position+ " item: "+item.getEventId()+" image");
                setSnapshotView(holder, item, false);
                holder.playBtn.setVisibility(View.GONE);
                holder.save_btn.setText(activity.getString(R.string.SaveIn)+System.getProperty("line.separator")+activity.getString(R.string.PictureRoll));
            }
            // Runs after the view setup above, so the options state decides the final visibility
            // of the play button.
            setButtonsVisibility(holder,item);
            // Captures this bind's holder and item; each tap flips the row between the save button
            // and the play button.
            holder.options_btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    holder.isChecked = !holder.isChecked;
                    setButtonsVisibility(holder, item);
                }
            });
            holder.save_btn.setOnClickListener(new SaveFileOnClickListener(item,holder));
        }
        return view;
    }

    
    /**
     * For a video event exactly one of save and play is visible: save while the options panel is
     * open, play otherwise. For other events play stays hidden.
     */
    private void setButtonsVisibility(final ViewHolder holder,final Event item) {
        holder.save_btn.setVisibility(holder.isChecked ? View.VISIBLE : View.GONE);
        // This visibility check uses the same isVideo and duration test as getView.
        holder.playBtn.setVisibility(item.isVideo() && item.getDuration() > 0 && !holder.isChecked ? View.VISIBLE : View.GONE);
    }
    /**
     * Saves an event's media. Videos are streamed to a file by DownloadFileAsyncTask; images go
     * through ImageAsyncTask with a callback built for the pictures folder.
     */
    class SaveFileOnClickListener implements View.OnClickListener{

        private Event item;
        private ViewHolder holder;
        private MediaPlayer mediaPlayer;
        public SaveFileOnClickListener(Event item,ViewHolder holder) {
            this.item = item;
            this.holder = holder;
            mediaPlayer = item.getMediaPlayer();
        }

        @Override
        public void onClick(View v) {
            if(item.isVideo()){
               // The video URL takes the event id and the app session id, the same format prepare
               // uses for streaming.
               String uri = String.format(HttpFactory.getEventVideoUrl(), item.getEventId(),activity.getApp().getSessionId());
                DownloadFileAsyncTask PB = new DownloadFileAsyncTask(uri, String.valueOf(item.getEventId()));
                PB.execute("");
              
            }else{
                String uri = String.format(HttpFactory.getEventImageUrl(), item.getEventId());
                HttpClient httpClient = activity.getApp().getHttpClient();
                // The path ends with a separator, so the callback can append a file name directly.
                String rootDir = BaseMobileUtils.getPicturesDownloadPath() + File.separator + PICTURES_FOLDER + File.separator;
                ImageCallback callback = httpClient.getCallBackFactory().getEventImageCallback(rootDir,item.getEventId(),activity);
                
                ImageAsyncTask task = new ImageAsyncTask(callback, activity.getApp().getDefaultHttpClient(), activity.getApp(), EventsAdapter.this);
                task.execute(String.format(HttpFactory.getEventImageUrl(), item.getEventId()));
            }
           
        }
    }
    /**
     * Shows a cancelable, indeterminate progress dialog on the UI thread, downloads on a
     * background thread, then dismisses the dialog. The argument given to execute is ignored; url
     * and id come from the constructor.
     */
    class DownloadFileAsyncTask extends AsyncTask<String, String, String> {
        private ProgressDialog PD;
        private String url;
        private String id;
        public DownloadFileAsyncTask(String url, String id) {
            this.url=url ;
            this.id=id ;
        }

        @Override
        protected void onPreExecute() {
            PD = ProgressDialog.show(activity, null, "Please Wait ...", true);
            PD.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The file is named after the event id plus .mp4, so saving the same event twice
            // overwrites the earlier file.
            downloadVideo(url, id+".mp4");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss the progress dialog
            PD.dismiss();
        }
    }
    /**
     * Runs on the background thread and copies the HTTP response body into fileName under the
     * movies folder in 1 KB chunks. Any exception, from connecting through writing, is caught and
     * logged, so the caller gets no result either way.
     */
    public void downloadVideo(String fileURL,String fileName){
        try {
            String rootDir = BaseMobileUtils.getMoviesDownloadPath() + File.separator + MOVIES_FOLDER + File.separator;
            File rootFile = new File(rootDir);
            // mkdir creates only the last folder level, so the movies download path must already
            // exist; an existing folder is left as it is.
            rootFile.mkdir();

            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            File yourFile = new File(rootFile, fileName);
            if (yourFile.exists() == false) {
                yourFile.createNewFile();
            }
            // Opening the stream truncates any existing file of that name.
            FileOutputStream f = new FileOutputStream(yourFile);

            InputStream in = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            // read returns -1 at end of stream; the loop also stops if it returns 0.
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            f.close();

        } catch (Exception e) {
            Log.d("Error....", e.toString());
        }

    }
    @Override
    public void onTaskCompletedSuccess(int id, String folder) {
        
    }
    @Override
    public void onTaskCompletedError(int id) {
        
    }
    
    /**
     * One instance per video row bind, shared by the play button and the TextureView. It captures
     * the event, its player, the holder and the row position at bind time, so later callbacks can
     * tell whether the row now shows another event.
     */
    class VideoStartOnClickListener implements View.OnClickListener{
        
        /**
         * Copied from the holder in the constructor; complete() changes the row only while the
         * holder still carries this value.
         */
        private int elemntPosition = -1;
        
        private MediaPlayer mediaPlayer;
        private Event item;
        private ViewHolder holder;
        /**
         * Bound to the thread that builds the listener, which is the UI thread inside getView, so
         * the progress updates touch views on that thread.
         */
        protected Handler handler = new Handler();
        private UpdateProgressTask updateProgressTask = new UpdateProgressTask();
        
        /**
         * Reposts itself every 100 ms while the player is playing, refreshing the seek bar and
         * both time labels. The loop ends once playback pauses or finishes, or when it is killed.
         */
        private class UpdateProgressTask extends KillableRunnable {

            @Override
            protected void doWork() {
                if (mediaPlayer != null && item.isPrepared()) {
                    int totalDuration = mediaPlayer.getDuration();
                    int currentDuration = mediaPlayer.getCurrentPosition();
                    // Current minus total gives the remaining time as zero or a negative count;
                    // for example, 4000 - 10000 = -6000 at 4 s into a 10 s clip.
                    int remainingDuration = currentDuration - totalDuration;
                    // Updating progress bar
                    int progress = (int) getProgressPercentage(currentDuration, totalDuration);
                    updateProgress(progress, currentDuration, remainingDuration);
                    if (mediaPlayer.isPlaying()) {
                        handler.postDelayed(this, 100);
                    }
                }
            }
        }
        
        /**
         * Function to get Progress percentage
         * @param currentDuration
         * @param totalDuration
         * */
        private int getProgressPercentage(long currentDuration, long totalDuration){
            // Whole percent of the clip played, using long division that truncates before
            // rounding: 4599 ms of 10000 gives 459900 / 10000 = 45. A zero or negative total gives
            // 0.
            return totalDuration > 0 ? Math.round(100 * currentDuration / totalDuration) : 0;
        }
        
        /**
         * Reads the player at bind time, so setList must have given the event one.
         */
        public VideoStartOnClickListener(Event item, ViewHolder holder) {
            this.item = item;
            this.holder = holder;
            this.elemntPosition = holder.elementPostion;
            this.mediaPlayer = item.getMediaPlayer();
        }

        /**
         * Registers a surface listener for a texture that appears later, and also handles a
         * surface that already exists. With a ready surface and an unprepared player, it takes the
         * texture from any other event recorded in usedSurfaces, binds it to this player and
         * prepares. With a prepared player, the click toggles play and pause.
         */
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick, after surface ready: " + holder.videoView.isAvailable() + " prepared " + item.isPrepared());
            holder.videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureAvailable");
                    Log.d(TAG, "texture " + surface + " item: " + item.getEventId());
                    // Records ownership, so a later click on a row that gets this texture can
                    // first detach this player.
                    usedSurfaces.put(surface, item);
                    mediaPlayer.setSurface(new Surface(surface));
                    // A new surface on an unprepared player starts preparation, which leads to
                    // playback in onPrepared; a player that is already prepared just toggles.
                    if (!item.isPrepared()) {
                        prepare();
                    } else {
                        play();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureSizeChanged");
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.d(TAG, "onSurfaceTextureDestroyed");
                    // isPlaying is asked only after the prepared check. Returning false tells the
                    // TextureView not to release the texture itself.
                    if (item.isPrepared() && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    stopUpdateProgress();
                    usedSurfaces.remove(surface);
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
            // Shows the video view first; its controls are shown unless the player is already
            // playing.
            setVideoView(holder, item, item.isPrepared() && mediaPlayer.isPlaying());
            if (holder.videoView.isAvailable()) {
                Log.d(TAG, "videoView available");
                if (!item.isPrepared()) {
                    Log.d(TAG, "media player not prepared");
                    SurfaceTexture surface = holder.videoView.getSurfaceTexture();
                    Log.d(TAG, "texture " + surface + " item: " + item.getEventId());
                    // A recycled TextureView can still hold a texture bound to another event's
                    // player. That player is paused and its surface cleared, so the texture does
                    // not feed two players.
                    if (usedSurfaces.containsKey(surface) && !usedSurfaces.get(surface).equals(item)) {
                        Log.d(TAG, "texture detatch");
                        Event otherItem = usedSurfaces.get(surface);
                        MediaPlayer otherMediaPlayer = otherItem.getMediaPlayer();
                        if (otherItem.isPrepared() && otherMediaPlayer.isPlaying()) {
                            otherMediaPlayer.pause();
                            Log.d(TAG, "texture detatch - paused");
                        }
                        otherMediaPlayer.setSurface(null);
                        usedSurfaces.remove(surface);
                        Log.d(TAG, "texture detatched");
                    }
                    usedSurfaces.put(surface, item);
                    mediaPlayer.setSurface(new Surface(surface));
                    prepare();
                } else {
                    Log.d(TAG, "media player prepared - play");
                    play();
                }
            }
        }

        /**
         * synchronized on this listener, so the click and the surface callback cannot interleave
         * their reset and prepare calls on the same player. Listeners are set first, then reset,
         * setDataSource and prepareAsync run in the order the player states require, and the
         * outcome arrives in onPrepared or onError. Once preparation has completed, the prepared
         * check makes further calls do nothing.
         */
        private synchronized void prepare() {
            if (!item.isPrepared()) {
                try {
                    Log.d(TAG, "prepare setListeners");
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.d(TAG, "prepared");
                            item.setPrepared(true);
                            // A prepared stream whose width, height or duration is zero is
                            // reported through error() with MEDIA_ERROR_UNSUPPORTED, and the row
                            // falls back to its snapshot.
                            if (vidoeStreamOk()) {
                                Log.d(TAG, "onPrepared: Media start");
                                play();
                                // Hides the snapshot icon once playback starts, so the TextureView
                                // shows through.
                                holder.icon.setVisibility(View.GONE);
                            } else {
                                error(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                                complete();
                            }
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // When the clip ends the row returns to its snapshot, but the prepared
                            // flag stays set, so the next click goes to play().
                            complete();
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false from onError makes MediaPlayer also call the
                            // completion listener, so complete() follows the error handling.
                            return error(mp, what, extra);
                        }
                    });
                    String uri = String.format(HttpFactory.getEventVideoUrl(), item.getEventId(),activity.getApp().getSessionId());
                    Log.d(TAG, "reset");
                    
                    // reset returns the player to the idle state that setDataSource requires,
                    // whatever state an earlier attempt left it in.
                    mediaPlayer.reset();
                    Log.d(TAG, "setDataSource");
                    mediaPlayer.setDataSource(uri);
                    Log.d(TAG, "prepareAsync");
                    mediaPlayer.prepareAsync();

                    Log.d(TAG, "prepare finish");
                } catch (IllegalStateException e) {
                    Log.e(TAG, "exception during prepare illegal state");
                    SurfaceTexture surface = holder.videoView.getSurfaceTexture();
                    Log.e(TAG, "texture exception during prepare illegal state - " + surface + " item: " + item.getEventId());
                    e.printStackTrace();
                    error(mediaPlayer, MEDIA_PLAYER_ILLEGAL_STATE, 0);
                    complete();
                } catch (Exception e) {
                    Log.e(TAG, "exception during prepare "+e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * True only when the stream reports a positive width, height and duration.
         */
        public boolean vidoeStreamOk() {
            return mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0 && mediaPlayer.getDuration() > 0;
        }

        /**
         * Logs the error code and, for MEDIA_ERROR_UNKNOWN, whether the extra code means
         * unsupported media or a timeout. Whatever the code, it resets the player to idle and
         * clears the prepared flag, so the next click prepares from scratch.
         */
        private boolean error(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "onError: what=" + what + " extra=" + extra);

            switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d(TAG, "MEDIA_ERROR_UNKNOWN");
                if (extra == MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    Log.w(TAG, "Media unsupported");
                } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    Log.w(TAG, "MediaPlayer time out");
                }
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            }
            mediaPlayer.reset();
            item.setPrepared(false);
            return false;
        }

        /**
         * Restores the snapshot only while the holder still shows this listener's position; a
         * recycled holder now bound to another position is left alone.
         */
        private void complete() {
            if (elemntPosition == holder.elementPostion)
                setSnapshotView(holder, item, true);
        }

        /**
         * A player that is not playing starts, with the play button hidden and progress updates
         * running. A playing one pauses, shows the play button and stops the updates.
         */
        private void play() {
            if (!mediaPlayer.isPlaying()) {
                Log.d(TAG, "Play");
                holder.playBtn.setVisibility(View.GONE);
                mediaPlayer.start();
                startUpdateProgress();
            } else {
                Log.d(TAG, "Pause");
                holder.playBtn.setVisibility(View.VISIBLE);
                mediaPlayer.pause();
                stopUpdateProgress();
            }
        }
        public void stopUpdateProgress(){
            updateProgressTask.kill();
        }
        public void startUpdateProgress() {
            updateProgressTask.resetAndRun(handler);
        }
        /**
         * Values are milliseconds formatted by msToTimer; remaining arrives as the negative count
         * computed in UpdateProgressTask.
         */
        public void updateProgress(final int progress,final int current,final int remaining) {
             holder.progressBar.setProgress(progress);
             holder.currentDurationLabel.setText(""+ BaseTextUtils.msToTimer((current)));
             holder.remainingDurationLabel.setText(""+BaseTextUtils.msToTimer((remaining)));
        }

    }
    public void stopVideo(){
    
    }

    /**
     * The snapshot icon stays visible over the video until the player is prepared. The TextureView
     * takes the bitmap's height, or defaultHeight when there is none, so the row keeps its size
     * when switching views. The seek bar and the labels show only while not playing.
     */
    private void setVideoView(ViewHolder holder, Event item, boolean isPlaying) {
        holder.event_type_tv.setText(getTriggerDescription(item) + " " + item.getCameraName());
        holder.icon.setVisibility(item.isPrepared() ? View.GONE : View.VISIBLE);
        Bitmap bitmap = item.getBitmap();
        if (bitmap != null) {
            holder.videoView.getLayoutParams().height = bitmap.getHeight();
        } else {
            holder.videoView.getLayoutParams().height = defaultHeight;
            Log.d(TAG, "No bitmap");
        }
        holder.videoView.setVisibility(View.VISIBLE);
        holder.playBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        holder.progressBar.setVisibility(isPlaying ? View.GONE : View.VISIBLE);	     
        holder.currentDurationLabel.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        holder.remainingDurationLabel.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        holder.tapToPauseLabel.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the TextureView and every playback control, then shows the event bitmap; the play
     * button stays only for videos.
     */
    private void setSnapshotView(ViewHolder holder, Event item, boolean isVideo) {
        holder.event_type_tv.setText(getTriggerDescription(item) + " " + item.getCameraName());
        holder.videoView.setVisibility(View.GONE);
        holder.playBtn.setVisibility(isVideo ? View.VISIBLE : View.GONE);	     
        holder.progressBar.setVisibility(View.GONE);	     
        holder.currentDurationLabel.setVisibility(View.GONE);
        holder.remainingDurationLabel.setVisibility(View.GONE);
        holder.tapToPauseLabel.setVisibility(View.GONE);
        Bitmap bitmap = item.getBitmap();
        // A null bitmap clears the image, but the icon keeps the default height.
        holder.icon.setImageBitmap(bitmap);
        if (bitmap != null) {
            holder.icon.getLayoutParams().height = bitmap.getHeight();
        } else {
            holder.icon.getLayoutParams().height = defaultHeight;
        }
        holder.icon.setVisibility(View.VISIBLE);
    }

    /**
     * Motion-triggered events always get the motion text; the rest get video or snapshot text from
     * isVideo alone, without the duration test.
     */
    private String getTriggerDescription(Event item) {
        String description = activity.getString(
                item.isVideo() ? R.string.VideoRecordedFromCamera : R.string.SnapshotCapturedFromCamera);
        if (item.getEventTrigger() == EventTrigger.MOTION) {
            description = activity.getString(R.string.MotionDetectedBy);
        }
        return description;
    }


    /**
     * videoView and elementPostion are set in getView rather than here, because the TextureView is
     * replaced on every bind.
     */
    protected class ViewHolder {
        protected int elementPostion = -1;
        protected ImageView icon;
        protected TextView event_type_tv;
        protected TextView date_tv;
        protected TextureView videoView;
        protected View videoControls;
        protected RelativeLayout videoViewLayout;
        protected Button playBtn;
        private ImageView options_btn;
        protected SeekBar progressBar;
        protected TextView currentDurationLabel;
        protected TextView remainingDurationLabel;
        protected TextView tapToPauseLabel;
        protected Button save_btn;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            event_type_tv = (TextView) view.findViewById(R.id.event_type);
            date_tv = (TextView) view.findViewById(R.id.date);
            videoViewLayout = (RelativeLayout) view.findViewById(R.id.videoViewLayout);
            playBtn = (Button) view.findViewById(R.id.play_btn);
            options_btn = (ImageView) view.findViewById(R.id.options_btn);
            progressBar = (SeekBar) view.findViewById(R.id.progressBar); 
            currentDurationLabel = (TextView) view.findViewById(R.id.current_duration_label); 
            remainingDurationLabel = (TextView) view.findViewById(R.id.remaining_duration_label); 
            tapToPauseLabel = (TextView) view.findViewById(R.id.tap_to_pause_label);
            save_btn = (Button) view.findViewById(R.id.save_btn);
        }

        /**
         * Set when the options panel is open and toggled by options_btn. It lives on the holder
         * rather than the event, so it stays with a recycled row.
         */
        private boolean isChecked;
    }
}
