/*
 * When run, asks GoogleBillingHandler to query purchases of type "subs" for the loader's handler,
 * which delivers the results into the given LiveData.
 */
package com.alvavex.svenbenny.googlebilling;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

/**
 * Queries the subscription purchases for an OwnedItemsLoader; the result is posted into data.
 */
public final class PurchaseQueryRunnable implements Runnable {
    private final GoogleBillingHandler.OwnedItemsLoader mLoader;
    private final MutableLiveData<List<com.android.billingclient.api.Purchase>> mData;

    public PurchaseQueryRunnable(GoogleBillingHandler.OwnedItemsLoader loader, MutableLiveData data) {
        mLoader = loader;
        mData = data;
    }

    @Override
    public void run() {
        GoogleBillingHandler.runQueryPurchases(mLoader.billingHandler, "subs", mData);
    }
}
