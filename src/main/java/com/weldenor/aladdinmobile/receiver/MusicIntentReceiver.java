/*
 * Turns system media-button, headset-plug and becoming-noisy broadcasts into calls on the shared
 * media player service. The service is fetched from the connector's static field on each
 * broadcast. While no service is connected, a broadcast is only logged and otherwise ignored.
 * Buttons act on key-down only, and the four play/pause-style keys share one call.
 */
package com.weldenor.aladdinmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public class MusicIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "MusicIntentReceiver";


    @Override
    public void onReceive(Context ctx, Intent intent) {
        String intentAction = intent.getAction();

        CrashlyticsLog.i(TAG, "Got broadcast: " + intentAction);

        // Read on each broadcast rather than cached, because the connector sets it back to null
        // when the service is stopped.
        MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
        if (mediaPlayerService != null) {
            if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int keycode = event.getKeyCode();
                    CrashlyticsLog.i(TAG, "With key: " + keycode);
                    int action = event.getAction();
                    // A press arrives as a down event and an up event; acting only on ACTION_DOWN
                    // makes one press trigger one action rather than two.
                    if (action == KeyEvent.ACTION_DOWN) {
                        switch (keycode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                // All four keys make the same onPlayClick(true) call; the key code
                                // itself is not passed on.
                                mediaPlayerService.onPlayClick(true);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                mediaPlayerService.onNextClick();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                mediaPlayerService.onPrevClick();
                                break;
                        }
                    }
                }
            } else if (intentAction.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && intent.getIntExtra("state", 0) == 1) {
                // Plugging a headset in (state 1) starts playback when it is stopped; unplugging
                // (state 0) leaves the pause that AUDIO_BECOMING_NOISY made.
                if (!mediaPlayerService.isPlaying()) {
                    mediaPlayerService.start();
                }
            } else if (intentAction.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Guarded so a noisy event while playback is already paused or stopped makes no
                // call.
                if (mediaPlayerService.isPlaying()) {
                    mediaPlayerService.pause();
                }
            }
        }
    }
}
