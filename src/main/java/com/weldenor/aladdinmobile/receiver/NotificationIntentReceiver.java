/*
 * Maps four app-defined action strings (pause/play, next, previous, close) to calls on the shared
 * media player service. Other actions, and any broadcast that arrives while no service is
 * connected, are dropped.
 */
package com.weldenor.aladdinmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;

public class NotificationIntentReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context ctx, Intent intent) {
        MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
        if (mediaPlayerService != null) {
            if (intent.getAction().equals("com.weldenor.aladdinmobile.PAUSE_PLAY")) {
                mediaPlayerService.onPlayClick(true);
            } else if (intent.getAction().equals("com.weldenor.aladdinmobile.NEXT")) {
                mediaPlayerService.onNextClick();
            } else if (intent.getAction().equals("com.weldenor.aladdinmobile.PREV")) {
                mediaPlayerService.onPrevClick();
            } else if (intent.getAction().equals("com.weldenor.aladdinmobile.CLOSE")) {
                // CLOSE goes to a call that pauses and cancels the notification, not to
                // onPlayClick.
                mediaPlayerService.pauseAndCancelNotification();
            }
        }
    }
}
