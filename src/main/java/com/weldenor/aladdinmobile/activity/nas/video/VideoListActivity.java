/*
 * Lists video files and folders from the DLNA source on the shared media list screen. Once DLNA is
 * ready, it attaches a video adapter and loads the listing, keeping only the entries the filter
 * accepts.
 */
package com.weldenor.aladdinmobile.activity.nas.video;

import android.os.Bundle;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.adapter.VideoAdapter;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.models.DirEntry;

public class VideoListActivity extends SimpleMediaListActivity {
	private static final String TAG = VideoListActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Videos, R.layout.media_list, DLNA.MediaType.VIDEOS, DLNA.ViewType.FILES);
	}

	@Override
	protected void handleDLNAReady() {
		super.handleDLNAReady();
		setAdapterOnListView(new VideoAdapter(this));
		reload(null);
	}

	@Override
	public boolean applyFilter(DirEntry dirEntry) {
		// Directories pass along with video files, so folders stay in the listing next to videos.
		return dirEntry.isVideoType() || dirEntry.isDirectory();
	}
}
