/*
 * Runs the signed-in media screens under Robolectric against the test storage box and cloud
 * servers. Before each test, the real MediaPlayerService is created and handed to bindService, and
 * the shadow platform player takes decode as its media source. The splash then signs in with a
 * remember-me cookie and waits for the box's DLNA views, and the service is stopped after each
 * test. Tests list folders, start each next activity from its peeked intent, and read playback
 * state back from the service. decode fetches each stream from the box and turns its HTTP answer
 * and leading bytes into the errors, picture size and sound state the app reacts to.
 */
package com.weldenor.aladdinmobile.media;

import static android.media.MediaPlayer.MEDIA_ERROR_IO;
import static android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN;
import static android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.AppTestBase;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.MediaMenuActivity;
import com.weldenor.aladdinmobile.activity.SplashScreenActivity;
import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.activity.nas.image.ImageActivity;
import com.weldenor.aladdinmobile.activity.nas.image.ImageListActivity;
import com.weldenor.aladdinmobile.activity.nas.music.MusicListActivity;
import com.weldenor.aladdinmobile.activity.nas.music.MusicPlayerActivity;
import com.weldenor.aladdinmobile.activity.nas.video.VideoListActivity;
import com.weldenor.aladdinmobile.activity.nas.video.VideoPlayerActivity;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.aladdinmobile.http.DLNA.MediaType;
import com.weldenor.aladdinmobile.http.DLNA.ViewType;
import com.weldenor.aladdinmobile.model.MenuItem;
import com.weldenor.aladdinmobile.receiver.MusicIntentReceiver;
import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Music, videos and photos of the storage box, browsed and played as a signed-in user does. */
public class MediaTest extends AppTestBase {
    /**
     * The app's remote NAS controller, taken after sign-in; tests read its DLNA readiness, its
     * current entries and whether it is stopped.
     */
    private RemoteNASPairController nas;
    /**
     * The service whose binder the app receives, so tests can ask it directly what is loaded and
     * whether it plays.
     */
    private MediaPlayerService service;
    /** The platform player the service made. */
    private static ShadowMediaPlayer platformPlayer;

    @Before
    public void signIn() throws Exception {
        // Storage is reset first, because several tests add, rewrite or delete files under the
        // box's root.
        storage.reset();
        // The service the app binds to; Robolectric hands its binder to bindService.
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Registers the service's binder for its component, so the app's bindService reaches this
        // very instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MediaPlayerService.class), service.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(MediaTest::decode);
        // Each newly created platform player's shadow is recorded so decode can set its video
        // size; the field is static because decode is a static method reference.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> platformPlayer = shadow);
        app().getAppDataManager().setRemembermeCookie("demo-remember-me");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        nas = app().getAladdinController().getRemoteNASController();
        // Setup waits only for the song and file views; other views are checked by the test that
        // needs them.
        waitFor(() -> nas.isDLNAReady(MediaType.MUSIC, ViewType.SONGS) && nas.isDLNAReady(MediaType.VIDEOS, ViewType.FILES));
    }

    @After
    public void stopPlayer() {
        // Stops the service so no playback or binding carries into the next test.
        app().stopMediaPlayerService();
    }

