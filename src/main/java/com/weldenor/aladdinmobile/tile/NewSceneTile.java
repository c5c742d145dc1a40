/*
 * Shows a tile that opens AddSceneActivity when tapped, with an icon that loops a flipping
 * animator. The root view's click goes to NewSceneClickListener, so the tile's own onClick is left
 * empty. The tile unregisters itself when the scenes activity reports it was destroyed. Colour
 * setters, copying and JSON matching do nothing, and the label comes from a string resource.
 */
package com.weldenor.aladdinmobile.tile;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AddSceneActivity;

import org.json.JSONObject;

public class NewSceneTile extends BasicTile {

    public NewSceneTile(String id,Context context, ViewGroup rooViewGroup) {
        super(id, context, rooViewGroup, false);
        type = TileType.NEWSCENE;
        // Builds the view here; the hasDevicesMenu argument to the base is always false for this
        // tile.
        initRootView(context, rooViewGroup);
    }

    @Override
    public void updateStatus() {
        /* NOT USED IN THIS TILE */
    }

    @Override
    public String getLabel() {
        // Read from resources on each call rather than stored.
        return context.getString(R.string.NewSceneTitle);
    }

    @Override
    public void setBackgroundColor(int color) {
        /* NOT USED IN THIS TILE */
    }

    @Override
    public void setForegroundColor(int color) {
        /* NOT USED IN THIS TILE */
    }

    public boolean isNewTypeTile() {
        return true;
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.new_scene_tile;
    }

    @Override
    public View getRootViewCopy(RelativeLayout rootViewGroup) {
        return null;
    }

    @Override
    public boolean equalsToJSON(JSONObject compareTo) {
        // Never equal to a saved entry, so this tile is not restored from JSON.
        return false;
    }

    @Override
    public void onClick(View view) {
        /* NOT USED IN THIS TILE */
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        // The base handles the event first, then this tile unregisters on
        // ACTIVITY_DESTROYED_SCENES; other events need nothing more here.
        super.onEvent(eventId, params, isBroadcasted);

        switch (eventId) {
            case EventConstants.ACTIVITY_DESTROYED_SCENES:
                unregister();
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void initRootView(Context context, ViewGroup rootViewGroup) {
        super.initRootView(context, rootViewGroup);
        rootView.setBackgroundColor(0xffEDEDED);

        final ImageView iv = (ImageView) rootView.findViewById(R.id.icon);

        // Loaded fresh for each initRootView; the 4000 ms duration and infinite repeat set below
        // override those in the resource, and it starts right away whether or not the view is
        // shown yet.
        final ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.flipping);
        anim.setTarget(iv);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setDuration(4000);
        anim.start();

        // Replaces the tile's own onClick as the click handler, which is why that override is
        // empty.
        rootView.setOnClickListener(new NewSceneClickListener());
    }

    public class NewSceneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View vi) {
            Intent intent = new Intent(context, AddSceneActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }
}
