/*
 * Carries one public flag, searchIsOpen, which the constructor sets; receivers read it directly.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Tells the library screens whether the issue search is open, to pick their empty-view text.
 */
public class SearchEvent {
    public boolean searchIsOpen;

    public SearchEvent(boolean searchIsOpen) {
        this.searchIsOpen = searchIsOpen;
    }
}
