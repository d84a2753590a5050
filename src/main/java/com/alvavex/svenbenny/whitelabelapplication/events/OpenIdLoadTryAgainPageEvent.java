/*
 * Carries one flag, loadPage, which the constructor sets; receivers read it straight from the
 * public field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the account screen to show its try-again page after an OpenID failure.
 */
public class OpenIdLoadTryAgainPageEvent {
    public boolean loadPage;

    public OpenIdLoadTryAgainPageEvent(boolean loadPage) {
        this.loadPage = loadPage;
    }
}
