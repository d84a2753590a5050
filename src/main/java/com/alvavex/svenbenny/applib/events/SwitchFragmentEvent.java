/*
 * Immutable event; its one name is fixed at construction and read through the public final field.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Asks the activity to show the screen whose title string is given.
 */
public class SwitchFragmentEvent {
    public final String fragmentName;

    public SwitchFragmentEvent(String fragmentName) {
        this.fragmentName = fragmentName;
    }
}
