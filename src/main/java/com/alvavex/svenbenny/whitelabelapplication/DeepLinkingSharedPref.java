/*
 * Keeps deep-link sign-in state in one private preferences file, through a single process-wide
 * instance; every setter writes one key and every getter reads it back with a fixed default.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sign-in state kept for opening deep (universal) links: whether the user is logged in, whether
 * the login page is showing, and the product a pending link points at.
 */
public class DeepLinkingSharedPref {
    private static final String PREFS_FILE = "deep_linking_prefs";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_LOGIN_PAGE_SHOWN = "login_page_shown";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_PRODUCT_TYPE = "product_type";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DeepLinkingSharedPref sInstance;
    private final SharedPreferences mPrefs;

    private DeepLinkingSharedPref(Context context) {
        // Uses the application context, so the singleton never holds on to an Activity; the
        // context passed to later getInstance calls is ignored.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized DeepLinkingSharedPref getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeepLinkingSharedPref(context);
        }
        return sInstance;
    }

    public void saveLoggedInObj(boolean loggedIn) {
        // apply updates memory at once and writes to disk in the background, so isLoggedIn sees
        // the new value right away.
        mPrefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public boolean isLoggedIn() {
        // false until a value has been saved.
        return mPrefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public void saveLoginPageShownObj(boolean shown) {
        mPrefs.edit().putBoolean(KEY_LOGIN_PAGE_SHOWN, shown).apply();
    }

    public boolean getLoginPageShown() {
        return mPrefs.getBoolean(KEY_LOGIN_PAGE_SHOWN, false);
    }

    public void setProductId(String productId) {
        // Passing null removes the key, so getProductId returns null again.
        mPrefs.edit().putString(KEY_PRODUCT_ID, productId).apply();
    }

    public String getProductId() {
        // null until a product id has been set.
        return mPrefs.getString(KEY_PRODUCT_ID, null);
    }

    public void setProductType(String productType) {
        mPrefs.edit().putString(KEY_PRODUCT_TYPE, productType).apply();
    }

    /**
     * null until a product type has been set.
     */
    public String getProductType() {
        return mPrefs.getString(KEY_PRODUCT_TYPE, null);
    }
}
