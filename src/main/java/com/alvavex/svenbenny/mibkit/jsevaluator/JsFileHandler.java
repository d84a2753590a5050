/*
 * One shared instance reads the library resource beside this class into a UTF-8 string on the
 * first loadJs call and returns the cached text after that.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The JavaScript library the sign-in scripts use (CryptoJS with HmacSHA1 and Base64), read once
 * from the class path.
 */
public class JsFileHandler {
    private static final String LIBRARY = "crypto-js-hmac-sha1.js";
    private static JsFileHandler sInstance;
    private String mJs;

    public static synchronized JsFileHandler getInstance() {
        if (sInstance == null) {
            sInstance = new JsFileHandler();
        }
        return sInstance;
    }

    /**
     * Synchronized so concurrent first calls read the resource only once; a read failure becomes
     * an unchecked IllegalStateException, and mJs stays null, so a later call tries again.
     */
    public synchronized String loadJs() {
        if (mJs == null) {
            try (InputStream in = JsFileHandler.class.getResourceAsStream(LIBRARY)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                mJs = out.toString("UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + LIBRARY, e);
            }
        }
        return mJs;
    }
}
