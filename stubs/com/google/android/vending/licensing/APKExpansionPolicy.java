// Stand-in for the Google Play licensing library (a host service that no registry serves): the
// policy that would keep the expansion file URLs of an allowed licence. LicenseChecker always
// refuses, so it never holds any.
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy {
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }
}
