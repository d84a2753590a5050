/*
 * Holds one SKU for the listener's lifetime. onSuccess passes it to
 * SubscriptionDetails.removeData, and onFail leaves the stored data as it is.
 */
package com.alvavex.svenbenny.googlebilling;

import com.alvavex.fulfillmentkit.util.SubscriptionDetails;
import com.alvavex.svenbenny.serviceplus.Listeners;

/**
 * Answer to posting a dropped subscription to the server: on success the subscription's saved
 * data is removed; a failure is ignored.
 */
public final class SubscriptionDataCallback implements Listeners.PostSubscriptionDataListener {
    private final String mSku;

    public SubscriptionDataCallback(String sku) {
        mSku = sku;
    }

    @Override
    public void onSuccess() {
        SubscriptionDetails.INSTANCE.removeData(mSku);
    }

    @Override
    public void onFail() {
    }
}
