/*
 * Carries one public flag, hide, which the constructor fills; receivers read the field directly.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the library screens to hide their loading view once issues are shown.
 */
public class HideLoaderForIssuesEvent {
    public boolean hide;

    public HideLoaderForIssuesEvent(boolean hide) {
        this.hide = hide;
    }
}
