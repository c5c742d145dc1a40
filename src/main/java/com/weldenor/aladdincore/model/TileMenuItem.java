package com.weldenor.aladdincore.model;

/**
 * This class represents an item in the GridView context menu.
 * Each item provides the icon ID, the label to be displayed, and an event ID.
 * Upon selection, the event with this ID gets sent to the EventBus.
 * */

public class TileMenuItem {

    /** Label to be displayed in GridView */
    private String label;

    /** Event ID, which should be the assigned by this menu item. */
    private int eventCode;

    /** Icon ID, corresponding to a drawable resource */
    private int iconID;


    /**
     * eventID is the event that is sent on the bus when this item is chosen; iconID is a drawable
     * resource id.
     */
    public TileMenuItem (String label, int eventID, int iconID) {

        this.label = label;
        this.eventCode = eventID;
        this.iconID = iconID;

    }

    public String getLabel () {
        return label;
    }

    public void setLabel (String label) {
        this.label = label;
    }

    public int getEventCode () {
        return eventCode;
    }

    public void setEventCode (int eventCode) {
        this.eventCode = eventCode;
    }

    public int getIconID () {
        return iconID;
    }

    public void setIconID (int iconID) {
        this.iconID = iconID;
    }
}
