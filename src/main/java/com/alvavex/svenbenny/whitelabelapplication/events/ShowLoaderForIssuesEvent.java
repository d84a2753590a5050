/*
 * Carries one public flag, show, which the constructor sets; receivers read it directly.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the library screens to show their loading view while the library is requested again.
 */
public class ShowLoaderForIssuesEvent {
    public boolean show;

    public ShowLoaderForIssuesEvent(boolean show) {
        this.show = show;
    }
}
