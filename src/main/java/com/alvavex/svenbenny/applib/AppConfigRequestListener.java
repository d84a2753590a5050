/*
 * Callback for the app config request; whatever config arrives, it only asks the activity to
 * recreate its menu.
 */
package com.alvavex.svenbenny.applib;

import com.alvavex.svenbenny.serviceplus.Listeners;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import java.lang.ref.WeakReference;

/**
 * Rebuilds the activity's options menu once the app config (sharing, logout) has arrived.
 */
public class AppConfigRequestListener implements Listeners.AppConfigRequestListener {
    /**
     * Held weakly so a pending request keeps no activity alive; once the activity is gone the
     * result is ignored.
     */
    private final WeakReference<AlvaVexActivity> mActivity;

    public AppConfigRequestListener(AlvaVexActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onResult(AppConfig appConfig) {
        AlvaVexActivity activity = mActivity.get();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
