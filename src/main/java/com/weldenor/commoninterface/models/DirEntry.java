/*
 * Models one entry of a remote directory listing: a file, a directory (type 4) or a drive (type
 * 6). Entries come from a server JSON object, from a name and id, or from a local upload, and the
 * JSON path also derives the extension, media flags and thumbnail location. The image, music,
 * video and document checks compare the lowercase extension with fixed lists and cache each answer
 * in a Boolean field that starts as null. Size, modification time in seconds and duration are
 * turned into display strings, and a temporary thumbnail file can be deleted through
 * cleanupThumbnail. Entries sort by name.
 */
package com.weldenor.commoninterface.models;

import android.annotation.SuppressLint;
import android.content.Context;

import com.weldenor.commonandroidinterface.R;
import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class DirEntry implements Comparable<DirEntry>{
    
    private static final String TAG = "DirEntry";
    
    /**
     * Compared against the server's "t" code. Any other code, including the default 0, counts as a
     * file in isFile.
     */
    public static final int DIRECTORY_TYPE = 4;
    public static final int DRIVE_TYPE = 6;
    
    private String id;
    private String parentId;
    private String name;
    private String label;
    private String extension;
    private int type;
    private long size;
    private long mtime;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat formatter = new SimpleDateFormat("dd. MMM yyyy HH:mm");
    private SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy");
    private int mode;
    private String duration;
    private int durationMs;
    private String path;
    private String thumb;
    /**
     * -1 means no custom icon. Only the label/path/icon constructor sets it.
     */
    private int customTypeIcon = -1;
    
    private String typeIcon;
    private String artist;
    private String album;
    /**
     * null means not yet computed, and the lazy getters fill these once. The JSON constructor may
     * preset true from the mime type, and the getters then keep that value.
     */
    private Boolean isImageType = null;
    private Boolean isMusicType = null;
    private Boolean isVideoType = null;
    private Boolean isDocumentType = null;
    private Boolean isSupportedDocumentType;
    
    private String downloadPath;
    
    private String thumbnailPath;
    private ThumbnailDownloadState thumbnailDownloadState;

    private boolean uploading = false;
    private long uploadedSize;
    private boolean hiddenForMoving = false;
    
    /**
     * Lowercase extensions without the dot. getExtensionFromFilename lowercases, so file names
     * match regardless of case.
     */
    private static String[] musicFormats = { "m4a", "mp3", "wav", "mid", "xmf", "mxmf", "rtttl", "rtx", "imy", "ogg", "wma" };
    private static String[] videoFormats = { "mp4", "3gp", "3g2", "mov", "avi", "wmv", "flv", "mkv", "m2v", "m4v", "mpg", "mpeg", "vob", "ape" };
    private static String[] imageFormats = { "bmp", "gif", "jpg", "jpeg", "jps", "jpe", "png", "tif", "tiff", "webp", "mpo" };
    private static String[] documentFormats = { "txt", "sh", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx" };
    private static String[] supportedDocumentFormats = { "txt", "sh"};
    
    /**
     * Mime prefixes recognised by the JSON constructor; the text after the prefix, e.g. mp4 from
     * video/mp4, is taken as the extension.
     */
    public static final String DLNA_MIME_TYPE_DIRECTORY = "x-directory/";
    public static final String DLNA_MIME_TYPE_AUDIO = "audio/";
    public static final String DLNA_MIME_TYPE_VIDEO = "video/";
    public static final String DLNA_MIME_TYPE_IMAGE = "image/";
    
    public DirEntry(String name, String id) {
        this.name = name;
        this.label = name;
        this.extension = "";
        this.type = DIRECTORY_TYPE;
        this.id = id;
    }
    
    /**
     * Upload entry: the second argument is kept as the thumbnail path, not as downloadPath. type
     * stays 0, so isFile is true.
     */
    public DirEntry(String name, String downloadPath, boolean uploading) {
        this.name = name;
        this.label = name;
        this.thumbnailPath = downloadPath;
        this.thumbnailDownloadState = ThumbnailDownloadState.OFF;
        this.uploading = uploading;
        this.extension = getExtensionFromFilename(name);
    }
    
    /**
     * n and t are required. If either is missing, the JSONException is logged and every field
     * after it keeps its default, so extension may be left null. Parse errors from formatDuration
     * are not JSONExceptions and propagate out of the constructor.
     */
    public DirEntry(JSONObject object, boolean shouldSetExtensionFromOrigInfo, BaseApplication baseApplication) {
        super();
        try {
            name = object.getString("n");
            label = object.optString("l");
            // optString gives "" for a missing l, so the label falls back to the name.
            if (label.equals("")) {
                label = name;
            }
            type = object.getInt("t");

            String mime = object.optString("mime");
            if (!BaseTextUtils.isBlank(mime)) {
                if (mime.startsWith(DLNA_MIME_TYPE_DIRECTORY)) {
                    type = DIRECTORY_TYPE;
                } else if (mime.startsWith(DLNA_MIME_TYPE_IMAGE)){
                    isImageType = true;
                    extension = mime.replaceFirst(DLNA_MIME_TYPE_IMAGE, "");
                } else if (mime.startsWith(DLNA_MIME_TYPE_VIDEO)){
                    isVideoType = true;
                    extension = mime.replaceFirst(DLNA_MIME_TYPE_VIDEO, "");
                } else if (mime.startsWith(DLNA_MIME_TYPE_AUDIO)){
                    isMusicType = true;
                    extension = mime.replaceFirst(DLNA_MIME_TYPE_AUDIO, "");
                } 
            }
            
            // -1 marks a missing size or mtime, and formatSize and getDescription leave such
            // values out.
            size = object.optLong("s", -1);
            mtime = object.optLong("mt", -1);
            
            id = BaseTextUtils.getStringFromJSON(object, "id");
            parentId = BaseTextUtils.getStringFromJSON(object, "parent_id");

            path = BaseTextUtils.getStringFromJSON(object, "orig");
            // Replaces any extension taken from the mime type above, while the flags set there
            // remain. The orig path is used only when the caller asks for it and it is present.
            extension = getExtensionFromFilename(shouldSetExtensionFromOrigInfo && path != null ? path : name);
            
            thumb = BaseTextUtils.getStringFromJSON(object, "thumb");
            
            // A server thumb becomes a resource path through the application. Without one, image
            // and music files get a thumbnail path derived from the name, and other files keep
            // null.
            if (thumb != null) {
                thumb = baseApplication.getDLNAReourcePath(id, thumb, parentId);
            } else if (isImageType() || isMusicType()) {
                thumb = baseApplication.getThumbnailPath(name);
            }
            thumbnailDownloadState = ThumbnailDownloadState.OFF;
            artist = BaseTextUtils.getStringFromJSON(object, "artist");
            album = BaseTextUtils.getStringFromJSON(object, "album");

            typeIcon = BaseTextUtils.getStringFromJSON(object, "icon");

            formatDuration(BaseTextUtils.getStringFromJSON(object, "duration"));

        } catch (JSONException e) {
            Log.w(TAG, "Exception in DirEntry: " + e.getMessage());
        }
    }
    
    public DirEntry(String label, String path, int imageResource) {
        // Delegates to the (name, id) constructor, so path is stored as the id, the path field
        // stays null and the entry is a directory.
        this(label, path);
        
        this.customTypeIcon = imageResource;
    }

    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getParentId() {
        return parentId;
    }
    
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public String getDuration() {
        return duration;
    }
    
    public int getDurationMs() {
        return durationMs;
    }
    
    public String getModificationDate() {
        // mtime is in seconds and Date takes milliseconds, hence the factor 1000. A -1 mtime
        // formats as one second before the epoch, so callers check it first.
        return formatter.format(new Date(mtime * 1000));
    }
    
    public String getModificationMonth() {
        return monthFormatter.format(new Date(mtime * 1000));
    }
    
    public String getSongDescription() {
        // Concatenation prints a null artist or album as the text null.
        return artist + " " + album;
    }
    
    public String getArtist() {
        return artist;
    }
    public String getAlbum() {
        return album;
    }
    
    public String getArtistDescription() {
        // Directories show nothing here, while getAlbumDescription shows the artist for
        // directories instead. Files show the formatted duration, which is empty when the server
        // gave none.
        return isDirectory() ? "" : duration;
    }
    
    public String getAlbumDescription() {
        return isDirectory() ? artist : duration;
    }
    
    public String getVideoDescription(Context context) {
        // Appends the duration, not the date, although the check is on mtime. An empty duration
        // adds nothing, so no trailing comma appears.
        String date = (mtime == -1 || type == DIRECTORY_TYPE) ? "" : duration;
        if (!date.isEmpty()) {
            date = ", " + date;
        }
        return formatSize(context) + date;
    }
    
    public String getDescription(Context context) {
        // Uses the same gate as above but appends the modification date, so a directory yields an
        // empty string.
        return formatSize(context) + ((mtime == -1 || type == DIRECTORY_TYPE) ? "" : (", " + getModificationDate()));
    }

    public int countContent() {
        // TODO: count content
        return 0;
    }

    /**
     * Expects "H:MM:SS.mmm", e.g. "1:02:03.500" gives hours 1, minutes 2, seconds 3 and 500 ms. The
     * ".mmm" part is optional and counts as 0 ms; another missing part throws NoSuchElementException,
     * a non-number NumberFormatException.
     */
    public void formatDuration(String duration) {
        // A missing duration gives empty text and -1 ms.
        if (duration == null) {
            this.duration = "";
            this.durationMs = -1;
            return;
        }
        StringTokenizer token = new StringTokenizer(duration, ".");
        String baseDuration = token.nextToken();
        // The part after the dot is parsed as written, so "0:01:02.5" gives 5 ms, not 500.
        int millisec = token.hasMoreTokens() ? Integer.parseInt(token.nextToken()) : 0;
        StringTokenizer token1 = new StringTokenizer(baseDuration, ":");
        int hours = Integer.parseInt(token1.nextToken());
        int minutes = Integer.parseInt(token1.nextToken());
        int seconds = Integer.parseInt(token1.nextToken());

        this.duration = BaseTextUtils.getTimeStr(hours, minutes, seconds);
        this.durationMs = BaseTextUtils.getTimestamp(hours, minutes, seconds, millisec);
    }

    private String formatSize(Context context) {
        // An unknown size (-1) and directories give empty text.
        return (size == -1 || type == DIRECTORY_TYPE) ? "" : BaseUtils.getSizeWithUnitFromBytes(context, size);
    }

    /**
     * Exact, case-sensitive match against the given extension, used by the static helpers.
     */
    private static boolean hasExtensionFromFormats(String[] formats, String extension) {
        for (String type: formats) {
            if (type.equals(extension)) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean hasExtensionFromFormats(String[] formats) {
        // An empty extension never matches, so files without a dot get false from every type
        // check.
        if (!extension.equals("")) {
            for (String type : formats) {
                if (type.equals(extension)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public String getFileName() {
        // Adds the extension when the lowercased name does not already end with it. E.g. name Song
        // with extension mp3 from the orig path gives Song.mp3, while a.MP3 stays as it is.
        return !BaseTextUtils.isBlank(extension) && !name.toLowerCase().endsWith(extension) ? (name + "." + extension) : name;
    }

    @SuppressLint("DefaultLocale")
    public static String getExtensionFromFilename(String filename) {
        String extension = "";
        
        if (filename != null) {
            int dot = filename.lastIndexOf(".");
            // No dot, or a dot at the end, gives "". Only the last dot counts: a.tar.gz gives gz,
            // and .bashrc gives bashrc.
            if (dot != -1 && dot != filename.length() - 1) {
                extension = filename.substring(dot + 1).toLowerCase();
            }
        }
        
        return extension;
    }

    /**
     * Checks the video list, then music, then image, and returns the first match. A null or
     * unlisted extension gives null.
     */
    public static Integer getImageResourceFromExtension(String extension) {
        if (extension != null) {
            if (DirEntry.hasExtensionFromFormats(videoFormats, extension)) {
                return R.drawable.list_video;
            }
            if (DirEntry.hasExtensionFromFormats(musicFormats, extension)) {
                return R.drawable.list_music;
            }
            if (DirEntry.hasExtensionFromFormats(imageFormats, extension)) {
                return R.drawable.list_pic;
            }
        }
        return null;
    }

    public boolean isDirectory() {
        return type == DIRECTORY_TYPE;
    }

    public boolean isDrive() {
        return type == DRIVE_TYPE;
    }

    public boolean isFile() {
        return !isDrive() && !isDirectory();
    }

    public boolean isMusicType() {
        if (isMusicType == null) {
            isMusicType = hasExtensionFromFormats(musicFormats);
        }
        
        return isMusicType;
    }
    
    public boolean isVideoType() {
        if (isVideoType == null) {
            isVideoType = hasExtensionFromFormats(videoFormats);
        }
        
        return isVideoType;
    }

    public String getLabel() {
        return label;
    }

    public String getExtension() {
        return extension;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isImageType() {
        if (isImageType == null) {
            // Only the image check treats directories as never matching; the other checks look at
            // the extension alone.
            if (isDirectory()) {
                isImageType = false;
            } else {
                isImageType = hasExtensionFromFormats(imageFormats);
            }
        }

        return isImageType;
    }

    public boolean isDocumentType() {
        if (isDocumentType == null) {
            isDocumentType = hasExtensionFromFormats(documentFormats);
        }
        
        return isDocumentType;
    }

    public boolean isSupportedDocumentType() {
        if (isSupportedDocumentType == null) {
            isSupportedDocumentType = hasExtensionFromFormats(supportedDocumentFormats);
        }
        
        return isSupportedDocumentType;
    }
    
    public static boolean isImageType(String extension) {
        return hasExtensionFromFormats(imageFormats, extension);
    }

    public boolean supportsThumbnails() {
        // These are the same cases that get a thumbnail path in the JSON constructor when the
        // server sends no thumb.
        return isImageType() || isMusicType();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setDownloadPath(String path) {
        downloadPath = path;
    }

    public String getDownloadPath() {
        return downloadPath;
    }    

    public void setThumbnailDownloadState(ThumbnailDownloadState downloadState) {
        thumbnailDownloadState = downloadState;
    }
    
    public ThumbnailDownloadState getThumbnailDownloadState() {
        return thumbnailDownloadState;
    }

    public void cleanupThumbnail() {
        thumbnailDownloadState = ThumbnailDownloadState.OFF;
        
        // Deletes the file, then tries its parent directory; File.delete fails on a non-empty
        // directory, so the parent goes only once it is empty. The state is reset to OFF even when
        // there is no path.
        if (thumbnailPath != null) {
            File tempFile = new File(thumbnailPath);
            boolean deleted = tempFile.delete();
            String parent = tempFile.getParent();

            Log.d(TAG, "deleted " + name + " = "  + deleted);
            if (parent != null) {
                deleted = new File(parent).delete();
                Log.d(TAG, "deleted TEMP_DIRECTORY=" +  deleted);
            }
            
            thumbnailPath = null;
        }
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public void setTypeIcon(String typeIcon) {
        this.typeIcon = typeIcon;
    }
    
    public void setUploadedSize(long downloadedSize) {
        this.uploadedSize = downloadedSize;
    }
    
    public long getUploadedSize() {
        return uploadedSize;
    }
    
    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
    
    public boolean isUploading() {
        return uploading;
    }

    @Override
    public int compareTo(DirEntry another) {
        // Orders by name with String.compareTo, which is case-sensitive, so uppercase letters sort
        // before lowercase ones.
        return this.name.compareTo(another.name);
    }
    
    @Override
    public String toString() {
        // Returns the display label rather than the name.
        return label;
    }

    public boolean isHiddenForMoving() {
        return hiddenForMoving;
    }

    public void setHiddenForMoving(boolean hiddenForMoving) {
        this.hiddenForMoving = hiddenForMoving;
    }
    
    public int getCustomTypeIcon() {
        return customTypeIcon;
    }
}
