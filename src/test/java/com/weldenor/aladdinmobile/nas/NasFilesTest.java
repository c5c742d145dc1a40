/*
 * Drives the app's storage-box screens under Robolectric and checks both what the screens show and
 * what ends up in the box's folder on disk under storage.root(). Each test starts from signIn,
 * which empties that storage, signs in through the splash screen and waits until the box
 * controller reports the box available. A screen's next activity is only queued as an intent, so
 * tests build it by hand from that intent and wait for its progress dialog to clear before reading
 * its adapter. The helpers find rows by label through the adapter's order, which keeps clicks,
 * views and entries in step.
 */
package com.weldenor.aladdinmobile.nas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.AppTestBase;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.MediaMenuActivity;
import com.weldenor.aladdinmobile.activity.SplashScreenActivity;
import com.weldenor.aladdinmobile.activity.VersionInfoActivity;
import com.weldenor.aladdinmobile.activity.nas.CreateFolderActivity;
import com.weldenor.aladdinmobile.activity.nas.DirChooserActivity;
import com.weldenor.aladdinmobile.activity.nas.DirListActivity;
import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.activity.nas.image.ImageActivity;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseMobileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import hosts.natives.ShadowRemoteNAS;

/** The storage box's files, as a signed-in user with an active box uses them. */
public class NasFilesTest extends AppTestBase {
    /**
     * Set in signIn; tests also call its activeCallback directly to report the box leaving and
     * coming back.
     */
    private RemoteNASPairController nas;

    @Before
    public void signIn() throws Exception {
        // Reset first so folders created, renamed or moved by an earlier test do not change this
        // test's listings.
        storage.reset();
        // The cookie must be stored before the splash screen starts, so that the splash screen
        // signs in without a login form.
        app().getAppDataManager().setRemembermeCookie("demo-remember-me");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        nas = app().getAladdinController().getRemoteNASController();
        // No test may touch the file list before the box is available, so setup blocks here.
        waitFor(() -> nas.isAvailable());
    }

    @Test
    public void mediaMenuShowsTheLibrariesAndFilesOpensTheDisks() {
        MediaMenuActivity menu = Robolectric.buildActivity(MediaMenuActivity.class).setup().get();
        List<String> texts = texts(menu.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.containsAll(List.of("Music", "Videos", "Photos", "Files")));
        // The click only queues the next intent; the list activity below is built from it by hand.
        click(menu.getWindow().getDecorView(), "Files");
        Intent next = shadowOf(menu).peekNextStartedActivity();
        DirListActivity files = Robolectric.buildActivity(DirListActivity.class, next).setup().get();
        // A null progress dialog is the sign that the listing has loaded; the adapter is read only
        // after that.
        waitFor(() -> files.getProgressDialog() == null);
        assertEquals(List.of("Disk 1", "USB Stick"), rows(files));
    }

    @Test
    public void browsesFoldersWithSizesAndThumbnailsAndGoesBack() {
        DirListActivity files = files().get();
        open(files, "Disk 1");
        // The expected order sorts files and folders together and ignores case, so readme.txt sits
        // between Photos and Videos.
        assertEquals(List.of("Music", "Photos", "readme.txt", "Videos"), rows(files));
        assertEquals("Disk 1", title(files));
        open(files, "Photos");
        // Thumbnails load after the rows do, so the test waits for the thumbnail view to become
        // visible before reading the row.
        waitFor(() -> shown(row(files, "sunset.jpg").findViewById(R.id.thumbnail)));
        // The date is taken from the entry itself, so only the size text and the separator are
        // fixed here.
        assertTrue(texts(row(files, "sunset.jpg"), new ArrayList<>()).contains("1 KB, " + entry(files, "sunset.jpg").getModificationDate()));
        files.onBackPressed();
        waitFor(() -> files.getProgressDialog() == null);
        assertEquals("Disk 1", title(files));
        assertTrue(rows(files).contains("readme.txt"));
    }

