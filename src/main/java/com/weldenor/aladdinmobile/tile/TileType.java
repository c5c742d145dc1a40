/*
 * The fixed set of kinds a tile can declare for itself.
 */
package com.weldenor.aladdinmobile.tile;

public enum TileType {
	DEVICE, SCENE, NAVIGATION, CAMERA, CLIMATE, HUEBULB, MEDIA, LOCATION, SWITCH, NEWDEVICE, MENU, TOTALPOWER, NEWSCENE, UPGRADEGW;
}
