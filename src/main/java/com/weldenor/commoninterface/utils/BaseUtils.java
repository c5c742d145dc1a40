/*
 * Static helpers shared by screens and network code: file copy and recursive delete, HTTP clients
 * that send a fixed user agent and skip proxies, readable size strings, intent and memory queries,
 * and view, menu and drawable styling with the app's color resources. Every drawable overload ends
 * in colorDrawable, and prepareMenu inflates a menu and then tints it through that chain.
 * addThumbnailDownload reads and updates a DirEntry's thumbnail state and starts a
 * DownloadFileAsyncTask when one is due. No mutable state is kept; only constants are shared.
 */
package com.weldenor.commoninterface.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.andraskindler.quickscroll.Scrollable;
import com.weldenor.commonandroidinterface.R;
import com.weldenor.commoninterface.download.DownloadFileAsyncTask;
import com.weldenor.commoninterface.download.DownloadFileReceiver;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.ThumbnailDownloadState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class BaseUtils {

    private static final String TAG = "BaseUtils ";
    
    public static final int BLOCK_SIZE = 65536;
    
    private static final String USER_AGENT = "RemoteNAS";
    
    /**
     * Unit labels indexed by how many times a size has been divided by 1024, from UnitB at index 0
     * to UnitTB at index 4.
     */
    private static final int[] SIZE_UNITS = {
        R.string.UnitB,
        R.string.UnitKB,
        R.string.UnitMB,
        R.string.UnitGB, 
        R.string.UnitTB,
      };
    
    /**
     * Opens src and hands the stream to the overload below, which closes it when the copy ends.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        copy(in, dst);
    }

    /**
     * Creates or truncates dst and copies in 65536-byte chunks until read reports no more data,
     * then closes both streams, so the caller gives up ownership of in.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        
        byte[] buf = new byte[65536];

        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }
    
    /**
     * Rotates the parent's children so currentView comes first in drawing order, behind its
     * siblings, while the others keep their relative order. bringChildToFront moves a child to the
     * end, so moving child 0 index times does the rotation: [A, B, C] with C at index 2 becomes
     * [B, C, A], then [C, A, B]. The view must have a ViewGroup parent.
     */
    public static void moveToBack(View currentView) {
        ViewGroup vg = (ViewGroup) currentView.getParent();
        int index = vg.indexOfChild(currentView);
        for(int i=0; i<index; i++) {
            vg.bringChildToFront(vg.getChildAt(0));
        }
    }
    
    /**
     * Builds a new client per call; timeout is in milliseconds and covers both connecting and
     * waiting for data. The default proxy is set to the NO_HOST marker so requests go direct.
     * Expect: 100-continue is used only for uploads, so the server can refuse before the body is
     * sent.
     */
    public static DefaultHttpClient getHttpClient(int timeout, boolean upload) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        params.setParameter(HttpProtocolParams.USER_AGENT, USER_AGENT);
        HttpHost proxy = new HttpHost(ConnRouteParams.NO_HOST);
        params.setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);

        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        HttpProtocolParams.setUseExpectContinue(params, upload);

        // Each failure is logged; a retry happens only while executionCount is below 5 and the
        // error is a socket timeout, a missing response or a protocol error, so any other
        // IOException fails at once.
        httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {

            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                Log.w(TAG, "RetryHandlerException: " + exception.getMessage() + ", " + executionCount + ", " + context);
                return executionCount < 5 && ((exception instanceof SocketTimeoutException || 
                                                  exception instanceof NoHttpResponseException || 
                                                  exception instanceof ClientProtocolException));
            }
        });
        return httpClient;
    }
    
    /**
     * Opens with Proxy.NO_PROXY, so, like getHttpClient, it ignores any system proxy; the
     * connection comes back unconnected, so callers can still set method, headers and timeouts.
     */
    public static HttpURLConnection getHttpConection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty(HttpProtocolParams.USER_AGENT, USER_AGENT);
        return connection;
    }

    
    public static String getSizeWithUnitFromBytes(Context context, double size) {
        return getSizeWithUnit(context, size, 0);
    }
    
    public static String getSizeWithUnitFromKiloBytes(Context context, double size) {
        return getSizeWithUnit(context, size, 1);
    }

    /**
     * Divides by 1024 until the value is below 1024, one unit step per division. Example from
     * bytes: 3221225472 divides three times to 3.0 at index 3, giving "3.0 " plus UnitGB; 1536
     * divides once to 1.5 at index 1, giving "2 " plus UnitKB, since kilobytes print without
     * decimals and rounding is half up.
     */
    private static String getSizeWithUnit(Context context, double size, int unitIndex) {
        while (size >= 1024) {
            size /= 1024;
            ++unitIndex;
        }
        String formatedSize = "";
        // Sizes of 1024 TB or more, or a starting index outside the table, give the empty string.
        if (unitIndex >= 0 && unitIndex < SIZE_UNITS.length) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            formatedSize = String.format((unitIndex > 1 ? "%.1f " : "%.0f ") + context.getString(SIZE_UNITS[unitIndex]), size);
        }
        return formatedSize;
    }
    
    /**
     * Deletes a file, or a directory depth-first: children go before their parent because
     * File.delete removes only empty directories.
     */
    public static void recursiveDeleteFile(File file) {
        if(file.isDirectory()) {
            // list returns null for a directory that cannot be read; that case is treated like an
            // empty directory.
            if(file.list()==null || file.list().length==0) {
                file.delete();
                Log.v(TAG, "Directory is deleted : " + file.getAbsolutePath());
            } else {
                String files[] = file.list();
                for (String temp : files) {
                    recursiveDeleteFile(new File(file, temp));
                }
                // Removed only if every child went; a child that failed to delete keeps this
                // directory in place too.
                if(file.list().length == 0){
                    file.delete();
                    Log.v(TAG,"Directory is deleted : " + file.getAbsolutePath());
                }
          }
        } else {
            file.delete();
            Log.v(TAG,"File is deleted : " + file.getAbsolutePath());
        }
    }  
    
    /**
     * Counts the activities that could handle this extension by building a sample intent and
     * asking PackageManager which activities match it; MimeTypeMap expects the extension without
     * its leading dot.
     */
    public static int getNumberOfOptionsToOpenTheFile(Context context, String extension, boolean send) {
        PackageManager packageManager = context.getPackageManager();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent testIntent;
        // Unknown extensions fall back to any type with ACTION_SEND whatever send is, so they
        // count share targets rather than viewers.
        if(mimeType==null) {
            mimeType = "*/*";
            testIntent = new Intent(Intent.ACTION_SEND);
        } else {
            if(send) {
                testIntent = new Intent(Intent.ACTION_SEND);
            } else {
                testIntent = new Intent(Intent.ACTION_VIEW);                
            }
        }
        testIntent.setType(mimeType);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, as
        // startActivity requires.
        return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size(); 
    }
    
    public static boolean canDisplayFile(Context context, String extension, boolean send) {
        return getNumberOfOptionsToOpenTheFile(context, extension, send)>0;
    }
    
    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableRAM(Context context) {
        MemoryInfo mi = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Half of availMem, the system's current free memory in bytes, not the full figure.
        return mi.availMem/2;
    }
    
    /**
     * Fills the view with id alphabet_track in the activity's current layout with one TextView per
     * letter. The weight sum equals the letter count and each view has weight 1, so the letters
     * share the track's length equally. Each call appends another full set of views.
     */
    public static LinearLayout createAlphabetTrack(Activity activity) {
        LinearLayout alphabetTrack = (LinearLayout) activity.findViewById(R.id.alphabet_track);
        LayoutParams textparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        String[] characters = BaseTextUtils.getAlphabet();
        alphabetTrack.setWeightSum(characters.length);
        for (String character: characters) {
            addAlphabetTrackItem(activity, character, alphabetTrack, textparams);
        }
        return alphabetTrack;
    }
    
    private static void addAlphabetTrackItem(Activity activity, String character, LinearLayout alphabetTrack, LayoutParams textparams) {
        TextView textview = new TextView(activity);
        textview.setLayoutParams(textparams);
        textview.setTextColor(activity.getResources().getColor(R.color.main_blue_color));
        textview.setGravity(Gravity.CENTER);
        textview.setText(character);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textview.setTypeface(BaseTextUtils.getDefaultCustomBoldFont(activity));
        alphabetTrack.addView(textview);
    }
    
    @SuppressLint("NewApi")
    public static void removeGlobalOnLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists only from JELLY_BEAN on, hence the version check and
        // the NewApi suppression.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
    
    /**
     * Shows the icon in main blue while selected, pressed or focused and dark gray otherwise; each
     * tint sits on its own mutated drawable, so the two do not overwrite each other.
     */
    public static Drawable getColoredStateListDrawable(Resources resources, int drawableResId) {
        StateListDrawable states = new StateListDrawable();
        Drawable drawableOn = getColoredDrawable(resources, drawableResId);
        
        states.addState(new int[] {android.R.attr.state_selected}, drawableOn);
        states.addState(new int[] {android.R.attr.state_pressed}, drawableOn);
        states.addState(new int[] {android.R.attr.state_focused}, drawableOn);
        // Must stay last: the empty state set matches every state, and StateListDrawable uses the
        // first entry that matches.
        states.addState(new int[] { }, getColoredDrawable(resources, drawableResId, R.color.main_darkgray_color)); // normal
        return states;
    }

    public static Drawable getColoredDrawable(Resources resources, int drawableResId) {
        return getColoredDrawable(resources, drawableResId, R.color.main_blue_color);
    }
    
    public static Drawable getColoredDrawable(Resources resources, int drawableResId, int colorId) {
        Drawable drawable = resources.getDrawable(drawableResId);
        colorDrawable(drawable, resources, colorId);
        return drawable;
    }
    
    /**
     * Takes a resolved color value, not a color resource id; the swapped argument order keeps it
     * apart from the (Resources, int, int) overload.
     */
    public static Drawable getColoredDrawable(int color, Resources resources, int drawableResId) {
        Drawable drawable = resources.getDrawable(drawableResId);
        colorDrawable(color, drawable);
        return drawable;
    }
    
    public static void colorDrawable(Drawable drawable, Resources resources) {
        colorDrawable(drawable, resources, R.color.white);
    }
    
    public static void colorDrawable(Drawable drawable, Resources resources, int colorId) {
        colorDrawable(resources.getColor(colorId), drawable);
    }
    
    public static void colorDrawable(int color, Drawable drawable) {
        // mutate gives this drawable its own state so the filter does not tint other drawables
        // loaded from the same resource; SRC_IN keeps the drawable's alpha and fills its shape
        // with the one color.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Tints the icon white; a null item or one without an icon is left as it is.
     */
    public static void updateMenuIconColor(Resources resources, Menu menu, MenuItem menuItem) {
        if (menuItem != null) {
            Drawable icon = menuItem.getIcon();
            if (icon != null) {
                BaseUtils.colorDrawable(icon, resources);
                menuItem.setIcon(icon);
            }
        }
    }
    
    public static void updateMenuIconsColor(Resources resources, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            updateMenuIconColor(resources, menu, menu.getItem(i));
        }
    }
    
    public static void prepareMenu(MenuInflater menuInflater, Resources resources, Menu menu, int menuResId) {
        // Inflation comes first so the items and their icons exist when they are tinted.
        menuInflater.inflate(menuResId, menu);
        BaseUtils.updateMenuIconsColor(resources, menu);
    }
    
    public static void setToolbarItemColoredDrawable(Resources resources, TextView item, int drawableResId) {
        item.setCompoundDrawablesWithIntrinsicBounds(getColoredDrawable(resources, drawableResId, R.color.main_darkgray_color), null, null, null);
    }
    
    /**
     * First entry whose name equals filename exactly, case included, or null when none does or
     * items is empty.
     */
    public static DirEntry findEntry(String filename, List<DirEntry> items) {
        DirEntry exists = null;
        for (DirEntry entry: items) {
            if (entry.getName().equals(filename)) {
                exists = entry;
                break;
            }
        }
        return exists;
    }
    
    /**
     * Pass null the first time so the view is looked up by id quickscroll and initialised; pass
     * the returned instance afterwards so it is reinitialised against the new adapter view
     * instead.
     */
    public static QuickScroll prepareQuickScroll(QuickScroll quickscroll, Activity activity, AdapterView<?> adapterView, Scrollable scrollable) {
        if (quickscroll == null) {
            quickscroll = (QuickScroll) activity.findViewById(R.id.quickscroll);
            quickscroll.init(0, adapterView, scrollable, 0);
        } else {
            quickscroll.reinit(0, adapterView, scrollable, 0);
        }
        int quickScrollColor = activity.getResources().getColor(R.color.main_blue_color);
        int quickScrollColorSemiTransparent = activity.getResources().getColor(R.color.main_blue_color_opacity50);
        quickscroll.setPopupColor(quickScrollColor, quickScrollColorSemiTransparent, 1, Color.WHITE, 1f);
        return quickscroll;
    }
    
    /**
     * Returns the started task, or null when the entry is null, lacks thumbnail support, has no
     * thumb path or is not OFF. The thumb value is both the local file checked when DONE and the
     * argument passed to execute; parameters are appended with "&", so it must already carry a
     * query string.
     */
    public static DownloadFileAsyncTask addThumbnailDownload(DirEntry entry, DownloadFileReceiver receiver, String tempDirectory, Integer maxWidth, Integer maxHeight, boolean refresh) {
        DownloadFileAsyncTask downloadFileTask = null;
        if (entry != null && entry.supportsThumbnails()) {
            String thumbPath = entry.getThumb();
            if (thumbPath != null) {
                String name = entry.getName();
                ThumbnailDownloadState state = entry.getThumbnailDownloadState();
                Log.d(TAG, "download name " + name + " thumb " + thumbPath + " state " + state);
                // A DONE state whose file has vanished is reset through cleanupThumbnail and
                // reread, so an entry now OFF is downloaded again below.
                if (state.equals(ThumbnailDownloadState.DONE)) {
                    Log.d(TAG, "check downloaded file");
                    File file = new File(thumbPath);
                    if (!file.exists()) {
                        Log.d(TAG, "downloaded file not exists");
                        entry.cleanupThumbnail();
                        state = entry.getThumbnailDownloadState();
                    }
                }
                if (state.equals(ThumbnailDownloadState.OFF)) {
                    Log.d(TAG, "downloaded file try");
                    // Size limits are added only when both are given: 200 by 150 with refresh true
                    // appends "&wmax=200&hmax=150&querypath=yes&refresh=yes".
                    if (maxWidth != null && maxHeight != null) {
                       thumbPath += "&wmax=" + maxWidth + "&hmax=" + maxHeight + "&querypath=yes";
                    }
                    if (refresh) {
                       thumbPath += "&refresh=yes";
                    }
                    Log.d(TAG, "download add thumbnail name " + name + " thumb " + thumbPath + " state " + entry.getThumbnailDownloadState());
                    // Set to ON before execute, so a later call for the same entry does not start
                    // a second download.
                    entry.setThumbnailDownloadState(ThumbnailDownloadState.ON);
                    downloadFileTask = new DownloadFileAsyncTask(tempDirectory, name, null, receiver, true);
                    downloadFileTask.execute(thumbPath);
                }
            } else {
                Log.d(TAG, "download add cancel thumbPath null");
            }
        } else {
            Log.d(TAG, "download thumbnail not supported");
        }
        return downloadFileTask;
    }
    
    public static void setTextButtonState(Context context, TextView textview, boolean enable) {
        if(enable) {
            textview.setBackgroundColor(context.getResources().getColor(R.color.main_blue_color));
            textview.setTextColor(Color.WHITE);
        } else {
           textview.setBackgroundColor(Color.TRANSPARENT);
           textview.setTextColor(context.getResources().getColor(R.color.main_text_color));
        }
    }
    
    public static void removeViewParent(View view) {
        // No-op for a null view or one without a parent; otherwise the parent is cast to ViewGroup
        // and the view is detached so it can join another parent.
        if(view==null) return;
        ViewParent parent = view.getParent();
        if(parent!=null) {
            ((ViewGroup) parent).removeView(view);
        }        
    }
}
