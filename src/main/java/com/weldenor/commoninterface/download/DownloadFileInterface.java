/*
 * Declares a handler for a finished download's path and a current-key setter.
 */
package com.weldenor.commoninterface.download;

public interface DownloadFileInterface {

	public void handleDownloadComplete(String filePath);

	public void setCurrent(String key);
}
