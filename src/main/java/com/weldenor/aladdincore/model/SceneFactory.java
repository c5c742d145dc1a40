/*
 * Groups flat LUA responses, each carrying one field of one scene, into Scene objects keyed by id;
 * the last namespace segment picks the field.
 */
package com.weldenor.aladdincore.model;

import android.annotation.SuppressLint;

import com.weldenor.aladdincore.redis.LUAResponse;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class SceneFactory {

	public static List<Scene> getScenesFromLUA(List<LUAResponse> luaResponse) {

		List<Scene> scenes = new ArrayList<Scene>();

		for (LUAResponse luaItem : luaResponse) {

			Scene item = findSceneByID(scenes, luaItem.id);

			if (item == null) {
				item = new Scene(luaItem.id);
			}

			// For example, id s1 with namespaces ending in name ("Home") and icon ("Lamp") yields
			// one Scene named Home with icon "lamp"; other endings still add the scene.
			if (luaItem.namespace[luaItem.namespace.length-1].equals("icon")) {
				item.setIconName(luaItem.value.toLowerCase());
			} else if (luaItem.namespace[luaItem.namespace.length-1].equals("name")) {
				item.setName(luaItem.value);
			} else if (luaItem.namespace[luaItem.namespace.length-1].equals("commands")) {
				item.setCommands(luaItem.value);
			}
			// Removing and then adding moves the touched scene to the end of the list.
			scenes.remove(item);
			scenes.add(item);
		}
		return scenes;
	}

	public static Scene findSceneByID(List<Scene> scenes, String id) {
		Scene result = null;

		for (Scene scene : scenes) {

			if (scene.getID().equals(id)) {
				result = scene;
				break;
			}
		}
		return result;
	}
}
