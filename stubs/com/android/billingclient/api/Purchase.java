// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase as Play signs it: the purchase JSON (productId or productIds, purchaseToken, purchaseState, acknowledged) and its signature. */
public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mJson;
    private final String mSignature;
    private final JSONObject mParsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        JSONArray ids = mParsed.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (mParsed.has("productId")) {
            skus.add(mParsed.optString("productId"));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return mParsed.optString("token", mParsed.optString("purchaseToken"));
    }

    /** Play's JSON marks a pending purchase with purchaseState 4. */
    public int getPurchaseState() {
        return mParsed.optInt("purchaseState", 0) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mParsed.optBoolean("acknowledged", true);
    }
}
