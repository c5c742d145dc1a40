/*
 * Lists photos from the NAS over DLNA. Once DLNA is ready, it attaches a list adapter and reloads
 * with no path argument, and its filter keeps only image entries and directories.
 */
package com.weldenor.aladdinmobile.activity.nas.image;

import android.os.Bundle;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.adapter.VideoAdapter;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.models.DirEntry;

public class ImageListActivity extends SimpleMediaListActivity {
	private static final String TAG = "ImageListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Photos, R.layout.media_list, DLNA.MediaType.VIDEOS,
				DLNA.ViewType.FILES);
	}

	@Override
	protected void handleDLNAReady() {
		super.handleDLNAReady();

		setAdapterOnListView(new VideoAdapter(this));
		reload(null);
	}

	@Override
	public boolean applyFilter(final DirEntry entry) {
		// Directories pass the filter so subfolders can still be opened; other non-image files are
		// dropped.
		return entry.isImageType() || entry.isDirectory();
	}

}
