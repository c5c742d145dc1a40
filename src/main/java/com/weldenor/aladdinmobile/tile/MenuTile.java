/*
 * Builds a tile with a fixed icon resource and label that runs a supplied click listener or starts
 * an activity by class. Each constructor assigns its fields before calling initRootView, because
 * initRootView reads iconId, shouldColorIcon and listener to fill the icon, attach a
 * TileBackground and pick the click handler. toJSON writes the id under "TileId" and equalsToJSON
 * reads the same key, so a saved entry can be matched back to this tile.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.view.TileBackground;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuTile extends BasicTile {

    private String label;
    private int iconId;
    private Class<?> toActivity;
    private View.OnClickListener listener;
    private Context context;
    /**
     * When true, initRootView puts the icon's drawable into the inherited drawables list; when
     * false the list is not assigned here.
     */
    private boolean shouldColorIcon;

    /**
     * toActivity stays null in this constructor, so the given listener is what handles clicks;
     * shouldColorIcon is forced to true.
     */
    public MenuTile(String id,  int resourceId, String label, Context context, View.OnClickListener listener, ViewGroup rootViewGroup,  boolean hasDevicesMenu) {
        super(id, context, rootViewGroup, hasDevicesMenu);
        type = TileType.MENU;
        this.iconId = resourceId;
        this.label = label;
        this.listener = listener;
        this.context = context;
        shouldColorIcon = true;
        // Runs last because it reads iconId, shouldColorIcon and listener, which are only set in
        // the lines above.
        initRootView(context, rootViewGroup);
    }

    public MenuTile(String id, int resourceId, String label, Context context, Class<?> toActivity, ViewGroup rootViewGroup, boolean shouldColorIcon, boolean hasDevicesMenu) {
        super(id, context, rootViewGroup, hasDevicesMenu);
        type = TileType.MENU;
        this.iconId = resourceId;
        this.label = label;
        this.toActivity = toActivity;
        this.context = context;
        this.shouldColorIcon = shouldColorIcon;
        initRootView(context, rootViewGroup);
    }

    public MenuTile(String id, int resourceId, String label, Context context, Class<?> toActivity, ViewGroup rootViewGroup, boolean hasDevicesMenu) {
        // Same as the full constructor with shouldColorIcon defaulted to true.
        this(id, resourceId, label, context, toActivity, rootViewGroup, true, hasDevicesMenu);
    }

    @Override
    protected void initRootView(Context context, ViewGroup rootViewGroup) {
        super.initRootView(context, rootViewGroup);
        ImageView im = (ImageView) rootView.findViewById(R.id.icon);
        im.setImageResource(iconId);

		if (shouldColorIcon) {
            drawables = new ArrayList<>();
            drawables.add(im.getDrawable());
        }

        tileBackground = new TileBackground(context, theme);
        rootView.setBackground(tileBackground);
        rootView.setTag(id);
        rootView.setOnLongClickListener(this);

        // A non-null listener wins; otherwise MenuItemClickListener opens toActivity.
        rootView.setOnClickListener(listener != null ? listener : new MenuItemClickListener());
        // Applied after drawables is filled so the theme colour can reach the icon drawable.
        setForegroundColor(theme.getForegroundColor());
    }

    @Override
    public View getRootViewCopy(RelativeLayout rootViewGroup) {
        super.getRootViewCopy(rootViewGroup); //copies base view
        rootViewCopy.setBackground(tileBackground);
        ImageView im = (ImageView) rootViewCopy.findViewById(R.id.icon);
        // Reuses the original icon's Drawable object instead of reloading iconId, so the copy
        // shows the same drawable state.
        im.setImageDrawable(((ImageView) rootView.findViewById(R.id.icon)).getDrawable());
        // Reapplied once the copy exists so both views get the theme foreground colour.
        setForegroundColor(theme.getForegroundColor());
        return rootViewCopy;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * A menu tile shows no live device state, so there is nothing to refresh.
     */
    @Override
    public void updateStatus() {
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.menu_tile;
    }

    public class MenuItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View vi) {
            // Starts whatever activity class was passed to the constructor, from the tile's
            // context.
            Intent intent = new Intent(context, toActivity);
            context.startActivity(intent);
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            // TileId holds the tile id, the same value equalsToJSON compares against.
            json.put("TileId", id);
        } catch (JSONException e) {
            // A failed put is only logged; the base JSON is returned without TileId.
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean equalsToJSON(JSONObject compareTo) {
        // A missing TileId gives an empty string, which matches only an empty id.
        return id.equals(compareTo.optString("TileId"));
    }
}
