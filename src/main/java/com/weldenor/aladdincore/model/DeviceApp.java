package com.weldenor.aladdincore.model;

/**
 * An application installed on a device: its id, label and icon name.
 */
public class DeviceApp {

    private String id;
    private String name;
    private String iconName;

    /**
     * The id is fixed at creation; name and icon name stay null until their setters are called.
     */
    public DeviceApp(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

}
