/*
 * Contract for a camera's privacy, recording and siren flags, its last snapshot image, and its
 * fullscreen and thumbnail stream addresses.
 */
package com.weldenor.aladdincore.model;

import android.graphics.Bitmap;
import android.net.Uri;

public interface Camera {
	public boolean isPrivacyOn();
	public boolean isRecording();
	public boolean isSirenOn();
	/**
	 * Takes a Base64-encoded image; the snapshot getter hands it back as a decoded bitmap.
	 */
	public void setSnapshotAsBase64String(String base64Image);
	public Bitmap getSnapshotAsBitmap();
	public void setFullscreenStreamUri(String streamUri);
	public void setThumbStreamUri(String thumbUri);
	public Uri getFullscreenStreamUri();
	public Uri getThumbStreamUri();
}
