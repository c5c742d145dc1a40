/*
 * A callback that TileManager calls each time a tile drag ends.
 */
package com.weldenor.gridlayouttiles.tileengine;

public interface TileDropListener {

        public void onTileDropDone();
        
}
