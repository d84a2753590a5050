/*
 * Carries one public flag, update, which the constructor sets; receivers read it straight from the
 * field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted when the sign-in state changed: the library hides its featured content until it is loaded again.
 */
public class UpdateFeaturedContentEvent {
    public boolean update;

    public UpdateFeaturedContentEvent(boolean update) {
        this.update = update;
    }
}
