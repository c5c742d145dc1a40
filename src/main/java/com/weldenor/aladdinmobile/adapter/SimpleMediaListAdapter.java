/*
 * Base for media list adapters over directory entries. It stores the current DLNA view type with
 * each list update and leaves rows, icons, descriptions and thumbnail size to subclasses.
 * Selection and section-change callbacks from the generic list adapter are forwarded to the owning
 * activity.
 */
package com.weldenor.aladdinmobile.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.adapters.SimpleListAdapter;
import com.weldenor.commoninterface.models.DirEntry;

import java.util.List;

public abstract class SimpleMediaListAdapter extends SimpleListAdapter<DirEntry> {

	protected SimpleEntryListActivity activity;
	protected DLNA.ViewType viewType;

	public SimpleMediaListAdapter(SimpleEntryListActivity activity, int resSelectedRowBackground) {
		super(activity, resSelectedRowBackground);

		this.activity = activity;
	}

	@Override
	public void setList(List<DirEntry> list) {
		// The one-argument form sets the view type to null and marks loading as done.
		setList(list, null, true);
	}

	public void setList(List<DirEntry> list, DLNA.ViewType viewType) {
		setList(list, viewType, true);
	}

	/**
	 * The view type is stored before the list is passed on, and both happen under the same lock.
	 */
	public synchronized void setList(List<DirEntry> list, DLNA.ViewType viewType, boolean done) {
		this.viewType = viewType;

		super.setList(list, done);
	}

	/**
	 * False whenever no view type is set.
	 */
	public boolean isViewType(DLNA.ViewType type) {
		return (viewType != null && viewType.equals(type));
	}

	protected abstract int getDefaultIcon();

	protected abstract String getDescription(DirEntry entry, DLNA.ViewType viewType);

	@Override
	public abstract View getView(int position, View convertView, ViewGroup root);

	public abstract int getThumbSize();

	/**
	 * Both album header hooks default to false for subclasses to override.
	 */
	public boolean showAlbumHeader() {
		return false;
	}

	public boolean showAlbumHeader(DLNA.ViewType viewType) {
		return false;
	}

	@Override
	protected void onSelectEntry() {
		activity.onSelectEntry();
		
	}
	
	@Override
	public void onSectionChangeFinish() {
		
		// When a section change finishes, the activity is told to disable its scroll position
		// handling.
		activity.setScrollPositionDisabled(true);
	}
}
