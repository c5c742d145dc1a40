/*
 * An abstract grid tile that holds an id, a size in grid cells and a drag flag, and leaves the
 * root view to subclasses. As its own long-click listener, it starts a platform drag of the
 * pressed view, but only while the flag is set. setPadding pads the root view evenly on all sides.
 */
package com.weldenor.gridlayouttiles.tileengine;

import android.view.View;

public abstract class Tile implements View.OnLongClickListener {
        
        /**
         * The drag start handler in TileManager matches this against the root view's tag, and
         * findTileIndex compares it too, so it must be unique among managed tiles.
         */
        protected String id;
        
        /**
         * Its width counts grid columns and its height counts grid rows; TileManager turns both
         * into pixel spans.
         */
        protected TileSize size;
        
        protected boolean isDraggable;

        
        public String getId() {
                return id;
        }
        
        public void setId(String id) {
                this.id = id;
        }
        
        public TileSize getSize() {
                return size;
        }
        
        public void setSize(TileSize size) {
                this.size = size;
        }

        
        
        public boolean isDraggable() {
                return isDraggable;
        }


        
        public void setDraggable(boolean isDraggable) {
                this.isDraggable = isDraggable;
        }

        

        public abstract View getRootView();

        
        @Override
        public boolean onLongClick(View v) {
                
                boolean handled = false;
                
                if (isDraggable()) {
                        
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                        // The view itself travels as the drag's local state. TileManager reads it
                        // back and looks up the tile by the view's tag.
                        v.startDrag(null, shadowBuilder, v, 0);
                        
                        // Consuming the long click only when a drag starts lets non-draggable
                        // tiles fall through to other handling.
                        handled = true;
                        
                }
                
                return handled;
                
        }
        
        public void setPadding(int padding){
        	this.getRootView().setPadding(padding, padding, padding, padding);
        }
        
}
