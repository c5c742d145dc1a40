package com.weldenor.gridlayouttiles.tileengine;

/**
 * Footprint of a tile in grid cells: width is the number of columns, height the number of rows.
 */
public class TileSize {

        private final int width;

        private final int height;

        /**
         * No checks: zero or negative sizes are kept as given.
         */
        public TileSize(int width, int height) {
                this.width = width;
                this.height = height;
        }

        public int getWidth() {
                return width;
        }

        public int getHeight() {
                return height;
        }

}
