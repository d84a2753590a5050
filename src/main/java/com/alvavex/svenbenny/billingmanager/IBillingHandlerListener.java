/*
 * Callbacks an IBillingHandler uses to report asynchronous results, each carrying the store's
 * response code along with its data.
 */
package com.alvavex.svenbenny.billingmanager;

import java.util.Collection;

/**
 * Results of an IBillingHandler; response code 0 means OK.
 */
public interface IBillingHandlerListener {
    void onInitialized(int responseCode);

    void onPurchaseComplete(int responseCode, BillingProduct purchase);

    void onUpdatePurchaseResponse(int responseCode, boolean hasNewInformation);

    void onProductDetailsResponse(int responseCode, Collection<BillingProduct> products);
}
