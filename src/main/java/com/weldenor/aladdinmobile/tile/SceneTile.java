/*
 * Runs a stored scene through RedisInterface when tapped and plays a press effect: the tile
 * shrinks and grows back, an "executing" text slides across, an overlay label fades in and out,
 * and a corner view shows for the duration. updateStatus, also run on each getRootView, reloads
 * the icon from IconAdapter.SCENE_ICONS by the scene's icon name, tints it with iconColor and sets
 * both labels. setForegroundColor keeps iconColor, the icon and any copy in step. toJSON and
 * equalsToJSON both use the scene ID under "SceneId", and the tile unregisters when the scenes
 * activity reports it was destroyed.
 */
package com.weldenor.aladdinmobile.tile;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.IconAdapter;
import com.weldenor.aladdinmobile.model.Icon;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.utils.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneTile extends BasicTile {

    public static final String SCENE_ID = "SceneId";
    public static final String DIALOG_TILE_MENU = "SceneTileMenuTAG";
    protected static final String TILE_ID = "SceneTileId";
    protected static final String SCENE_NAME = "SceneName";
    protected static final String TILE_SHORTCUT = "SceneTileShortcut";
    protected static final String SCENE_ICON_NAME = "SceneIconId";
    protected Scene scene;
    protected RedisInterface redis;
    private int iconColor;
    private ImageView iconImageView;
    private static final int ACTIVATE_ANIMATION_DURATION = 2000;
    private View executingView;
    private TextView executingTextView;
    private TextView executingLabel;

    /**
     * Zero means the executing text has not been measured yet; prepareActivateAnimation fills both
     * values on the first tap.
     */
    private int activateAnimationTranslation = 0;
    private int activateAnimationSatrtX = 0;
    private View cornerView;
    private TileBackground cornerBackground;

    public SceneTile(String id, Scene scene, RedisInterface redis, Context context, ViewGroup rooViewGroup) {
        super(id, context, rooViewGroup, false);
        type = TileType.SCENE;
        this.scene = scene;
        this.redis = redis;
        initRootView(context, rooViewGroup);
    }

    @Override
    public View getRootView() {
        // Refreshes icon and labels each time the view is handed out.
        updateStatus();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Cancels any animation from an earlier tap and resets positions before the scene is
        // activated and the new animation starts.
        prepareActivateAnimation();
        redis.activateScene(scene.getID());
        startActivateAnimation();
    }

    private void startActivateAnimation() {

        // Shrinks to 0.9 over 200 ms, then grows back to 1.0 over 200 ms. The listener is cleared
        // on the way back because a ViewPropertyAnimator keeps its listener, and onAnimationEnd
        // would otherwise start again and again.
        rootView.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rootView.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setListener(null)
                                .setDuration(200)
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .setDuration(200)
                .start();
        // Moves the text left by the tile width plus its own width over 2000 ms, starting from the
        // X set in prepareActivateAnimation.
        executingTextView.animate().translationXBy(activateAnimationTranslation)
                .setDuration(ACTIVATE_ANIMATION_DURATION)
                .start();
        // Overlay and label fade in over 500 ms, start fading out at 1000 ms and are hidden by
        // about 1500 ms.
        executingView.animate().alpha(1f).setDuration(500).start();
        executingLabel.animate().alpha(1f).setDuration(500).start();
        executingView.postDelayed(new Runnable() {

            @Override
            public void run() {
                executingView.animate().alpha(0).setDuration(500).start();
                executingLabel.animate().alpha(0).setDuration(500).start();
            }
        }, 1000);

        // The corner is hidden at 2000 ms, when the slide ends.
        cornerView.postDelayed(new Runnable() {

            @Override
            public void run() {
                cornerView.setVisibility(View.GONE);
            }
        }, ACTIVATE_ANIMATION_DURATION);
    }

    private void prepareActivateAnimation() {
        rootView.animate().cancel();
        executingTextView.animate().cancel();
        executingLabel.animate().cancel();
        executingView.animate().cancel();

        // Measured only once. Example: tile width 200 and text width 300 give a translation of
        // -200 - 300 = -500 and a start X of 200 - (300 - 200) / 4 = 175, so the text ends at
        // -325, fully off the left edge.
        if (activateAnimationTranslation == 0) {
            String executingText = context.getResources().getString(R.string.SceneExecuting);
            int width = (int) executingTextView.getPaint().measureText(executingText);
            // Text view and overlay get the same measured width so the overlay fits the text
            // exactly.
            executingTextView.getLayoutParams().width = width;
            executingView.getLayoutParams().width = width;
            executingTextView.setText(executingText);
            activateAnimationTranslation = -rootView.getWidth() - width;
            activateAnimationSatrtX = rootView.getWidth() - (width - rootView.getWidth()) / 4;

        }
        // Resets the position each tap, since translationXBy adds to the translation left by the
        // last slide.
        executingTextView.setX(activateAnimationSatrtX);
        executingView.setAlpha(0);
        executingLabel.setAlpha(0);
        executingView.setVisibility(View.VISIBLE);
        executingLabel.setVisibility(View.VISIBLE);

        cornerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        super.onEvent(eventId, params, isBroadcasted);
        switch (eventId) {

            case EventConstants.ACTIVITY_DESTROYED_SCENES:
                unregister();
                break;
        }
    }

    @Override
    protected void initRootView(Context context, ViewGroup rootViewGroup) {
        super.initRootView(context, rootViewGroup);
        tileBackground = new TileBackground(context, theme);
        cornerBackground = new TileBackground(context, 0, R.color.grey_background);
        cornerView = rootView.findViewById(R.id.tile_corner);
        cornerView.setBackground(cornerBackground);
        rootView.setBackground(tileBackground);
        // The tile itself handles taps through the onClick above.
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        iconImageView = (ImageView) rootView.findViewById(R.id.icon);
        iconColor = theme.getForegroundColor();
        executingView = rootView.findViewById(R.id.executing_view);
        executingTextView = (TextView) rootView.findViewById(R.id.executing_text);
        executingLabel = (TextView) rootView.findViewById(R.id.executing_label);
        ((ViewGroup) executingView).setClipChildren(false);
        ((ViewGroup) executingView).setClipToPadding(false);
        // Must come after the executing views are found, because setForegroundColor sets their
        // text colour.
        setForegroundColor(iconColor);
    }

    @Override
    public View getRootViewCopy(RelativeLayout rootViewGroup) {
        super.getRootViewCopy(rootViewGroup); //copies base view
        // The copy shares the same TileBackground object as the original view.
        rootViewCopy.setBackground(tileBackground);
        // rootViewCopy is set by now, so this also hands the copy the current icon drawable.
        setForegroundColor(theme.getForegroundColor());
        return rootViewCopy;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            json.put(SCENE_ID, scene.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void updateStatus() {
        // An unknown icon name leaves the current image in place; the tint below is still applied.
        Icon icon = IconAdapter.SCENE_ICONS.get(scene.getIconName());
        if (icon != null) {
            iconImageView.setImageResource(icon.getResId());
        }
        updateIcon(iconColor);

        TextView tv = (TextView) rootView.findViewById(R.id.label);
        tv.setText(getLabel());

        ((TextView) rootView.findViewById(R.id.executing_label)).setText(getLabel());
    }

    public Scene getScene() {
        return scene;
    }

    @Override
    public String getLabel() {
        // A null scene yields an empty label.
        return scene == null ? "" : scene.getName();
    }

    @Override
    public void setForegroundColor(int color) {

        super.setForegroundColor(color);
        iconColor = color;
        updateIcon(color);
        // The copy gets the same drawable object, so it follows the tint just applied.
        if (rootViewCopy != null) {
            ((ImageView) rootViewCopy.findViewById(R.id.icon)).setImageDrawable(iconImageView.getDrawable());
        }
        // Executing texts stay white whatever colour is passed in.
        executingTextView.setTextColor(Color.WHITE);
        executingLabel.setTextColor(Color.WHITE);

    }

    private void updateIcon(int color) {
        Drawable icon = iconImageView.getDrawable();

        // No image set yet means there is nothing to tint.
        if (icon != null) {
            BaseUtils.colorDrawable(color, icon);
        }
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.scene_tile;
    }

    @Override
    public boolean equalsToJSON(JSONObject compareTo) {
        // A missing SceneId gives an empty string, which matches only a scene whose ID is empty.
        return scene.getID().equals(compareTo.optString(SCENE_ID));
    }
}