    /**
     * The platform player as far as the tests need it: it reads the stream from the box. An answer
     * that is not a media file (an error, a JSON reply) is a stream error, bytes that are neither MP3
     * nor MP4 an unsupported format. An MP4's H.264 track gives a picture; its sound is heard when it
     * is AAC, as an MP3's is.
     */
    static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        // Every stream lasts 20000 ms with no preparation delay, and each error is scheduled 1 ms
        // into playback, so it surfaces once playing starts.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
        try {
            // Reads the private dataSource field of Robolectric's DataSource to get the URL the
            // app set, then requests that URL from the box.
            HttpURLConnection c = (HttpURLConnection) new URL(ReflectionHelpers.getField(source, "dataSource")).openConnection();
            String type = String.valueOf(c.getContentType());
            // A non-2xx status, or a content type that is neither audio nor video, counts as a
            // stream I/O error. String.valueOf turns a missing type into the text null, which also
            // fails the prefix test.
            if (c.getResponseCode() / 100 != 2 || !(type.startsWith("audio/") || type.startsWith("video/"))) {
                info.scheduleErrorAtOffset(1, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                return info;
            }
            // ISO-8859-1 maps each byte to one char, so byte signatures can be searched as text.
            String bytes = new String(c.getInputStream().readAllBytes(), ISO_8859_1);
            // An MP4 has ftyp at offset 4 and an MP3 here starts with ID3. Anything else gets an
            // unsupported-format error but still sets the fields below.
            boolean mp4 = bytes.startsWith("ftyp", 4);
            if (!bytes.startsWith("ID3") && !mp4) {
                info.scheduleErrorAtOffset(1, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
            }
            // An avc1 track gives a 320x240 picture; otherwise both sizes stay 0.
            ReflectionHelpers.setField(platformPlayer, "videoWidth", bytes.contains("avc1") ? 320 : 0);
            ReflectionHelpers.setField(platformPlayer, "videoHeight", bytes.contains("avc1") ? 240 : 0);
            // Sound counts as heard for anything that is not an MP4, and for an MP4 only when it
            // holds an mp4a track.
            shadowOf((AudioManager) app().getSystemService(AudioManager.class)).setIsMusicActive(!mp4 || bytes.contains("mp4a"));
        } catch (Exception e) {
            // Any failure to connect or read also becomes an I/O error instead of failing the
            // test.
            info.scheduleErrorAtOffset(1, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }
        return info;
    }

    @Test
    public void dlnaViewsAreFoundAndABoxChangeRelistsTheShownFolderWithinAMinute() throws Exception {
        // These two views were not awaited in setup, so this checks they were found as well.
        assertTrue(nas.isDLNAReady(MediaType.MUSIC, ViewType.ARTISTS) && nas.isDLNAReady(MediaType.MUSIC, ViewType.PLAYLISTS));
        MediaMenuActivity menu = Robolectric.buildActivity(MediaMenuActivity.class).setup().get();
        leftMenu(menu, R.string.Music);
        MusicListActivity music = start(menu, MusicListActivity.class);
        open(music, "Songs");
        assertEquals(List.of("Evening", "Morning", "Waves"), rows(music));
        // another client deletes a song on the box
        new URL("http://127.0.0.1:" + storage.port() + "/disk1/Music/morning.mp3?action=unlink").openStream().close();
        // Idles a full minute so the relisting named by the test comes due, then polls until the
        // list drops from three rows to two.
        idleFor(60000);
        waitFor(() -> rows(music).size() == 2);
        assertEquals(List.of("Evening", "Waves"), rows(music));
    }

    @Test
    public void musicPagesThroughArtistsAlbumsAndSongsAndOpensASong() throws Exception {
        // Four copies of evening.mp3 plus the three songs make seven entries, more than one
        // five-entry page.
        for (int i = 1; i <= 4; i++) {
            Files.copy(box("disk1/Music/evening.mp3"), box("disk1/Music/evening" + i + ".mp3"));
        }
        MediaMenuActivity menu = Robolectric.buildActivity(MediaMenuActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), "Music");
        MusicListActivity music = start(menu, MusicListActivity.class);
        assertEquals(List.of("Artists", "Albums", "Songs"), rows(music));
        open(music, "Songs");
        // five entries a page: the second page follows
        waitFor(() -> rows(music).size() == 7);
        music.onBackPressed();
        open(music, "Albums");
        assertEquals(List.of("First Light", "Shore"), rows(music));
        music.onBackPressed();
        open(music, "Artists");
        assertEquals(List.of("Ocean Trio", "The Samples"), rows(music));
        open(music, "Ocean Trio");
        assertEquals(List.of("Waves"), rows(music));
        open(music, "Waves");
        Intent player = shadowOf(music).peekNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        // currentIndex indexes the controller's current entries, so it must point at the tapped
        // song.
        assertEquals("Waves", nas.getEntries().get(player.getIntExtra("currentIndex", -1)).getLabel());
    }

    @Test
    public void videosAndPhotosListTheBoxFilesOfTheirKindAndAPhotoOpensInTheViewer() {
        VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        open(videos, "Disk 1");
        assertEquals(List.of("Photos", "Videos"), rows(videos));
        open(videos, "Videos");
        assertEquals(List.of("clip.mp4"), rows(videos));
        // the one-argument setList leaves the view type null
        videos.getAdapter().setList(new ArrayList<>(nas.getEntries()));
        // getView must still build the first row with that null view type; an exception fails the
        // test.
        videos.getAdapter().getView(0, null, (ViewGroup) videos.findViewById(R.id.entry_list));

        ImageListActivity photos = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        open(photos, "Disk 1");
        open(photos, "Photos");
        assertEquals(List.of("beach.png", "sunset.jpg", "Trips"), rows(photos));
        open(photos, "sunset.jpg");
        // The viewer is built from the intent the list started, so it must show the tapped photo.
        ImageActivity viewer = start(photos, ImageActivity.class);
        assertEquals("sunset.jpg", viewer.getCurrent().getName());
    }

    @Test
    public void musicPlaysPausesSkipsShufflesRepeatsAndSeeks() {
        MusicPlayerActivity player = playSong("Evening");
        assertEquals("Evening", text(player, R.id.title));
        assertEquals("The Samples - First Light", text(player, R.id.artistAlbum));
        player.findViewById(R.id.btnPlay).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(service.isPlaying());
        player.findViewById(R.id.btnNext).performClick();
        waitFor(() -> service.isPlaying());
        assertEquals("Morning", text(player, R.id.title));
        player.findViewById(R.id.btnPrev).performClick();
        waitFor(() -> service.isPlaying());
        assertEquals("Evening", text(player, R.id.title));
        player.findViewById(R.id.btnRepeat).performClick();
        player.findViewById(R.id.btnShuffle).performClick();
        assertTrue(service.isRepeat() && service.isShuffle());
        assertEquals("Evening", service.current().getLabel());
        SeekBar seek = player.findViewById(R.id.seekbar);
        // A SeekBar's default maximum is 100, so progress 50 asks for half the song. The
        // stop-tracking callback is fired by hand because setting progress in code does not end a
        // touch.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idleFor(10);
        // The position must be within 50 ms of half the entry's duration.
        assertEquals(service.current().getDurationMs() / 2, service.mp.getCurrentPosition(), 50);
        assertEquals("0:01 -0:01", text(player, R.id.currentDuration) + " " + text(player, R.id.remainingDuration));
    }

    @Test
    public void notificationMediaKeysAndTheLeftMenuActOnThePlayingMusic() {
        playSong("Evening");
        MediaMenuActivity menu = Robolectric.buildActivity(MediaMenuActivity.class).setup().get();
        // the notification and its buttons
        NotificationManager notifications = (NotificationManager) app().getSystemService(NotificationManager.class);
        // contentView is the notification's RemoteViews, and apply inflates it, so its buttons can
        // be clicked like ordinary views.
        View notification = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(app(), null);
        assertEquals("The Samples - Evening", ((TextView) notification.findViewById(R.id.notification_title)).getText().toString());
        notification.findViewById(R.id.notification_play_pause).performClick();
        idleFor(100);
        assertFalse(service.isPlaying());
        notification.findViewById(R.id.notification_next).performClick();
        idleFor(100);
        waitFor(() -> service.isPlaying());
        assertEquals("Morning", service.current().getLabel());
        // its cover opens the player on what plays
        notification.findViewById(R.id.notification_cover).performClick();
        idleFor(100);
        Intent bar;
        // Drains the application's started-activity queue, skipping earlier intents, until it
        // reaches the one the cover sent with the fromMusicBar extra.
        while (!(bar = shadowOf(app()).getNextStartedActivity()).hasExtra("fromMusicBar")) {
        }
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, bar).setup().get();
        assertEquals("Morning", text(player, R.id.title));
        assertTrue(service.isPlaying());
        // a headset's media keys, then unplugging it
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        idleFor(10);
        waitFor(() -> service.isPlaying());
        assertEquals("Waves", service.current().getLabel());
        // ACTION_AUDIO_BECOMING_NOISY, the broadcast for audio output leaving the headset, must
        // pause the music.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleFor(100);
        assertFalse(service.isPlaying());
        // A plug event with state 0 leaves the music paused; state 1 then resumes it.
        new MusicIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(service.isPlaying());
        new MusicIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(service.isPlaying());
        // the left menu's Play/Pause
        leftMenu(menu, R.string.PlayPause);
        assertFalse(service.isPlaying());
        leftMenu(menu, R.string.PlayPause);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theHomeMediaTileTogglesThePlayingMusic() {
        ActivityController<MainMenuActivity> home = loginAtHome();
        // Home goes to the background while the song is started from the music list.
        home.pause().stop();
        playSong("Evening");
        // back home: the tiles are drawn again, with the media tile since a song is loaded
        home.restart().start().resume();
        waitFor(() -> texts(home.get()).contains("Evening"));
        // Each tap on the media tile flips between pause and play.
        tap(home.get(), "Evening");
        assertFalse(service.isPlaying());
        tap(home.get(), "Evening");
        assertTrue(service.isPlaying());
    }

    @Test
    public void aVideoPlaysGoesFullScreenOnTapPausesAndOneWithSoundItCannotPlayOffersAnotherApp() throws Exception {
        String clip = new String(Files.readAllBytes(box("disk1/Videos/clip.mp4")), ISO_8859_1);
        // The copy's mp4a tag becomes ac-3, so decode reports a picture but no heard sound for it.
        Files.write(box("disk1/Videos/dolby.mp4"), clip.replace("mp4a", "ac-3").getBytes(ISO_8859_1));
        VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        open(videos, "Disk 1");
        open(videos, "Videos");
        open(videos, "clip.mp4");
        VideoPlayerActivity player = start(videos, VideoPlayerActivity.class);
        SurfaceView surface = player.findViewById(R.id.video);
        // Robolectric's fake holder does not create the surface itself, so each callback the
        // player registered is told surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> service.isPlaying());
        assertEquals("clip.mp4", service.current().getName());
        View controls = player.findViewById(R.id.controlsView);
        // Each tap on the video toggles full screen, hiding or showing the controls.
        player.findViewById(R.id.videoView).performClick();
        assertTrue(player.isFullScreen() && controls.getVisibility() == View.GONE);
        player.findViewById(R.id.videoView).performClick();
        assertTrue(!player.isFullScreen() && controls.getVisibility() == View.VISIBLE);
        player.findViewById(R.id.btnPlay).performClick();
        assertFalse(service.isPlaying());
        // Next moves to the copy with unplayable sound: playback stays off and the dialog with the
        // audio message appears.
        player.findViewById(R.id.btnNext).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("dolby.mp4", service.current().getName());
        assertFalse(service.isPlaying());
        assertEquals(player.getString(R.string.AudioNotSupported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void playbackFaultsShowTheirMessageAndNextPlaysOn() throws Exception {
        // A .mp3 without an ID3 tag makes decode report an unsupported format.
        Files.writeString(box("disk1/Music/broken.mp3"), "not a sound");
        MusicPlayerActivity player = playSong("broken.mp3");
        waitFor(() -> player.isErrorOccured());
        assertEquals(player.getString(R.string.MediaNotSupported), text(player, R.id.errorMessage));
        // With evening.mp3 gone, Next reaches Evening, whose request fails and gives the I/O
        // error. The Next after that reaches Morning, which plays and clears the error.
        Files.delete(box("disk1/Music/evening.mp3"));
        player.findViewById(R.id.btnNext).performClick();
        waitFor(() -> player.isErrorOccured());
        assertEquals(player.getString(R.string.MediaPlaybackError), text(player, R.id.errorMessage));
        player.findViewById(R.id.btnNext).performClick();
        waitFor(() -> service.isPlaying());
        assertEquals("Morning", text(player, R.id.title));
        assertFalse(player.isErrorOccured());
    }

    @Test
    public void inTheBackgroundTheServiceKeepsPlayingMusicAndStopsWhenPaused() {
        playSong("Evening");
        ActivityController<MediaMenuActivity> menu = Robolectric.buildActivity(MediaMenuActivity.class).setup();
        // Hiding the UI while music plays must keep the service.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(service.isPlaying());
        // The menu is brought back to the foreground before its left menu pauses the music.
        menu.pause().resume();
        leftMenu(menu.get(), R.string.PlayPause);
        // The same trim after pausing releases the service and stops the box connection.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(MediaPlayerServiceConnector.getMediaPlayerService());
        assertTrue(nas.isNasStopped());
    }

    @Test
    public void loggingOutStopsTheService() {
        playSong("Evening");
        MediaMenuActivity menu = Robolectric.buildActivity(MediaMenuActivity.class).setup().get();
        leftMenu(menu, R.string.Logout);
        // Confirms the logout dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertNull(MediaPlayerServiceConnector.getMediaPlayerService());
        // the cloud forgot the remember-me cookie that the other tests sign in with
        waitFor(() -> app().getSessionId().isEmpty());
        // Later tests sign in against a freshly started cloud server.
        cloud.stop();
        cloud = null;
        startCloud();
    }

    // ---- helpers ----

    /** Opens Music, Songs and plays the song. */
    private MusicPlayerActivity playSong(String title) {
        MusicListActivity music = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        open(music, "Songs");
        open(music, title);
        MusicPlayerActivity player = start(music, MusicPlayerActivity.class);
        waitFor(() -> service.isPlaying() || player.isErrorOccured());
        return player;
    }

    /**
     * Sends the key as an ACTION_MEDIA_BUTTON broadcast carrying only a key-down event.
     */
    private void mediaKey(int code) {
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    /**
     * Fails unless the next started activity, peeked and so left queued, is of the given type. It
     * then builds that activity from the same intent, so its extras arrive.
     */
    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * The adapter null check is evaluated on every pass, so a list not yet loaded gives no rows.
     */
    private static List<String> rows(SimpleEntryListActivity list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).getLabel());
        }
        return labels;
    }

    /**
     * Waits until loading has finished and the label is listed, then clicks that row by position
     * with no view. It then waits for any load the click starts.
     */
    private static void open(SimpleEntryListActivity list, String label) {
        waitFor(() -> list.getProgressDialog() == null && rows(list).contains(label));
        int i = rows(list).indexOf(label);
        ((ListView) list.findViewById(R.id.entry_list)).performItemClick(null, i, i);
        waitFor(() -> list.getProgressDialog() == null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Matches drawer rows by string resource id, not by the shown text, and fails with the text
     * when no row matches.
     */
    private static void leftMenu(Activity activity, int name) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((MenuItem) drawer.getItemAtPosition(i)).getNameId() == name) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no left menu item " + activity.getString(name));
    }

    /**
     * Resolves a path under the storage root, for tests that add, change or delete box files
     * before the app lists them.
     */
    private static Path box(String path) {
        return storage.root().resolve(path);
    }
}
