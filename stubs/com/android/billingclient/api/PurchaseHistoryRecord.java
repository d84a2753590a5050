// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.List;

/** The latest purchase of a product, as the purchase history reports it. */
public final class PurchaseHistoryRecord {
    private final Purchase mPurchase;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        mPurchase = new Purchase(jsonPurchaseInfo, signature);
    }

    public String getOriginalJson() {
        return mPurchase.getOriginalJson();
    }

    public String getSignature() {
        return mPurchase.getSignature();
    }

    public List<String> getSkus() {
        return mPurchase.getSkus();
    }

    public String getPurchaseToken() {
        return mPurchase.getPurchaseToken();
    }
}
