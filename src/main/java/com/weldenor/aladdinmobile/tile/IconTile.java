/*
 * Builds a plain coloured tile from the device_tile layout. The view is inflated once in the
 * constructor, tagged with the tile id and given the colour and label, and getRootView returns it
 * as it is.
 */
package com.weldenor.aladdinmobile.tile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.gridlayouttiles.tile.SimpleTile;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

/**
 * Tile with a coloured background;
 * 
 * Has given id and text label
 */
public class IconTile extends SimpleTile {
	private View view;


	public IconTile(String id, String label, TileSize size, ViewGroup parent, int color, LayoutInflater layInfl) {
		super(id, label, color, size, parent, layInfl);
		this.size=size;
		this.id = id;
		// attachToRoot is false, so the view is not added to parent here; parent only supplies
		// layout params.
		view = layInfl.inflate(R.layout.device_tile, parent, false);
		view.setTag(id);
		view.setOnLongClickListener(this);
		view.findViewById(R.id.layout).setBackgroundColor(color);
			
		TextView label_txt = (TextView) view.findViewById(R.id.label);
		label_txt.setText(label);
	}

	/**
	 * Return tile view 
	 */
	@Override
	public View getRootView() {
		return view;
	}
}
