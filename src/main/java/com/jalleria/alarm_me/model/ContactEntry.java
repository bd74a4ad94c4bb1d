package com.jalleria.alarm_me.model;

/**
 * A phone contact shown in the contacts picker, picked or not.
 */
public class ContactEntry extends SelectedContact {
    /**
     * Starts unselected.
     */
    private boolean selected;

    public ContactEntry(String number, String name) {
        // The superclass takes the name first, while this constructor takes the number first.
        super(name, number);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
