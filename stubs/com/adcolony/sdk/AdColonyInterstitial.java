// Stand-in for the AdColony SDK (a host service that no registry serves): a filled interstitial.
// None is ever filled here (see AdColony), so there is nothing to show.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    AdColonyInterstitial() {
    }

    public boolean show() {
        // Always false, unlike AdColony, which shows the ad.
        return false;
    }
}
