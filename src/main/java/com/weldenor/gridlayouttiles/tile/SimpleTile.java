/*
 * A Tile whose view is an inflated simple_tile layout with a solid background color and a text
 * label; SMALL and BIG are the two sizes offered, built from TileSize(1,1) and TileSize(2,2).
 */
package com.weldenor.gridlayouttiles.tile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.gridlayouttiles.R;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

public class SimpleTile extends Tile implements View.OnLongClickListener, View.OnClickListener {

    public static final TileSize SMALL = new TileSize(1,1);
    public static final TileSize BIG = new TileSize(2,2);

    private View root;
    private String label;

    public SimpleTile(String tileId, String label, int color, TileSize size, ViewGroup parent, LayoutInflater inflater){
        this.size = size;
        this.label = label;
        super.id = tileId;
        // Inflated with attachToRoot false, so the view is not added to parent here; the tag holds
        // the tile id and this object receives long clicks.
        this.root = inflater.inflate(R.layout.simple_tile, parent, false);
        this.root.setTag(tileId);
        this.root.setOnLongClickListener(this);
        this.root.findViewById(R.id.layout).setBackgroundColor(color);
        ((TextView) this.root.findViewById(R.id.label)).setText(label);
    }

    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public void onClick(View v) {
    }

    public String getLabel(){
        return label;
    }

}
