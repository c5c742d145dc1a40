/*
 * Upgrade states, each paired with a lowercase string that toString returns.
 */
package com.weldenor.aladdinmobile.model;

public enum UpgradeState {
    NONE("none"),
    IN_PROGRESS("inprogress"),
    FAILED("failed"),
    DONE("none"),
    START("start");
    

    private final String name;

    private UpgradeState(String s) {
        name = s;
    }

    /**
     * Overloads equals with a String parameter: it returns false for null and otherwise compares
     * the stored string.
     */
    public boolean equals(String otherName) {
        return otherName == null? false : name.equals(otherName);
    }


    public String toString() {
        return this.name;
    }
	
}
