/*
 * Carries one flag, loadUrl, which the constructor sets; receivers read the public field directly.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the account screen to load the OpenID log-in page in its web view.
 */
public class OpenIdLoadLoginUrl {
    public boolean loadUrl;

    public OpenIdLoadLoginUrl(boolean loadUrl) {
        this.loadUrl = loadUrl;
    }
}
