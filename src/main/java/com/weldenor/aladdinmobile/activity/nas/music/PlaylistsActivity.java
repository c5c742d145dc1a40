package com.weldenor.aladdinmobile.activity.nas.music;

import android.os.Bundle;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaListActivity;
import com.weldenor.aladdinmobile.adapter.MusicAdapter;
import com.weldenor.aladdinmobile.http.DLNA;

/**
 * Lists the DLNA music playlists with the music row adapter. Nothing in the app starts it: the
 * music menu offers Artists, Albums and Songs, and no tile or menu item names it.
 */
public class PlaylistsActivity extends SimpleMediaListActivity {
	private static final String TAG = "PlaylistsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Playlists, R.layout.media_list, DLNA.MediaType.MUSIC,
				DLNA.ViewType.PLAYLISTS);
	}

	@Override
	protected void handleDLNAReady() {
		super.handleDLNAReady();

		setAdapterOnListView(new MusicAdapter(this));
		reload(null);
	}

}
