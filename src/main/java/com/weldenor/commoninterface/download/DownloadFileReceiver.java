/*
 * Receives DownloadFileAsyncTask events: start with total length, byte progress, cancellation, and
 * the final file or null on failure.
 */
package com.weldenor.commoninterface.download;

import java.io.File;

public interface DownloadFileReceiver {

	public void onStartDownload(int fileLength);

	public void onProgressUpdate(Integer currentProgress);

	public void onCancelled(DownloadFileAsyncTask asyncTask);

	public void onPreExecute();

	public void onPostExecute(DownloadFileAsyncTask asyncTask, File file);

}
