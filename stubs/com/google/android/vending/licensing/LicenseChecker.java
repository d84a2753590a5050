// Stand-in for the Google Play licensing library (a host service that no registry serves). There
// is no Google Play licence server on this host, and the licence check stays in force: every
// check is refused (NOT_LICENSED) on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** Policy.NOT_LICENSED */
    public static final int NOT_LICENSED = 0x0231;

    /**
     * Ignores its arguments; the library's constructor throws on a malformed public key.
     */
    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }
}
