/*
 * Reports the outcome of an image download, together with an integer hue colour.
 */
package com.weldenor.aladdinmobile.events;

public interface ImageDownloadResultListener {
	 void onTaskCompletedError(int hueColor);
	 void onTaskCompletedSuccess(int hueColor, String url);
}
