// Stand-in for Google Mobile Ads rewarded ads (a host service that no registry serves). This host
// has no ad network: every load fails with "no fill" on the main thread, so no ad is ever shown
// and no reward granted.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(int amount);
    }

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill for " + adUnitId)));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
    }
}
