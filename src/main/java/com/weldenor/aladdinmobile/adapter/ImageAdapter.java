/*
 * Sets up the shared detail-list adapter for image entries. It supplies the list and row layouts,
 * the image placeholder icon and a description for each entry, which only the folder view fills
 * in.
 */
package com.weldenor.aladdinmobile.adapter;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.models.DirEntry;

public class ImageAdapter extends DetailItemsAdapter {

	public ImageAdapter(SimpleMediaListActivity activity) {
		super(activity, R.layout.media_list, R.layout.image_list_item, false);
	}

	@Override
	protected int getDefaultIcon() {
		return R.drawable.nas_image;
	}

	@Override
	protected String getDescription(DirEntry entry, DLNA.ViewType viewType) {
		String description="";
		
		// A null view type, from the single-argument setList, gets no description.
		if (viewType != null)
		switch (viewType) {
		case FOLDERS:
			// In folder view a file shows its own description and a folder shows its content count
			// as text, so a count of 12 becomes "12"; every other view type leaves the empty
			// string.
			description = entry.isFile() ? entry.getDescription(activity): String.valueOf(entry.countContent());
			break;

		default:
			break;
		}

		return description;
	}
}
