/*
 * Browses DLNA music, starting from a local menu of three entries: Artists, Albums and Songs. Each
 * entry points at the DLNA path of its view. viewType stays null while this menu is shown; picking
 * an entry sets it, and the base class then loads that view. Going back past a view's top level
 * returns to the menu, and going back from the menu leaves for the main or media menu.
 */
package com.weldenor.aladdinmobile.activity.nas.music;

import android.os.Bundle;
import android.view.View;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.MediaMenuActivity;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.adapter.MusicAdapter;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.aladdinmobile.http.DLNA.MediaType;
import com.weldenor.aladdinmobile.http.DLNA.ViewType;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicListActivity extends SimpleMediaListActivity {
	private static final String TAG = "MusicListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Music, R.layout.media_list, DLNA.MediaType.MUSIC, null);
	}

	@Override
	protected void handleDLNAReady() {
		super.handleDLNAReady();

		setAdapterOnListView(new MusicAdapter(this));
		// With no view type set, the local menu is shown instead of a server listing.
		if (viewType == null) {
			loadMusicViews();
		} else {
			reload();
		}
	}

	private void loadMusicViews() {
		// entriesLoaded is cleared while the list is rebuilt and set again only after the adapter
		// holds the entries.
		entriesLoaded = false;
		cleanupDownloads();
		findViewById(R.id.no_storage_device).setVisibility(View.GONE);
		findViewById(R.id.empty).setVisibility(View.GONE);
		List<DirEntry> entries = new ArrayList<DirEntry>();
		// The entries are built locally, not fetched; each carries its view's DLNA path and icon.
		entries.add(new DirEntry(
				getString(R.string.Artists),
				nasController.getDLNAPath(MediaType.MUSIC, ViewType.ARTISTS),
				R.drawable.nas_artist));
		entries.add(new DirEntry(
				getString(R.string.Albums),
				nasController.getDLNAPath(MediaType.MUSIC, ViewType.ALBUMS),
				R.drawable.nas_album));
		entries.add(new DirEntry(
				getString(R.string.Songs),
				nasController.getDLNAPath(MediaType.MUSIC, ViewType.SONGS),
				R.drawable.nas_music));
		setTitle();
		getAdapter().setList(entries, null);
		entriesLoaded = true;
		setAlphabetTrackVisibility();
		invalidateOptionsMenu();
		BaseTextUtils.overrideFontsForDefaultView(this);
		// Restoring the scroll position is enabled again before the adapter view position is
		// applied.
		scrollPositionDisabled = false;
		setAdapterViewPosition();
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void popCurrentPath() {
		cancelAsyncTask();
		nasController.popCurrentLocation();
		// An empty path means the top level was just left. From the local menu the activity exits
		// and clears the back stack: to the main menu when opened from home, otherwise to the
		// media menu. From a view it goes back to the local menu.
		if (nasController.getCurrentPathSize() == 0) {
			if (viewType == null) {
				Class<?> activityClass;
				if (fromHome) {
					activityClass = MainMenuActivity.class;
				} else {
					activityClass = MediaMenuActivity.class;
				}
				BaseNavigationUtils.changeActivityClearTop(this, activityClass);
			} else {
				viewType = null;
				loadMusicViews();
			}
		} else {
			reload(nasController.getCurrentPathLastPart());
		}
	}

	@Override
	protected void onDirectoryClick(DirEntry item) {
		// Only menu entries set viewType. An entry without an id is recognised by its localized
		// label and given that view's path as its id; an entry with an id is matched by path. An
		// entry that matches nothing leaves viewType null.
		if (viewType == null) {
			String id = item.getId();
			if (id == null) {
				String name = item.getName();
				if (name.equals(getString(R.string.Artists))) {
					item.setId(nasController.getDLNAPath(MediaType.MUSIC, ViewType.ARTISTS));
					viewType = ViewType.ARTISTS;
				} else if (name.equals(getString(R.string.Albums))) {
					item.setId(nasController.getDLNAPath(MediaType.MUSIC, ViewType.ALBUMS));
					viewType = ViewType.ALBUMS;
				} else if (name.equals(getString(R.string.Songs))) {
					item.setId(nasController.getDLNAPath(MediaType.MUSIC, ViewType.SONGS));
					viewType = ViewType.SONGS;
				}
			} else {
				if (id.equals(nasController.getDLNAPath(MediaType.MUSIC, ViewType.ARTISTS))) {
					viewType = ViewType.ARTISTS;
				} else if (id.equals(nasController.getDLNAPath(MediaType.MUSIC, ViewType.ALBUMS))) {
					viewType = ViewType.ALBUMS;
				} else if (id.equals(nasController.getDLNAPath(MediaType.MUSIC, ViewType.SONGS))) {
					viewType = ViewType.SONGS;
				}
			}
		}

		super.onDirectoryClick(item);
	}

}
