/*
 * Builds the login base URL once, when constructed, from a string resource.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

/**
 * Base URL of the publisher's login pages, on the fulfilment server; page names are appended.
 */
public class AlvaVexLoginUrl {
    private final String mLoginUrl;

    public AlvaVexLoginUrl(Context context) {
        // Plain concatenation: the service_plus_url resource must end with a slash for login/ to
        // become its own path segment.
        mLoginUrl = context.getString(R.string.service_plus_url) + "login/";
    }

    public String getLoginUrl() {
        return mLoginUrl;
    }
}
