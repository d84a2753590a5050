/*
 * Carries one flag, loadUrl, which the constructor sets; receivers read it straight from the
 * public field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the account screen to load the OpenID log-out page in its web view.
 */
public class OpenIdLoadLogOutUrl {
    public boolean loadUrl;

    public OpenIdLoadLogOutUrl(boolean loadUrl) {
        this.loadUrl = loadUrl;
    }
}
