/*
 * Fits the child view with id video inside this layout so that it keeps the playing video's
 * proportions. When the container's size changes, or when refreshVideoView() is called, it reads
 * the video's width and height from the media player service. It scales them to the container with
 * a shared utility and writes the result into the child's layout params. Nothing changes while the
 * service is absent, the video size is zero, or the child is missing.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;
import com.weldenor.commoninterface.utils.BaseImageUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public class ResizingVideoContainer extends RelativeLayout {
    private static final String TAG = "ResizingVideoContainer";

    public ResizingVideoContainer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResizingVideoContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizingVideoContainer(final Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips callbacks where the size is unchanged, for example 1080x600 to 1080x600.
        if ((w != oldw) || (h != oldh)) {
            resizeVideoView(w, h);
        }
    }

    /**
     * Needs API 17 or newer for the rotation key and a non-blank url; the value read is only
     * logged.
     */
    private void checkVideoRotation(final String url) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (!BaseTextUtils.isBlank(url))) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url);
            final String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            CrashlyticsLog.e(TAG, "Rotation: " + rotation);
        }
    }

    private void resizeVideoView(final int videoContainerWidth, final int videoContainerHeight) {
        CrashlyticsLog.d(TAG, "videoContainer max size: " + videoContainerWidth + " x " + videoContainerHeight);

        final MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
        if (mediaPlayerService != null) {
            final int videoWidth = mediaPlayerService.getVideoWidth();
            final int videoHeight = mediaPlayerService.getVideoHeight();

            CrashlyticsLog.d(TAG, "video original size: " + videoWidth + " x " + videoHeight);

            // A zero width or height means the video size is not known yet, so scaling is skipped.
            if ((videoHeight != 0) && (videoWidth != 0)) {
                final View videoView = findViewById(R.id.video);
                if (videoView != null) {

                    final Point scaledFrame =
                        BaseImageUtils.getScaledSize(videoWidth, videoHeight, videoContainerWidth, videoContainerHeight);

                    final LayoutParams lp = (LayoutParams) videoView.getLayoutParams();
                    lp.width = scaledFrame.x;
                    lp.height = scaledFrame.y;

                    final View finalVideoView = videoView;
                    // The params object is changed at once, but setLayoutParams runs in a later
                    // message on the view's handler, outside this size-change callback.
                    getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalVideoView.setLayoutParams(lp);
                            }
                        });

                    CrashlyticsLog.d(TAG, "video resized " + scaledFrame.x + " x " + scaledFrame.y);
                }
            }
        }
    }

    /**
     * Re-runs the fit at the current size. This is needed when the video's dimensions change while
     * the container keeps its size, because onSizeChanged would not fire.
     */
    public void refreshVideoView() {
        resizeVideoView(getWidth(), getHeight());
    }
}
