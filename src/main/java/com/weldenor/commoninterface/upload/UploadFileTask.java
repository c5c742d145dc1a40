/*
 * Background task that uploads a local file in blocks, optionally first asking the server to
 * create the file. Each block is then posted to a write URL that carries the current byte offset.
 * The offset is the shared state: it starts at the already-sent count, advances by each block
 * read, is published as progress, and builds the next connection's URL. When onPostExecute runs
 * with OK or ERROR, the local file and its parent directory are deleted and the UploadHandler is
 * told the outcome.
 */
package com.weldenor.commoninterface.upload;

import com.weldenor.commoninterface.http.InternetBoxClient;
import com.weldenor.commoninterface.models.MyAsyncTask;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

public class UploadFileTask extends MyAsyncTask<String, Long, UploadResultStatus> {
    private static final String TAG = "UploadFileTask";

    private String url;
    private String source;
    private int partSize;
    /**
     * Bytes expected in the next block, capped at partSize. Zero means no new output stream is
     * opened.
     */
    private int currentPartSize;
    /**
     * Byte offset into the source file. It is also sent as the offset query parameter.
     */
    private long currentOffset = 0;
    private boolean createFile;

    private long uploadId;
    private String name;
    private String path;

    private InputStream input;
    private OutputStream output;

    private UploadHandler uploadHandler;
    private URI uriCreate;
    private URI uriUpload;

    private String diskName;

    /**
     * A sent value above zero resumes an upload: the create request is skipped and reading starts
     * at that offset. uploadBlockSize sets both the read buffer size and the block length.
     */
    public UploadFileTask(long uploadId, String url, String source, String name, String path,
                          String diskName, UploadHandler uploadHandler, long sent, long size, int uploadBlockSize) {
        this.url = url;
        this.uploadId = uploadId;
        this.source = source;
        this.diskName = diskName;
        this.uploadHandler = uploadHandler;
        this.name = name;
        this.path = path;
        this.partSize = uploadBlockSize;
        currentPartSize = partSize;
        try {
            if (sent > 0) {
                //here we go initialize only uriUpload
                currentOffset = sent;
                createFile = false;
            } else {
                currentOffset = 0;
                uriCreate = new URL(url + "?action=create").toURI();
                createFile = true;
                Log.i(TAG, "Starting URL=" + uriCreate.toASCIIString());
            }
            // Built in both branches, since every block goes through this write URL.
            // setupConnection appends the offset to it.
            uriUpload = new URL(url + "?action=write&flags=1").toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            Log.d(TAG, "Exception in UploadFileTask: " + e.getMessage());
        }
    }

    /**
     * Opens a new POST connection for the block starting at currentOffset. For example, offset
     * 4096 gives the write URL plus &offset=4096.
     */
    private HttpURLConnection setupConnection() throws IOException {
        URL url = new URL(uriUpload + "&offset=" + currentOffset);
        HttpURLConnection urlConnection = BaseUtils.getHttpConection(url);
        urlConnection.setRequestProperty("Content-Type", "application/octetstream");
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        return urlConnection;
    }

    @Override
    protected UploadResultStatus doInBackground(String... strings) {
        UploadResultStatus result = UploadResultStatus.OK;
        try {
            // The create request must return JSON whose hc field is 200. Otherwise the task
            // returns ERROR before any file data is sent.
            if (createFile) {
                //creating here
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpGet method = new HttpGet(uriCreate);
                org.apache.http.client.HttpClient client = InternetBoxClient.getDefaultClient(false, true);
                String response = client.execute(method, responseHandler);
                //checking here (if request was OK)
                if (response == null) {
                    Log.w(TAG, "Response is null");
                    result = UploadResultStatus.ERROR;
                    return result;
                }
                JSONObject json = new JSONObject(response);
                if (!json.optString("hc").equals("200")) {
                    result = UploadResultStatus.ERROR;
                    return result;
                }
            }
            //uploading here
            HttpURLConnection conn = setupConnection();
            conn.connect();
            File sourceFile = new File(source);
            long length = sourceFile.length();
            input = new FileInputStream(sourceFile);
            output = new DataOutputStream(conn.getOutputStream());
            byte[] buffer = new byte[partSize];
            int read;
            // When resuming, the bytes the server already has are skipped so the first read starts
            // at the offset.
            if (currentOffset > 0) {
                input.skip(currentOffset);
            }
            // One pass per block: read up to partSize bytes, write them, read the server reply,
            // then open the next connection at the new offset.
            while (!isCancelled() && currentOffset < length) {
                Log.d(TAG,"try to write ");
                if (!isCancelled() && (read = input.read(buffer)) != -1) {
                    currentOffset += read;
                    if (!isCancelled()) {
                        Log.d(TAG, "write "+ read);
                        output.write(buffer, 0, read);
                    }
                }
                // Example: length 10000, partSize 4096, offset 8192 after two blocks gives
                // currentPartSize 1808. At offset 10000 it becomes 0.
                if (currentOffset + partSize < length) {
                    currentPartSize = partSize;
                } else {
                    currentPartSize = (int) (length - currentOffset);
                }
                // Reading the response completes this block's request. A line starting with "hc,
                // split on a colon followed by a tab, must carry 200 for the block to count as
                // accepted.
                InputStream responce = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(responce);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String buff;
                boolean rc = false;
                while ((buff = reader.readLine()) != null) {
                    if (buff.trim().startsWith("\"hc")) {
                        String rcCode = buff.trim().split(":\t")[1].trim();
                        if (rcCode.equals("200")) {
                            rc = true;
                        }
                    }
                }
                responce.close();
                output.flush();
                conn.disconnect();
                if (!rc) {
                    result = UploadResultStatus.ERROR;
                    return result;
                }
                // Progress is the total number of bytes sent so far, not the size of this block.
                publishProgress(currentOffset);
                //open new connection, data is tansmitted successfully part by part
                conn = setupConnection();
                // No output stream is opened once the last block has gone or the task is
                // cancelled. The loop condition then ends the upload.
                if (!isCancelled() && currentPartSize > 0) {
                    output = new DataOutputStream(conn.getOutputStream());
                }
            }
            if (isCancelled()) {
                Log.d(TAG, "task cancelled");
            }
            Log.d(TAG, "file upload process completed");
        } catch (Exception ex) {
            result = UploadResultStatus.ERROR;
            Log.w(TAG, "Exception: " + ex.getMessage());
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException ex) {
                Log.d(TAG, "Exception: " + ex.getMessage());
            }
            try {
                if (input != null) input.close();
            } catch (IOException ex) {
                Log.d(TAG, "Exception: " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Deletes the source file, then its parent directory. File.delete returns false for a
     * non-empty directory, so the second step succeeds only when nothing else is left in it.
     */
    private void cleanup() {
        if (source != null) {
            boolean success = new File(source).delete();
            Log.d(TAG, "deleted file =" + success);
            success = new File(source).getParentFile().delete();
            Log.d(TAG, "deleted file parent =" + success);
        }
    }

    @Override
    protected void onPostExecute(UploadResultStatus result) {
        // Both outcomes remove the local copy. doInBackground never returns SUSPENDED, and it has
        // no case here.
        switch (result) {
            case OK:
                cleanup();
                uploadHandler.onUploadComplete(uploadId, name, path, diskName, url);
                break;
            case ERROR:
                cleanup();
                uploadHandler.onUploadError(uploadId, name, path, url);
                break;
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // values[0] is the cumulative byte offset published after each accepted block.
        uploadHandler.onUploadProgress(uploadId, name, path, values[0]);
    }
}
