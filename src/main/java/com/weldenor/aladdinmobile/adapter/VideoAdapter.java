/*
 * Sets up the detail-list adapter for video entries with its layouts and placeholder icon, and
 * picks each row's description by view type.
 */
package com.weldenor.aladdinmobile.adapter;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.models.DirEntry;

public class VideoAdapter extends DetailItemsAdapter {

	public VideoAdapter(SimpleMediaListActivity activity) {
		super(activity, R.layout.media_list, R.layout.video_list_item, false);
	}

	@Override
	protected int getDefaultIcon() {
		return R.drawable.nas_movie;
	}

	@Override
	protected String getDescription(DirEntry entry, DLNA.ViewType viewType) {
		String descripton = "";
		
		// The single-argument setList passes a null view type, which gets no description.
		if (viewType != null)
		switch (viewType) {
			// All-videos view always shows the video description. Folder view shows it for files
			// and the content count for folders, and other view types get an empty string.
			case ALL_VIDEOS:
				descripton=entry.getVideoDescription(activity);
				break;

			case FOLDERS:
				descripton = (entry.isFile())? entry.getVideoDescription(activity): String.valueOf(entry.countContent());
				break;
			default:
				break;
		}

		return descripton;
	}


}
