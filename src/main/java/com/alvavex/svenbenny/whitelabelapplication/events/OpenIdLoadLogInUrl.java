/*
 * Carries one flag, loadUrl, which the constructor sets; receivers read the public field directly.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the activity to open the OpenID log-in page.
 */
public class OpenIdLoadLogInUrl {
    public boolean loadUrl;

    public OpenIdLoadLogInUrl(boolean loadUrl) {
        this.loadUrl = loadUrl;
    }
}
