// Stand-in for the Google Play licensing library (a host service that no registry serves): the
// obfuscator that would protect cached licence answers. No answer is ever cached here, since
// LicenseChecker always refuses.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
