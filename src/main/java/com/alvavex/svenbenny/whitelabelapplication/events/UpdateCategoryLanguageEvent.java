/*
 * Carries one public flag, update, which the constructor sets; receivers read it straight from the
 * field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted when the sign-in state changed the categories or languages: the library rebuilds its tabs.
 */
public class UpdateCategoryLanguageEvent {
    public boolean update;

    public UpdateCategoryLanguageEvent(boolean update) {
        this.update = update;
    }
}
