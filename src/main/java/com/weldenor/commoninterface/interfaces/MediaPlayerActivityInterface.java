/*
 * Contract, extending BaseActivityInterface, that a media player screen implements. Through it,
 * other code can query state such as lockscreen, video stream and mute, and push updates such as
 * progress, title, play/pause control, volume, download progress and the error view. It also hands
 * out the SurfaceHolder that video is drawn on.
 */
package com.weldenor.commoninterface.interfaces;

import android.net.Uri;
import android.view.SurfaceHolder;

import com.weldenor.commoninterface.BaseActivityInterface;

public interface MediaPlayerActivityInterface extends BaseActivityInterface{
    public boolean isLockscreen();
    public boolean hasVideoStream();
    public void showAudioNotSupportedDialog(String extension, String currentDownloadLink);
    public void startFullScreenTimer();
    public boolean runFileInExternalApp(Uri uri, String mimetype, boolean errorShow);
    public void setCurrentIndex(int value);
    public void updateUI();
    public void onProgressivePlaybackError();
    public void updateProgress(int pos, int total, int bufferingPosition);
    public void updateTitle();
    public void setPlayPauseControl(boolean play);
    public void setErrorView(boolean show);
    public void setMuted(boolean setMuted);
    public boolean isMuted();
    public void resizeVideoViewIfNeeded();
    public void hideProgressDialog();
    public void updateAfterLoadMedia();
    public SurfaceHolder getSurfaceHolder();
    public void setDownloadProgress(int progress);
    public void setVolume(int val);
    public void downloadAlbumArt();
    public void setPlayerView();
}
