/*
 * Receives the decoded image, or a failure, from an image download.
 */
package com.weldenor.aladdinmobile.events;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onSuccess(Bitmap image);
    void onFailure(Exception e);
}
