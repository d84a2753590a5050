// Stand-in for the Google Play licensing library (a host service that no registry serves): the
// answer to LicenseChecker.checkAccess.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
