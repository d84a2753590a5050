// Stand-in for Google Mobile Ads (a host service that no registry serves): an ad request with no
// targeting; see RewardedAd.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
