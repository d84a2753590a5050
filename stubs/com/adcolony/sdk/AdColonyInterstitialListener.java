// Stand-in for the AdColony SDK (a host service that no registry serves): answers to an
// interstitial request.
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onExpiring(AdColonyInterstitial ad) {
    }
}
