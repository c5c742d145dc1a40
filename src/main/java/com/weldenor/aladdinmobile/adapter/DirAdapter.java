/*
 * Concrete list adapter for NAS directory rows, using the dir_list and nas_list_item layouts.
 * Descriptions come from the entry itself, and files with no known icon get the generic file icon.
 */
package com.weldenor.aladdinmobile.adapter;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.models.DirEntry;

public class DirAdapter extends DetailItemsAdapter {

	public DirAdapter(SimpleEntryListActivity simpleEntryListActivity,
			boolean dirOnly) {
		super(simpleEntryListActivity, R.layout.dir_list, R.layout.nas_list_item, dirOnly);
	}

	@Override
	protected String getDescription(DirEntry entry, DLNA.ViewType viewType) {
		return entry.getDescription(activity);
	}

	@Override
	protected int getDefaultIcon() {
		return R.drawable.nas_file;
	}

}
