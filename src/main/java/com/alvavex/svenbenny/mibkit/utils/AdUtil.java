package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.alvavex.svenbenny.mibkit.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @file AdUtil.java
 * @brief Util to display rewarded ads
 */
public class AdUtil {
    /**
     * Replaced by a fresh Timer on every showAd call and set to null by destroy; a cancelled Timer
     * cannot schedule again.
     */
    private static Timer timer = new Timer();
    /**
     * Built when the class is first loaded, so it is bound to the looper of the thread that first
     * touches AdUtil.
     */
    private static Handler handler = new Handler();
    private static RewardedAd rewardedVideoAd;

    /**
     * Loads a rewarded ad and shows it as soon as it arrives; a failed load clears the stored ad
     * and nothing is shown.
     */
    private static void ShowRewardedAds(final Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(activity, activity.getResources().getString(R.string.rewarded_adMob_ad_unit_id), adRequest, new RewardedAdLoadCallback() {

            @Override
            public void onAdLoaded(RewardedAd ad) {
                setRewardedVideoAd(ad);
                // The reward callback is empty, so the user gets nothing granted here for
                // watching.
                getRewardedVideoAd().show(activity, p -> {});
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                setRewardedVideoAd(null);
            }
        });
    }

    /**
     * Stop the ad timer.
     *
     * @param mActivity the currently active activity.
     */
    public static void destroy(Activity mActivity){
        // Stop the ad timer.
        if (null != timer) {
            // Stops the pending task so no ad is posted after the activity goes away.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Initialize or restart the timer responsible for displaying an ad after a set amount of time.
     *
     * @param mActivity the currently active activity.
     */
    public static void showAd(final Activity mActivity) {

        // Cancel existing timer
        if (null != timer) {
            // Cancelling first means repeated calls restart the countdown instead of stacking
            // several delayed ads.
            timer.cancel();
            timer = null;
        }
        timer = new Timer();

        // Set task
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Continue on the handler's thread
                getHandler().post(() -> ShowRewardedAds(mActivity));
            }
        };

        // Start timer
        LoginPreferences prefs = new LoginPreferences(mActivity.getApplicationContext());
        // The stored frequency is in seconds and is multiplied to milliseconds; for example, 30
        // gives a 30000 ms delay.
        timer.schedule(task, prefs.getAdFrequencyCount() * 1000);
    }

    // GETTER AND SETTER

    public static Handler getHandler() {
        return handler;
    }

    public static RewardedAd getRewardedVideoAd() {
        return rewardedVideoAd;
    }

    public static void setRewardedVideoAd(RewardedAd rewardedVideoAd) {
        AdUtil.rewardedVideoAd = rewardedVideoAd;
    }

    public static void requestRewardedAd(final Activity mActivity) {
        ShowRewardedAds(mActivity);
    }
}
