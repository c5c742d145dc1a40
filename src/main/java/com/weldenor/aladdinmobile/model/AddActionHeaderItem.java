/*
 * List item that marks a section title and shows its given name in upper case, so callers treat it
 * as a heading rather than an action.
 */
package com.weldenor.aladdinmobile.model;

public class AddActionHeaderItem extends AddActionItem {

    public AddActionHeaderItem(String name) {
        super(name.toUpperCase());
    }


    @Override
    public boolean isSectionTitle() {
        return true;
    }

}
