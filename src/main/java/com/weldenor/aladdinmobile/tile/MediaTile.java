/*
 * Play/pause tile for the shared media player service. A tap toggles playback, and the tile shows
 * the current track name with a play or pause icon. Every access to the service is guarded by
 * isEnabled, which also requires a service instance with a loaded track. getRootView refreshes the
 * status before returning the view, so the view matches playback whenever it is fetched. The copy
 * view mirrors the icon, text and selection state.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.models.DirEntry;

import java.util.ArrayList;

public class MediaTile extends BasicTile {
    private TextView textView;
    private ImageView imageView;

    public MediaTile(String id, Context context, ViewGroup parent, boolean isMainDashboard) {
        super(id, context, parent, isMainDashboard);
        this.type = TileType.MEDIA;
        initRootView(context, parent);
    }

    @Override
    public View getRootView() {
        updateStatus();
        return rootView;
    }


    @Override
    public String getLabel() {
        // Before initRootView has set textView, the label falls back to the MediaControl string;
        // after that it is whatever track name updateStatus last wrote.
        return (textView == null) ? context.getString(R.string.MediaControl) : textView.getText().toString();
    }


    @Override
    public void onClick(View view) {
        if (isEnabled()) {
            MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
            // Toggles from the live player state rather than from the icon, then redraws so the
            // icon follows.
            if (mediaPlayerService.isPlaying()) {
                mediaPlayerService.pause();
            } else {
                mediaPlayerService.start();
            }
            updateStatus();
        }
    }

    @Override
    public void updateStatus() {
        if (isEnabled()) {
            MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
            DirEntry current = mediaPlayerService.current();
            boolean play = mediaPlayerService.isPlaying();
            // Index 1 (pause) while playing and index 0 (play) when paused, matching the order in
            // which initRootView adds them.
            imageView.setImageDrawable(drawables.get(play ? 1 : 0));
            textView.setText(current.getName());
            textView.setSelected(true);
            if (!play)
                textView.clearAnimation();

        }

    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }
        MediaPlayerService mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
        // The null check lets onClick and updateStatus use the service without checking again.
        // When the tile is disabled, updateStatus leaves the previous icon and text in place.
        return mediaPlayerService != null && mediaPlayerService.isTrackLoaded();
    }

    @Override
    protected void initRootView(final Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        textView = (TextView) rootView.findViewById(R.id.label);
        imageView = (ImageView) rootView.findViewById(R.id.icon);
        drawables = new ArrayList<>();
        drawables.add(context.getResources().getDrawable(R.drawable.ticon_play));
        drawables.add(context.getResources().getDrawable(R.drawable.ticon_pause));
        tileBackground = new TileBackground(context, theme);
        rootView.setBackground(tileBackground);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        setForegroundColor(theme.getForegroundColor());
    }

    @Override
    public View getRootViewCopy(RelativeLayout parent) {
        super.getRootViewCopy(parent);
        rootViewCopy.setBackground(tileBackground);
        ((ImageView) rootViewCopy.findViewById(R.id.icon)).setImageDrawable(imageView.getDrawable());
        TextView label = (TextView) rootViewCopy.findViewById(R.id.label);
        label.setText(textView.getText());
        // Copies the selected state so the copy's label behaves like the original's.
        label.setSelected(textView.isSelected());
        setForegroundColor(theme.getForegroundColor());
        return rootViewCopy;
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.media_tile;
    }


}