    @Test
    public void createsAFolderAndRefusesAnExistingName() {
        DirListActivity files = files().get();
        open(files, "Disk 1");
        files.findViewById(R.id.add_icon).performClick();
        // Item 0 of the add menu creates a folder; the upload helper uses item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(files).peekNextStartedActivityForResult().intent;
        CreateFolderActivity create = Robolectric.buildActivity(CreateFolderActivity.class, request).setup().get();
        ((EditText) create.findViewById(R.id.folder_name)).setText("Photos");
        create.findViewById(R.id.create_button).performClick();
        waitFor(() -> create.getProgressDialog() == null);
        // An existing name keeps the create screen open and shows the already-exists message
        // instead of finishing.
        assertEquals(create.getString(R.string.FileFolderAlreadyExists), message());
        ((EditText) create.findViewById(R.id.folder_name)).setText("Documents");
        create.findViewById(R.id.create_button).performClick();
        waitFor(create::isFinishing);
        // The finished screen's result is handed back by hand, which makes the list reload and
        // show the new folder.
        shadowOf(files).receiveResult(request, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        waitFor(() -> files.getProgressDialog() == null);
        assertTrue(rows(files).contains("Documents"));
        // Checks the box's folder on disk as well, not only the row.
        assertTrue(Files.isDirectory(box("disk1/Documents")));
    }

    @Test
    public void renamesAndDeletesAFileAndAFolder() {
        DirListActivity files = files().get();
        open(files, "Disk 1");
        rename(files, "readme.txt", "about.txt");
        rename(files, "Videos", "Films");
        assertTrue(Files.exists(box("disk1/about.txt")) && Files.isDirectory(box("disk1/Films")));
        delete(files, "about.txt");
        delete(files, "Films");
        assertEquals(List.of("Music", "Photos"), rows(files));
        // Deleting the folder also removes the file inside it.
        assertFalse(Files.exists(box("disk1/Films/clip.mp4")));
    }

    @Test
    public void aFolderTheUserMayNotChangeKeepsItsFiles() {
        DirListActivity files = files().get();
        open(files, "USB Stick");
        open(files, "System");
        rename(files, "config.txt", "other.txt");
        // The rename in a folder the user may not change gives only the general error, and the
        // file keeps its name on disk.
        assertEquals(files.getString(R.string.ErrorOccurred), message());
        assertTrue(Files.exists(box("usbdisk2/System/config.txt")));
    }

    @Test
    public void movesAFileToAnotherFolderOfTheSameDisk() {
        ActivityController<DirListActivity> controller = files();
        DirListActivity files = controller.get();
        open(files, "Disk 1");
        DirChooserActivity chooser = move(controller, "readme.txt");
        open(chooser, "Disk 1");
        open(chooser, "Photos");
        moveHere(controller, chooser);
        // After the move the list shows the destination folder, not the folder the file came from.
        assertEquals("Photos", title(files));
        assertTrue(rows(files).contains("readme.txt"));
        assertTrue(Files.exists(box("disk1/Photos/readme.txt")));
    }

    @Test
    public void movesSelectedFilesAndFoldersToTheOtherDiskKeepingTheSelectionOnReload() {
        ActivityController<DirListActivity> controller = files();
        DirListActivity files = controller.get();
        open(files, "Disk 1");
        // Context item 3 starts a selection with readme.txt; while selecting, the row click below
        // adds Videos instead of opening it.
        contextAction(files, "readme.txt", 3);
        shadowOf((ListView) files.findViewById(R.id.entry_list)).performItemClick(rows(files).indexOf("Videos"));
        // The upload-finished broadcast makes the list reload, and the check below needs both
        // entries to stay selected after it.
        app().sendDeviceStatusBroadcast(Broadcasts.FILE_UPLOAD_FINISH_BROADCAST_ACTION);
        idleFor(10);
        waitFor(() -> files.getProgressDialog() == null);
        assertEquals(2, files.getAdapter().getSelected().size());
        // Move is chosen on one entry, yet both selected entries end up on the other disk.
        DirChooserActivity chooser = move(controller, "readme.txt");
        open(chooser, "USB Stick");
        moveHere(controller, chooser);
        // The list now shows the USB Stick folder with the moved entries among its own.
        assertEquals(List.of("Backup", "readme.txt", "System", "Videos"), rows(files));
        assertTrue(Files.exists(box("usbdisk2/Videos/clip.mp4")) && !Files.exists(box("disk1/Videos")));
    }

    @Test
    public void uploadsAFileIntoTheShownFolderShowingItsProgress() throws Exception {
        DirListActivity files = files().get();
        open(files, "Disk 1");
        open(files, "Music");
        byte[] data = new byte[200_000];
        // A fixed seed gives the same bytes on every run; 200,000 bytes is enough for the
        // at-least-three progress broadcasts the test requires.
        new Random(1).nextBytes(data);
        List<Boolean> progressShown = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast records whether the new row's progress view is visible
                // at that moment.
                progressShown.add(shown(row(files, "memo.mp3").findViewById(R.id.progress)));
            }
        }, new IntentFilter(Broadcasts.FILE_UPLOAD_PROGRESS_BROADCAST_ACTION));
        upload(files, "memo.mp3", data);
        waitFor(() -> rows(files).contains("memo.mp3") && !entry(files, "memo.mp3").isUploading());
        // Every recorded broadcast must have found the progress view visible.
        assertTrue(progressShown.size() >= 3 && !progressShown.contains(false));
        assertArrayEquals(data, Files.readAllBytes(box("disk1/Music/memo.mp3")));
    }

    @Test
    public void anUploadIntoAFolderTheUserMayNotChangeFails() throws Exception {
        DirListActivity files = files().get();
        open(files, "USB Stick");
        open(files, "System");
        upload(files, "memo.txt", "memo".getBytes());
        waitFor(() -> app().getString(R.string.UploadFailedOf, "memo.txt").equals(message()));
        // No dot-prefixed partial file may be left behind in the folder.
        assertFalse(Files.exists(box("usbdisk2/System/.memo.txt")));
    }

    @Test
    public void whenTheBoxIsAwayTheFilesGoHomeAndAQueuedUploadGoesOnOnceItIsBack() throws Exception {
        DirListActivity files = files().get();
        open(files, "Disk 1");
        // State 0 reports the box as inactive, and the open file list must send the user to the
        // main menu.
        nas.activeCallback(0, ShadowRemoteNAS.DEVICE_ID);
        idleFor(10);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(files).peekNextStartedActivity().getComponent().getClassName());
        upload(files, "memo.txt", "memo".getBytes());
        // With the box away, the upload is only queued, and the message says so.
        waitFor(() -> app().getString(R.string.UploadAddedOf, "memo.txt").equals(message()));
        // the queue's first try (worker, main thread, worker) runs while the box is away
        for (int i = 0; i < 3; i++) {
            // get() blocks until this empty task has run on the upload executor; idleFor then runs
            // whatever the worker posted to the main thread.
            nas.getUploadController().getExecutorService().submit(() -> { }).get();
            idleFor(10);
        }
        // State 1 reports the box back, and the queued upload must then write the file.
        nas.activeCallback(1, ShadowRemoteNAS.DEVICE_ID);
        waitFor(() -> Files.exists(box("disk1/memo.txt")));
    }

    @Test
    public void aCacheOfFourGigabytesIsGivenToTheTunnel() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and registered stats for the cache folder give the cache-size choice a
        // disk to measure.
        ShadowStatFs.registerStats(nas.getCacheDir(), 4_000_000, 3_000_000, 3_000_000);
        nas.setSelectedCacheSpaceIndex(6);
        // Index 6 is expected to give 4096 MiB, that is 4,294,967,296 bytes, to the tunnel's cache
        // limit.
        assertEquals(4096L * 1024 * 1024, ShadowRemoteNAS.cacheLimit());
    }

    @Test
    public void showsImagesSwipesToTheNextAndSavesOneToThePhone() throws Exception {
        DirListActivity files = files().get();
        open(files, "Disk 1");
        open(files, "Photos");
        shadowOf((ListView) files.findViewById(R.id.entry_list)).performItemClick(rows(files).indexOf("beach.png"));
        Intent show = shadowOf(files).peekNextStartedActivity();
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, show).setup().get();
        waitFor(() -> shownImage(images) != null);
        // The two test images differ in width (160 and 240), which tells which page is showing.
        assertEquals(160, shownImage(images).getWidth());
        assertEquals("beach.png", title(images));
        ((ViewPager) images.findViewById(R.id.image_viewpager)).setCurrentItem(1, false);
        waitFor(() -> shownImage(images) != null && shownImage(images).getWidth() == 240);
        assertEquals("sunset.jpg", title(images));
        images.findViewById(R.id.settings_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> images.getString(R.string.SavedToPhotoLibrary).equals(message()));
        File saved = new File(BaseMobileUtils.getPicturesDownloadPath(), "sunset.jpg");
        // The saved copy must match the box's file byte for byte.
        assertArrayEquals(Files.readAllBytes(box("disk1/Photos/sunset.jpg")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void clearingTheMediaCacheEmptiesTheCacheFolder() throws Exception {
        File cached = new File(nas.getCacheDir(), "cache/song.part");
        Files.write(cached.toPath(), new byte[10]);
        VersionInfoActivity about = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        about.findViewById(R.id.clear_cache_btn).performClick();
        // Clearing removes the files inside the cache folder, but the folder itself stays, as the
        // next check shows.
        assertFalse(cached.exists());
        assertTrue(new File(nas.getCacheDir(), "cache").isDirectory());
        assertTrue(shown(about.findViewById(R.id.cache_cleared_tv)));
    }

    // ---- helpers ----

    private ActivityController<DirListActivity> files() {
        // Sets the controller back to the root, so every new list starts at the disks whatever an
        // earlier test opened.
        nas.pushCurrentLocation("/", null);
        ActivityController<DirListActivity> controller = Robolectric.buildActivity(DirListActivity.class).setup();
        waitFor(() -> controller.get().getProgressDialog() == null);
        return controller;
    }

    /** Chooses "Upload a file" and picks a file of the phone with that name and content. */
    private static void upload(DirListActivity files, String name, byte[] content) throws Exception {
        // The phone-side file is written into the app's cache, and its file Uri is returned as the
        // picker's result below.
        File phone = new File(app().getCacheDir(), name);
        Files.write(phone.toPath(), content);
        files.findViewById(R.id.add_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(files).peekNextStartedActivityForResult().intent;
        // Item 1 must start a content picker; otherwise the result below would be aimed at the
        // wrong request.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(phone)));
    }

    private static void open(SimpleEntryListActivity list, String label) {
        // The position comes from the adapter's labels, so it matches the row even when the row is
        // off screen.
        shadowOf((ListView) list.findViewById(R.id.entry_list)).performItemClick(rows(list).indexOf(label));
        waitFor(() -> list.getProgressDialog() == null);
    }

    private static void contextAction(DirListActivity files, String label, int item) {
        ListView list = files.findViewById(R.id.entry_list);
        // Populating lays out the row views; the child index is the adapter position minus the
        // first visible position, because getChildAt counts only visible rows.
        shadowOf(list).populateItems();
        list.getChildAt(rows(files).indexOf(label) - list.getFirstVisiblePosition()).performLongClick();
        // Callers use item 0 for rename, 1 for delete, 2 for move and 3 for select.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private static void rename(DirListActivity files, String label, String name) {
        contextAction(files, label, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        confirm(files, dialog);
    }

    private static void delete(DirListActivity files, String label) {
        contextAction(files, label, 1);
        confirm(files, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void confirm(DirListActivity files, AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the operation a moment to start first, so waitFor does not pass before its
        // progress dialog has appeared.
        idleFor(10);
        waitFor(() -> files.getProgressDialog() == null);
    }

    /** Chooses Move on an entry; the file list goes behind the folder chooser, which starts at the disks. */
    private static DirChooserActivity move(ActivityController<DirListActivity> controller, String label) {
        contextAction(controller.get(), label, 2);
        Intent intent = shadowOf(controller.get()).peekNextStartedActivity();
        // Pausing puts the list behind the chooser; moveHere resumes it once the chooser finishes.
        controller.pause();
        DirChooserActivity chooser = Robolectric.buildActivity(DirChooserActivity.class, intent).setup().get();
        waitFor(() -> chooser.getProgressDialog() == null);
        return chooser;
    }

    /** Moves into the chooser's folder; once the moving dialog is gone the file list is back in front. */
    private static void moveHere(ActivityController<DirListActivity> controller, DirChooserActivity chooser) {
        chooser.findViewById(R.id.main_button).performClick();
        waitFor(chooser::isFinishing);
        // The chooser still holds its moving dialog, but the dialog must already be dismissed when
        // the chooser finishes.
        assertFalse(chooser.getProgressDialog().isShowing());
        controller.resume();
        waitFor(() -> controller.get().getProgressDialog() == null);
    }

    private static Path box(String path) {
        // Paths are relative to the box's storage root, for example disk1/Photos/readme.txt.
        return storage.root().resolve(path);
    }

    private static List<String> rows(SimpleEntryListActivity list) {
        List<String> labels = new ArrayList<>();
        // Reads labels from the adapter, not from views, so rows that are off screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).getLabel());
        }
        return labels;
    }

    private static DirEntry entry(SimpleEntryListActivity list, String label) {
        return list.getAdapter().getItem(rows(list).indexOf(label));
    }

    private static View row(SimpleEntryListActivity list, String label) {
        // Asks the adapter for a fresh row view with no recycled view, so the row shows the
        // entry's current state.
        return list.getAdapter().getView(rows(list).indexOf(label), null, (ViewGroup) list.findViewById(R.id.entry_list));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog exists yet or when the latest one has no message.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static Bitmap shownImage(ImageActivity images) {
        ViewPager pager = images.findViewById(R.id.image_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView image = page.findViewById(R.id.image);
            // The page whose left edge equals the pager's scroll offset is the page on screen; a
            // page still showing a placeholder drawable gives no bitmap yet.
            if (page.getLeft() == pager.getScrollX() && image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private static List<String> texts(View v, List<String> out) {
        // A hidden view hides its whole subtree, so the walk skips it; shown text views with
        // non-empty text are collected depth-first in layout order.
        if (shown(v)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
