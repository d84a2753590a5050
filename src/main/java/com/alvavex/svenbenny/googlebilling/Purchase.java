/*
 * Parses a Google Play purchase JSON once, in the constructor, keeping the raw text and signature
 * for verification and pulling out the SKU and token. getBillingProduct turns it into a
 * BillingProduct through the shared type mapping.
 */
package com.alvavex.svenbenny.googlebilling;

import com.alvavex.svenbenny.billingmanager.BillingProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the signed purchase JSON, its item type ("inapp" or
 * "subs") and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String itemType, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException out of the constructor, so no half-built Purchase
        // exists.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        JSONArray skus = o.optJSONArray("productIds");
        // A non-empty productIds array wins and its first entry is taken: ["a","b"] gives "a".
        // Otherwise productId is used, or an empty string if that key is absent.
        mSku = skus != null && skus.length() > 0 ? skus.getString(0) : o.optString("productId");
        // token is preferred over purchaseToken; with neither key the token is an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public BillingProduct getBillingProduct() {
        return new BillingProduct(mSku, BillingProduct.getBillingTypeFromString(mItemType));
    }
}
