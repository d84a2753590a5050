/*
 * Mutable event carrying one int code, set at construction and read through the public field.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Sets the visibility of the options menu group: 0 shows it, any other value hides it.
 */
public class ToggleMenuItemVisibilityEvent {
    public int visibility;

    public ToggleMenuItemVisibilityEvent(int visibility) {
        this.visibility = visibility;
    }
}
