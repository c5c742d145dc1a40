/*
 * Downloads a URL into a file in a temporary directory in doInBackground and reports start,
 * progress, cancellation and the final file to a DownloadFileReceiver. doInBackground first picks
 * a file name that does not clash with an existing one. It then either creates an empty file or
 * fetches the body in consecutive HTTP Range requests through downloadFileWithParts and
 * downloadFilePart. When no length is given, setFileLength probes for it first, and if that fails
 * one plain request fetches everything. The streams are fields so that both doInBackground's
 * finally block and onCancelled can close them, and onPostExecute checks the file size before
 * passing the file, or null, to the receiver.
 */
package com.weldenor.commoninterface.download;

import android.os.Build;

import com.weldenor.commoninterface.models.MyAsyncTask;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileAsyncTask extends MyAsyncTask<String, Integer, String> {

    private static final String TAG = "DownloadFileAsyncTask";

    /**
     * Number of parts the file length is divided by when computing the part size
     */
    private static final int PARTS_NUM = 10;

    /**
     * Maximum size of a download part in bytes
     */
    private static final int MAX_PART_SIZE = 1024 * 1024;

    private File file;
    private String tempDirectory;
    private String name;
    /**
     * Null means unknown: setFileLength may fill it in, and if it stays null the download is one
     * unranged request and onPostExecute skips the size check.
     */
    private Long fileLength;
    /**
     * Read buffer of 64 KiB reused for every part; its length is also the smallest part size
     * getPartSize picks, unless the file itself is shorter.
     */
    private byte data[] = new byte[1024 * 64];
    private boolean overwrite;
    private DownloadFileReceiver downloadFileReceiver;
    private OutputStream output;
    private InputStream input;
    /**
     * Zero until the first ranged part, when downloadFilePart computes it once and sends
     * onStartDownload.
     */
    private long partSize;
    private long currentPartSize;
    /**
     * Bytes written so far, which is also the first byte of the next Range request.
     */
    private long currentOffset = 0;

    /**
     * @param tempDirectory temporary directory adress
     * @param name desired filename
     * @param fileLength length of file matched by name (optional, null if not known)
     * @param downloadFileReceiver receiver notified about the download
     * @param overwrite if exists and set to true then overwrite, otherwise create new with modified name
     */
    public DownloadFileAsyncTask(String tempDirectory, String name, Long fileLength, DownloadFileReceiver downloadFileReceiver, boolean overwrite) {
        this.tempDirectory = tempDirectory;
        this.name = name;
        this.overwrite = overwrite;
        this.fileLength = fileLength;
        this.downloadFileReceiver = downloadFileReceiver;

        Log.d(TAG, "create download of file: " + name);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloadFileReceiver.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        Log.d(TAG, "execute download of file: " + name);

        if (!isCancelled()) {

            try {
                URL url = new URL(params[0]);

                // Must run before either branch below, since both open the output stream on file.
                setUniqueFileName();
                Log.d(TAG, "start download of file: " + name + " length: " + fileLength);

                if (fileLength != null && fileLength == 0) {
                    //if file is empty (fileLength known and equals 0) then simply create file without downloading
                    output = new FileOutputStream(file);
                } else {
                    downloadFileWithParts(url);
                }

                Log.d(TAG, "complete download of file: " + name + " length: " + fileLength);

            } catch (Exception e) {
                Log.w(TAG, "Exception: " + e.getMessage());
                // Deleting the partial file and clearing the field makes onPostExecute report null
                // instead of a truncated file; file is still null if the failure came first, such
                // as a malformed URL.
                if (file != null) {
                    file.delete();
                    file = null;
                }

            } finally {

                // Runs on every path, including the empty-file branch, which opens output without
                // writing to it.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception while closing output stream " + e.getMessage());
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception while closing input stream " + e.getMessage());
                    }
                }
            }
        } else {
            Log.d(TAG, "download of file: " + name + " cancelled");
        }

        // The result is always null; onPostExecute judges the outcome from file instead.
        return null;
    }

    /**
     * A tenth of the length, held between the 64 KiB buffer and 1 MiB and never above the length
     * itself: 5,000,000 bytes gives 500,000, 20,000,000 gives 1,048,576, and 20,000 gives 65,536
     * capped to 20,000. It unboxes fileLength, so it is only called once the length is known.
     */
    private long getPartSize() {
        return Math.min(Math.min(Math.max(data.length, fileLength / PARTS_NUM), MAX_PART_SIZE), fileLength);
    }

    private void setUniqueFileName() {

        new File(tempDirectory).mkdirs();
        // Plain concatenation, so tempDirectory has to end with a path separator for the file to
        // land inside it.
        file = new File(tempDirectory + name);

        if (!overwrite) {

            int i = 1;
            String prefix;
            String extension;
            int extPosition = name.lastIndexOf(".");

            // A trailing dot, or no dot, means no extension, so "notes." is tried as "notes.(1)";
            // "report.pdf" splits into "report" and ".pdf" and is tried as "report(1).pdf",
            // "report(2).pdf" until a free name is found.
            if (extPosition != -1 && extPosition != name.length() - 1) {
                prefix = name.substring(0, extPosition);
                extension = name.substring(extPosition);
            } else {
                prefix = name;
                extension = "";
            }

            while (!overwrite && file.exists()) {
                file = new File(tempDirectory + prefix + "(" + (i++) + ")" + extension);
            }
        }
    }

    protected void downloadFileWithParts(URL url) throws Exception {

        if (!isCancelled()) {

            // Probed once per task; without a Content-Range answer the length stays null.
            if (fileLength == null) {
                setFileLength(url);
            }

            // Truncates an existing file of that name, which can only happen with overwrite set,
            // because otherwise setUniqueFileName picked a free name.
            output = new BufferedOutputStream(new FileOutputStream(file));

            // Runs at least once, so an unknown length gives a single unranged request; a known
            // length repeats until currentOffset reaches fileLength or the task is cancelled.
            do {
                downloadFilePart(url);
            } while (!isCancelled() && fileLength != null && currentOffset < fileLength);
        }
    }

    protected void downloadFilePart(URL url) throws Exception {

        Log.d(TAG, "download url " + url);
        // Each part opens its own connection.
        HttpURLConnection connection = BaseUtils.getHttpConection(url);

        if (fileLength != null) {

            // First part only: report the total length and fix the part size for the rest of the
            // download.
            if (partSize == 0) {
                downloadFileReceiver.onStartDownload(fileLength.intValue());
                partSize = getPartSize();
            }

            // The last part is cut to what remains: a length of 1,200,000 with parts of 500,000
            // gives 500,000, 500,000, then 200,000.
            currentPartSize = Math.min(partSize, fileLength - currentOffset);

            // Range ends are inclusive, so offset 500,000 with size 500,000 requests
            // bytes=500000-999999.
            String downloadRange = "bytes=" + currentOffset + "-" + (currentOffset + currentPartSize - 1);
            connection.setRequestProperty("Range", downloadRange);
            Log.d(TAG, "download range: " + downloadRange);
        }

        input = new BufferedInputStream(connection.getInputStream());

        int count;
        // Reads until the response ends and counts the bytes actually received, not the requested
        // part size, so currentOffset matches what was written.
        while (!isCancelled() && (count = input.read(data)) != -1) {
            output.write(data, 0, count);
            currentOffset += count;
        }

        if (fileLength != null) {
            // Progress is published once per part, as the total bytes so far cast to int.
            publishProgress((int)currentOffset);
        }

        // Flushing after each part puts every completed part on disk before the next request.
        output.flush();
        input.close();

        Log.d(TAG, "file part downloaded");
    }

    protected void setFileLength(URL url) throws Exception {

        HttpURLConnection connection = BaseUtils.getHttpConection(url);
        // A one-byte range makes the server answer with a header such as "bytes 0-0/12345".
        // Splitting on space, dash and slash gives bytes, 0, 0, 12345, and the last piece is the
        // total. A non-numeric total throws, which doInBackground catches as a failed download.
        connection.setRequestProperty("Range", "bytes=0-0");
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange != null) {
            String[] contentRangeElems = contentRange.split(" |-|/");
            fileLength = Long.parseLong(contentRangeElems[contentRangeElems.length - 1]);
            Log.d(TAG, "File length: " + fileLength);
        } else {
            Log.w(TAG, "Content-Range is null");
        }
        connection.disconnect();
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "cancel download of file: " + name);
        // The receiver is told first; then the streams the background work may still hold are
        // closed, and doInBackground's finally block may close them again.
        downloadFileReceiver.onCancelled(this);

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {

        // The file exists only if setUniqueFileName ran and no exception deleted it.
        if (file != null && file.exists()) {
            Log.d(TAG, "downloaded: " + file.length());

            // With a known length, a size mismatch is reported as null while the file stays on
            // disk; with an unknown length any existing file is accepted.
            if (fileLength != null && file.length() != fileLength) {
                Log.d(TAG, "file corrupted");
                downloadFileReceiver.onPostExecute(this, null);
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    // setReadable first appeared in API 9, hence the version check; passing false
                    // for ownerOnly makes the file readable by all users.
                    file.setReadable(true, false);
                }

                downloadFileReceiver.onPostExecute(this, file);
            }
        } else {
            Log.d(TAG, "file not exists");
            downloadFileReceiver.onPostExecute(this, null);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Forwards only the first value, the byte count sent by publishProgress.
        downloadFileReceiver.onProgressUpdate(values[0]);
    }

    /*
    * Getters and setters
    * */

    public String getTempDirectory() {
        return tempDirectory;
    }

    public void setTempDirectory(String tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
