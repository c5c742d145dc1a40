/*
 * Sets up the detail-list adapter for music entries with its own layouts and placeholder icon. It
 * builds each row's description from the view type and the entry's artist and album.
 */
package com.weldenor.aladdinmobile.adapter;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseTextUtils;

public class MusicAdapter extends DetailItemsAdapter {

	public MusicAdapter(SimpleMediaListActivity activity) {
		super(activity, R.layout.media_list, R.layout.music_list_item, false);
	}

	@Override
	protected int getDefaultIcon() {
		return R.drawable.nas_music;
	}

	@Override
	protected String getDescription(DirEntry entry, DLNA.ViewType viewType) {

		String description = "";

		// Folder view returns early with the file description or the folder's content count; every
		// other view type, and a null one, falls through to the artist and album text.
		if (viewType != null)
			switch (viewType) {
			case FOLDERS:
				description = entry.isFile() ? entry.getDescription(activity) : String.valueOf(entry.countContent());
				return description;
			default:
				break;
			}

		String artist = entry.getArtist();
		String album = entry.getAlbum();

		if (!BaseTextUtils.isBlank(artist)) {
			artist += "\n";
		} else {
			artist = "";
		}

		// The album is left out when there is no view type, when the view is ALBUMS, or when the
		// album is blank.
		if (viewType == null || viewType.equals(DLNA.ViewType.ALBUMS) || BaseTextUtils.isBlank(album)) {
			album = "";
		}

		// With artist "A" and album "B" in a non-album view the result is "A\n - B"; a blank album
		// gives "A\n", and a blank artist gives just "B" with no separator.
		description = new StringBuilder().append(artist).append((!BaseTextUtils.isBlank(artist) && !BaseTextUtils.isBlank(album)) ? " - " : "").append(album).toString();

		return description;
	}
}
