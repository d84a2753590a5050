// Stand-in for the AdColony SDK (a host service that no registry serves). This host has no ad
// network: configuring succeeds, and no interstitial request is ever filled.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    private AdColony() {
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        // Ignores its arguments and always succeeds, unlike AdColony, which configures itself from
        // them.
        return true;
    }

    /** Returns whether the request was made; without an ad network it never is. */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return false;
    }
}
