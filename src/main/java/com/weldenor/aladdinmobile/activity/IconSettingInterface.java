/*
 * Callback that receives a chosen icon name, plus a flag for scenes.
 */
package com.weldenor.aladdinmobile.activity;

public interface IconSettingInterface {

    public void onIconSet(String iconName);
    public boolean isScenes();
}
