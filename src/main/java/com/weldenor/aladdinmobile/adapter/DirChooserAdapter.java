/*
 * Directory adapter for choosing a move target. Entries flagged hidden-for-moving cannot be
 * clicked and are drawn under an overlay, with their icon faded to alpha 60 of 255.
 */
package com.weldenor.aladdinmobile.adapter;

import android.view.View;

import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.commoninterface.models.DirEntry;

public class DirChooserAdapter extends DirAdapter {

	public DirChooserAdapter(SimpleEntryListActivity simpleEntryListActivity,
			boolean dirOnly) {
		super(simpleEntryListActivity, dirOnly);
	}

	@Override
	public boolean isEnabled(int position) {
		return !list.get(position).isHiddenForMoving();
	}

	@Override
	protected void updateEnabled(ViewHolder holder, DirEntry entry) {
		// Runs last in getView, so it overrides any icon alpha set earlier.
		holder.overlay
				.setVisibility(entry.isHiddenForMoving() ? View.VISIBLE
						: View.INVISIBLE);
		holder.entryType.setImageAlpha(entry.isHiddenForMoving() ? 60 : 255);
	}
}
