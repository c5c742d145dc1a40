/*
 * Three drop directions, undefined, higher or lower, for a drop position.
 */
package com.weldenor.gridlayouttiles.tileengine;

public enum TileDropDirection {

        UNDEFINDED,
        HIGHER, LOWER;
        
}
