/*
 * Home-menu entry that toggles the media player service between play and pause instead of opening
 * an activity. It is enabled only when the base flag is set and the service exists with a track
 * loaded.
 */
package com.weldenor.aladdinmobile.model;

import android.content.Context;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;

/**
 * Item of the menu to play and pause the loaded track
 */
public class MediaMenuItem extends MenuItem {

	public MediaMenuItem(Context context) {
		// The activity class is null because redirect is overridden and never navigates.
		super(R.string.PlayPause, R.drawable.ticon_play_small, null, context);
	}
	
	@Override
	public boolean isEnabled() {
		boolean result = false;
		if(super.isEnabled()) {
			MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
			if (mediaPlayerService != null && mediaPlayerService.isTrackLoaded())
				result = true;
		}
		return result;
	}
	
	@Override
	public void redirect(AladdinActivity activity, boolean keepInHistory) {
		// isEnabled has already checked the service for null and a loaded track; the activity and
		// keepInHistory arguments are not used.
		if (isEnabled()) {
			MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
			if (mediaPlayerService.isPlaying()) {
				mediaPlayerService.pause();
			} else {
				mediaPlayerService.start();
			}
			
			// Notify play/pause change
			AladdinEventBus.send(EventConstants.MEDIA_PLAY_PAUSE);
		}
	}

}
