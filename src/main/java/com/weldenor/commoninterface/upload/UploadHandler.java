/*
 * Callbacks an upload task uses to report completion, failure and byte progress, each keyed by
 * upload ID.
 */
package com.weldenor.commoninterface.upload;

public interface UploadHandler {
    void onUploadComplete(long uploadId, String fileName, String path, String diskName, String url);

    void onUploadError(long uploadId, String fileName, String path, String url);

    void onUploadProgress(long uploadId, String fileName, String path, long progress);
}
