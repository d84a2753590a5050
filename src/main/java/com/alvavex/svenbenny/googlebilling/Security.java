/*
 * Verifies purchase data against a signature with an RSA public key given as Base64 X.509 bytes.
 * Any missing input or failure is logged and returns false instead of throwing.
 */
package com.alvavex.svenbenny.googlebilling;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Google Play purchase locally: the purchase JSON must carry a valid SHA1withRSA
 * signature under the app's Base64-encoded public key.
 */
public class Security {
    private static final String LOG_TAG = "IABUtil/Security";

    public static boolean verify(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data or signature returns false before any crypto work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(LOG_TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is checked as its UTF-8 bytes, so it must be passed exactly as the store
            // sent it, with no reformatting.
            sig.update(signedData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(LOG_TAG, "Signature verification failed.");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Signature verification failed: " + e);
        }
        return false;
    }
}
