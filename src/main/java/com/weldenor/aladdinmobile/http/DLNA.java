/*
 * Wraps a network storage device's DLNA browsing service behind REST calls and keeps a
 * per-media-type table of the device paths for each library view. Setup is a chain of callbacks.
 * prepare() fetches the control paths, then the root DLNA directory, then one request per
 * recognised media type, each of which fills its part of the paths table. Any failure along that
 * chain switches DLNA off in the controller. Once the paths are known, getEntries pages through a
 * directory by reissuing the same callback with growing offsets. getResourcePath builds download
 * or stream URLs without any network call.
 */
package com.weldenor.aladdinmobile.http;

import android.net.Uri;

import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.controller.DLNAContentController;
import com.weldenor.commonclient.CommClient;
import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.http.InternetBoxAsyncTask;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.http.RestClient;
import com.weldenor.commoninterface.models.Location;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLNA {

    private static final String TAG = "DLNA";

    private static final String DIR_PARAM = "&dlnadir=yes";
    private static final String ID_PARAM = "&id=%s";
    private static final String PARENT_ID_PARAM = "&parent_id=%s";
    private static final String STREAM_TRANSPORT_PARAM = "&transport=stream";
    private static final String OFFSET_PARAM = "&offset=%d";
    private static final String SORT_PARAM = "&sort=%s";
    private static final String QUERYPATH_PARAM = "&querypath=yes";
    private static final String REFRESH_PARAM = "&refresh=yes";
    private static final String SERVICE_RNAS_PARAM = "?service=rnas";
    private static final String SERVICE_DLNA_PARAM = "?service=dlna";
    private static final String DLNA_2 = "DLNA/";
    private static final String PATHS_URL = "DLNA/0";
    /**
     * Gives "?service=dlna&dlnadir=yes". Every directory listing starts from this, and PATH_QUERY
     * appends "&refresh=yes" to it.
     */
    private static final String ENTRY_QUERY = "?service=dlna" + DIR_PARAM;
    private static final String PATH_QUERY = ENTRY_QUERY + REFRESH_PARAM;
    /**
     * Add the offset with %d and the sort key with %s, in that order. The sort values below are
     * already URL-encoded. It follows a base query that ends with ENTRY_QUERY.
     */
    private static final String PATH_QUERY_OFFSET = QUERYPATH_PARAM + OFFSET_PARAM + SORT_PARAM;
    /**
     * Takes the encoded parent id and then the encoded id, in that order, through String.format.
     */
    private static final String DOWNLOAD_QUERY = SERVICE_DLNA_PARAM + PARENT_ID_PARAM + ID_PARAM;

    /**
     * Uri.encode turns the leading '+' and ':' into percent escapes, so the value can go straight
     * into a URL.
     */
    public  static final String SORT_TITLE_ASC_PARAM = Uri.encode("+dc:title");
    public  static final String SORT_DATE_DESC_PARAM = Uri.encode("-dc:date");

    /**
     * Maps each media type to its display names, one per language, indexed by langIndex. PICTURES
     * has no entry, so it can never be matched by name.
     */
    protected static Map<MediaType, String[]> mediaLang = new HashMap<>();
    /**
     * Maps each view type to its display names, one per language, indexed by langIndex.
     * ALL_PICTURES, ALL_VIDEOS and FOLDERS have no entry, so the device listing never fills paths
     * for them.
     */
    protected static Map<ViewType, String[]> viewLang;

    static {
        // Each array holds a single name, so the only language index a match can set is 0.
        mediaLang.put(MediaType.VIDEOS, new String[] {"Video Library"});
        mediaLang.put(MediaType.MUSIC, new String[] {"Music Library"});
        viewLang = new HashMap<>();
        viewLang.put(ViewType.FILES, new String[] {"Files"});
        viewLang.put(ViewType.SONGS, new String[] {"Songs"});
        viewLang.put(ViewType.ARTISTS, new String[] {"Artists"});
        viewLang.put(ViewType.ALBUMS, new String[] {"Albums"});
        viewLang.put(ViewType.PLAYLISTS, new String[] {"Playlists"});
    }

    private BaseApplication app;
    private DLNAContentController nasController;
    private RestClient restClient;
    /**
     * Stays null until a response first carries a systemUpdateId. Until then a refresh cannot
     * detect a change.
     */
    private AtomicInteger systemUpdateId;
    // The media types' path requests store their views from parallel background threads.
    private Map<MediaType, Map<ViewType, String >> paths = new ConcurrentHashMap<>();


   public  DLNA(AladdinApplication app, DLNAContentController nasController) {
        this.app = app;
        this.nasController = nasController;
        this.restClient = nasController.getRestClient();
    }

    /**
     * Starts the setup chain: control paths, then DLNA root, then each media type. The controller
     * hears dlnaReady or dlnaOff from the callbacks, not from this method.
     */
    public void prepare() {
        sendRequest(new GetRnasDevicePathsCallback(DLNA.this), PATHS_URL + SERVICE_RNAS_PARAM);
    }

    private void prepareDLNADevicePaths() {
        sendRequest(new GetDLNADevicePathsCallback(DLNA.this), PATHS_URL + PATH_QUERY);
    }

    public void refreshDLNADevicePaths() {
        sendRequest(new RefreshDevicePathsCallback(), PATHS_URL + PATH_QUERY);
    }

    private void setMediaPaths(MediaType mediaType, String path) {
        // Uri.encode with "/" allowed keeps the path's separators and escapes everything else. For
        // example, "Music Library/x" becomes "Music%20Library/x".
        sendRequest(new GetMediaPathsCallback(mediaType), DLNA_2 + Uri.encode(path, "/") + PATH_QUERY);
    }

    /**
     * Does nothing when the controller has no device URL, so the callback is never invoked and the
     * chain silently stops.
     */
    private void sendRequest(InternetBoxResponseCallback callback, String url) {
        String deviceUrl = nasController.getUrlOfDevice();
        if (deviceUrl != null) {
            deviceUrl = deviceUrl + "/";
            restClient.getPath(callback, deviceUrl + url);
        }
    }

    public void clearDevicePaths() {
        paths.clear();
    }

    /**
     * True only after a GetMediaPathsCallback for this media type has stored a path for this view.
     * clearDevicePaths makes it false again.
     */
    public boolean isReady(MediaType mediaType, ViewType viewType) {
        return paths.containsKey(mediaType) && paths.get(mediaType).containsKey(viewType);
    }

    public String getPath(int deviceId, MediaType mediaType, ViewType viewType) {
        return isReady(mediaType, viewType) ? paths.get(mediaType).get(viewType) : null;
    }

    /**
     * Returns null when the paths are not ready or the device URL is blank. Otherwise it returns
     * the task for the first page, at offset 0.
     */
    public InternetBoxAsyncTask getEntries(SimpleEntryListActivity activity, MediaType mediaType, ViewType viewType, String order, boolean addToCurrentPath, boolean refresh) {
        if (isReady(mediaType, viewType)) {
            String deviceUrl = nasController.getUrlOfDevice();
            CrashlyticsLog.d(DLNA.TAG, "DLNA start getEntries " + mediaType + " " + viewType + ", deviceUrl " + deviceUrl);
            if (!BaseTextUtils.isBlank(deviceUrl)) {
                deviceUrl = deviceUrl + "/";
                String path = paths.get(mediaType).get(viewType);
                // The refresh flag follows the service query. The same base query is kept for
                // later pages.
                String query = deviceUrl + DLNA_2 + Uri.encode(path, "/") + ENTRY_QUERY + (refresh ? REFRESH_PARAM : "");
                CrashlyticsLog.d(DLNA.TAG, "getEntries " + query);
                // The query without offset and sort is handed to the callback, which appends them
                // again for each later page. A Location is built from the path only when the
                // caller asks to add it to the current path.
                return restClient.getPath(new GetEntriesCallback(activity, query, order, addToCurrentPath ? new Location(path, null) : null), query + String.format(PATH_QUERY_OFFSET, 0, order));
            }
        }
        return null;
    }

    /**
     * Drops one trailing slash before encoding, so "Music/Albums/" and "Music/Albums" produce the
     * same query.
     */
    public InternetBoxAsyncTask getEntries(SimpleEntryListActivity activity, Location location, String order, boolean addToCurrentPath, boolean refresh) {
        String path = location.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        CrashlyticsLog.d(DLNA.TAG, "DLNA start getEntries " + path);
        String deviceUrl = nasController.getUrlOfDevice() + "/";
        String query = deviceUrl + DLNA_2 + Uri.encode(path, "/") + ENTRY_QUERY + (refresh ? REFRESH_PARAM : "");
        CrashlyticsLog.d(DLNA.TAG, "getEntries " + query);
        InternetBoxAsyncTask asyncTask = restClient.getPath(new GetEntriesCallback(activity, query, order, addToCurrentPath? location : null), query + String.format(PATH_QUERY_OFFSET, 0, order));
        return asyncTask;
    }


    public String getResourcePath(String id, String path, String parentId) {
        return getResourcePath(id, path, parentId, false);
    }

    public String getResourcePath(String id, String path, String parentId, boolean stream) {
        String deviceUrl = nasController.getUrlOfDevice() + "/";
        // Example: path "Music/a b", parentId "p", id "x" gives
        // "<device>/Music/a%20b?service=dlna&parent_id=p&id=x". Adding stream appends
        // "&transport=stream".
        String query =  deviceUrl + Uri.encode(path, "/") + String.format(DOWNLOAD_QUERY, Uri.encode(parentId), Uri.encode(id));
        if (stream) {
            query = query + STREAM_TRANSPORT_PARAM;
        }
        CrashlyticsLog.d(DLNA.TAG, "getResourcePath " + query);
        return query;
    }

    public enum MediaType {
        PICTURES, MUSIC, VIDEOS;

        public String translated() {
            // Reads the name at the shared langIndex, which must already be set by a getType
            // match. Returns null for types with no name table.
            return mediaLang.containsKey(this) ? mediaLang.get(this)[langIndex] : null;
        }

        // The first name matched fixes the language index used afterwards
        public static MediaType getType(String name) {
            // Before any match, all languages in the table are searched, and the first hit stores
            // its index in langIndex. After that, only names at that index are compared. The index
            // is shared with ViewType, so a match in either enum fixes it for both.
            if (name == null) {
                return null;
            }
            for (MediaType type : values()) {
                if(langIndex != null) {
                    String typeTranslated = type.translated();
                    if (typeTranslated != null && typeTranslated.equals(name)) {
                        return type;
                    }
                } else {
                    String[] names = mediaLang.get(type);
                    if (names != null) {
                        for(int i = 0; i < names.length; i++) {
                            if (names[i].equals(name)) {
                                langIndex = i;
                                return type;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    public enum ViewType {
        ALL_PICTURES, ALL_VIDEOS, SONGS, FOLDERS, ALBUMS, ARTISTS, PLAYLISTS, FILES;

        public String translated() {
            // Same lookup as MediaType.translated, over the view name table and the same shared
            // langIndex.
            return viewLang.containsKey(this) ? viewLang.get(this)[langIndex] : null;
        }

        // The first name matched fixes the language index used afterwards
        public static ViewType getType(String name) {
            // Same matching as MediaType.getType. A match here can also fix the language index
            // that MediaType uses later.
            if (name == null) {
                return null;
            }
            for (ViewType type : values()) {
                if(langIndex != null) {
                    String typeTranslated = type.translated();
                    if (typeTranslated != null && typeTranslated.equals(name)) {
                        return type;
                    }
                } else {
                    String[] names = viewLang.get(type);
                    if (names != null) {
                        for(int i = 0; i < names.length; i++) {
                            if (names[i].equals(name)) {
                                langIndex = i;
                                return type;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Shared by both enums and never reset. Null means no display name has been matched yet.
     */
    protected static Integer langIndex;

    /**
     * One instance serves every page of a listing. The entries, total and offset fields carry over
     * between the responses it handles.
     */
    class GetEntriesCallback extends DLNACallback {

        private SimpleEntryListActivity activity;
        private String query;
        private String order;
        private Location location;
        private JSONArray entries;
        private int total;
        private int offset;

        public GetEntriesCallback(SimpleEntryListActivity activity, String query, String order, Location location) {
            super();
            this.activity = activity;
            this.query = query;
            this.order = order;
            this.location = location;
        }

        /**
         * Each page also updates the shared systemUpdateId. A later refresh compares against the
         * value from the most recent listing.
         */
        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject result = response.getJson();
            entries = result.getJSONArray("entries");
            total = result.getInt("total_entries");
            setSystemUpdateId(result.getInt("systemUpdateId"));
        }

        @Override
        protected void sendResult() throws Exception {
            try {
                // Pushes the location only if it differs from the controller's last path part, so
                // a reload of the same directory does not push it twice.
                if (location != null && !location.equals(nasController.getCurrentPathLastPart())) {
                    nasController.pushCurrentLocation(location);
                }
                int length = entries.length();
                boolean reverse = activity.isReverseListOrder();
                // The third argument is true only for the first page, offset 0, so later pages are
                // added to what was loaded before.
                nasController.loadEntries(entries, true, offset == 0, activity);
                offset += length;
                CrashlyticsLog.d(TAG, "DLNA get entries successful " + offset + "/" + total);
                if (!activity.isFinishing()) {
                    // Requests the next page with this same callback while fewer than total
                    // entries have arrived. Example: total 120 and pages of 50 give offsets 50,
                    // 100, then 120, and no further request is made.
                    InternetBoxAsyncTask asyncTask = offset < total ? restClient.getPath(this, query + String.format(PATH_QUERY_OFFSET, offset, order)) : null;
                    // In reverse order mode, the progress position is the size of this page
                    // instead of the running offset.
                    activity.handleProgress(reverse ? length : offset, length, total, asyncTask);
                } else {
                    CrashlyticsLog.d(TAG, "Activity finished - getEntries cancelled");
                }
            } catch (JSONException e) {
                handleError("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Detects content changes on the device by comparing the root listing's systemUpdateId with
     * the stored one.
     */
    class RefreshDevicePathsCallback extends DLNACallback {

        private int updateId;

        RefreshDevicePathsCallback() {
            super();
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject result = response.getJson();
            updateId = result.getInt("systemUpdateId");
        }

        @Override
        protected void sendResult() throws Exception {
            // Example: stored 7 and response 8 sends the paths refresh broadcast, then 8 is
            // stored. With no stored id, nothing is broadcast and the id is only recorded.
            if (systemUpdateId != null && systemUpdateId.get() != updateId) {
                CrashlyticsLog.d(TAG, "DLNA paths refreshed");
                app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.dlnaPathsRefresh");
            }
            setSystemUpdateId(updateId);
        }

        @Override
        protected void handleError(String errorMsg) {
            super.handleError(errorMsg);
            nasController.dlnaOff();
        }
    }

    /**
     * Fills the view-to-path map for one media type from that media type's directory listing. All
     * the work is done in prepareResult.
     */
    class GetMediaPathsCallback extends DLNACallback {

        private JSONArray entries;
        private MediaType mediaType;

        public GetMediaPathsCallback(MediaType mediaType) {
            super();
            this.mediaType = mediaType;
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject result = response.getJson();
            entries = result.getJSONArray("entries");
            // The inner map is created the first time a media type answers. Later responses for
            // that type add to or overwrite its views.
            if (!paths.containsKey(mediaType)) {
                paths.put(mediaType, new HashMap<ViewType, String>());
            }
            Map<ViewType, String> deviceMediaPaths = paths.get(mediaType);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject disk = entries.getJSONObject(i);
                String name = disk.getString("n");
                String path = disk.getString("id");
                // Entries whose name is not a known view name are skipped.
                ViewType viewType = ViewType.getType(name);
                if (viewType != null) {
                    deviceMediaPaths.put(viewType, path);
                }
            }
            // Sent once per media type response, so listeners may receive it several times during
            // one setup.
            app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.dlnaMediaPathsReady");
            CrashlyticsLog.d(TAG, "DLNA media paths prepared");
        }

        @Override
        protected void sendResult() throws Exception {

        }

        @Override
        protected void handleError(String errorMsg) {
            super.handleError(errorMsg);
            nasController.dlnaOff();
        }

    }

    /**
     * Turns the DLNA root listing into one GetMediaPathsCallback request per recognised media
     * type.
     */
    class GetDLNADevicePathsCallback extends DLNACallback {

        private JSONArray entries;
        private DLNA dlna;

        public GetDLNADevicePathsCallback(DLNA dlna) {
            super();
            this.dlna = dlna;
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject result = response.getJson();
            entries = result.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject disk = entries.getJSONObject(i);
                String name = disk.getString("n");
                String path = disk.getString("id");
                MediaType mediaType = MediaType.getType(name);
                if (mediaType != null) {
                    // Only starts the request. The paths table is filled when that response
                    // arrives.
                    dlna.setMediaPaths(mediaType, path);
                }
            }
        }

        @Override
        protected void sendResult() throws Exception {
            CrashlyticsLog.d(TAG, "DLNA paths prepared");
            // Runs after the media path requests have been sent, so some views may still not be
            // ready when the controller hears dlnaReady.
            nasController.dlnaReady();
        }

        @Override
        protected void handleError(String errorMsg) {
            super.handleError(errorMsg);
            nasController.dlnaOff();
        }
    }

    /**
     * First step of prepare(). It records the control path from each entry of the rnas listing.
     */
    class GetRnasDevicePathsCallback extends DLNACallback {

        private JSONArray entries;
        private DLNA dlna;

        public GetRnasDevicePathsCallback(DLNA dlna) {
            super();
            this.dlna = dlna;
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject result = response.getJson();
            // optJSONArray tolerates a response without "entries". In that case no control path is
            // set, but the chain still continues.
            entries = result.optJSONArray("entries");
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    String path = entry.getString("control");
                    // Called once per entry in order, each time with that entry's control path.
                    CommClient.setDLNAControlPath(path);
                }
            }
        }

        @Override
        protected void sendResult() throws Exception {
            CrashlyticsLog.d(TAG, "Rnas paths prepared");
            // Continues the setup chain only after a successful response.
            dlna.prepareDLNADevicePaths();
        }

        @Override
        protected void handleError(String errorMsg) {
            super.handleError(errorMsg);
            nasController.dlnaOff();
        }
    }

   /**
    * Base for every callback here. Errors are logged, and the setup callbacks override handleError
    * to also switch DLNA off.
    */
   abstract class DLNACallback extends InternetBoxResponseCallback {

       public DLNACallback() {
           // Binds the callback to the enclosing DLNA instance's application.
           super(DLNA.this.app);
       }

       @Override
       protected void handleError(String errorMsg) {
           CrashlyticsLog.e(classsName, "Error occured msg=" + errorMsg);
       }

       @Override
       protected boolean isFinishing() {
           // Reports not finishing, so the base class gets no signal to stop these requests early.
           return false;
       }
    }

    /**
     * Creates the holder on the first call and afterwards only updates its value.
     */
    public void setSystemUpdateId(int systemUpdateId) {
        if (this.systemUpdateId != null) {
            this.systemUpdateId.set(systemUpdateId);
        } else {
            this.systemUpdateId = new AtomicInteger(systemUpdateId);
        }
    }
}
