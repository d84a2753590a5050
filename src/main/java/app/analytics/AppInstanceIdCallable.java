/*
 * Wraps a FirebaseAnalytics instance as a Callable so the lookup can run on an executor; call
 * hands the instance to the static zza accessor and returns what zzk gives back.
 */
package app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Callable;

public final class AppInstanceIdCallable implements Callable {
    public final FirebaseAnalytics firebaseAnalytics;

    public AppInstanceIdCallable(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public final Object call() throws Exception {
        FirebaseAnalytics analytics = this.firebaseAnalytics;
        return FirebaseAnalytics.zza(analytics).zzk();
    }
}
