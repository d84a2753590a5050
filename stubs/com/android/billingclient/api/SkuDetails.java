// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product the store offers, as Play's JSON: productId, type ("inapp"/"subs"), price, price_amount_micros, price_currency_code. */
public final class SkuDetails {
    private final String mJson;
    private final JSONObject mParsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mParsed = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return mJson;
    }

    public String getSku() {
        return mParsed.optString("productId");
    }

    public String getType() {
        return mParsed.optString("type");
    }
}
