/*
 * Syncs the handler's stored owned SKUs with a fresh purchase list on a background thread. It
 * first writes the purchases' SKUs, JSON and signatures into subsBundle, then reads the SKU, JSON
 * and signature lists from both inappBundle and subsBundle. For each type, stored SKUs missing
 * from the fresh list are dropped and reported to FulfillmentService, and new SKUs are added only
 * if verifyGooglePurchase accepts them. When anything changed, the owned sets are saved to
 * SharedPreferences, and the listener is then told the result.
 */
package com.alvavex.svenbenny.googlebilling;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.alvavex.fulfillmentkit.util.SubscriptionDetails;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PurchaseSyncTask implements Runnable {
    public final OwnedItemsObserver observer;
    public final List purchases;

    @Override
    public final void run() {
        final ArrayList ownSkus = new ArrayList();
        final ArrayList jsons = new ArrayList();
        final ArrayList list = new ArrayList();
        for (final Purchase purchase : (List<Purchase>) purchases) {
            // Only the first SKU of each purchase is kept.
            ownSkus.add(purchase.getSkus().get(0));
            final ArrayList<String> purchase_DATA_LIST = jsons;
            purchase_DATA_LIST.add(purchase.getOriginalJson());
            final ArrayList<String> data_SIGNATURE_LIST = list;
            data_SIGNATURE_LIST.add(purchase.getSignature());
            // The same list objects are put back on each pass, so after the loop they hold every
            // purchase. An empty purchase list writes nothing, and subsBundle keeps whatever lists
            // it held before.
            observer.handler.subsBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", (ArrayList) ownSkus);
            observer.handler.subsBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchase_DATA_LIST);
            observer.handler.subsBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", data_SIGNATURE_LIST);
        }
        GoogleBillingHandler.logDebug("queryPurchases()");
        GoogleBillingHandler.logDebug("inapp: " + observer.handler.inappBundle.toString());
        GoogleBillingHandler.logDebug("subs: " + observer.handler.subsBundle.toString());
        GoogleBillingHandler.logDebug("ownedItems: " + GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).toString());

        final HashMap<String, ArrayList<String>> oiSkus = new HashMap<>();
        // This task never fills inappBundle; its lists are whatever the handler last stored there.
        oiSkus.put("inapp", (ArrayList<String>) (observer.handler.inappBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")));
        oiSkus.put("subs", (ArrayList<String>) (observer.handler.subsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")));
        final HashMap<String, List<String>> oiJsons = new HashMap<>();

        oiJsons.put("inapp", (ArrayList<String>) (observer.handler.inappBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")));
        oiJsons.put("subs", (ArrayList<String>) (observer.handler.subsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")));
        final HashMap<String, ArrayList<String>> oiSignatures = new HashMap<>();
        oiSignatures.put("inapp", (ArrayList<String>) observer.handler.inappBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
        oiSignatures.put("subs", (ArrayList<String>) (observer.handler.subsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")));

        for (String oiType : oiSkus.keySet()) {
            ArrayList<String> oiTypeSkus = oiSkus.get(oiType);

            ArrayList<String> oiTypeJsons = (ArrayList<String>) oiJsons.get(oiType);
            ArrayList<String> oiTypeSignatures = oiSignatures.get(oiType);
            // A missing SKU list counts as empty, so every stored SKU of that type is treated as
            // invalid. The index loop below then runs zero times, so the JSON and signature lists
            // are not read.
            if (oiTypeSkus == null) {
                oiTypeSkus = new ArrayList<>();
            }

            ArrayList<String> invalidOis = new ArrayList<>();
            // The handler's owned-SKU map must hold a non-null set for both "inapp" and "subs".
            for (String sku : GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).get(oiType)) {
                if (!oiTypeSkus.contains(sku)) {
                    boolean canceled = true;
                    // For inapp, canceled stays true, so a missing SKU is dropped at once. For
                    // subs, it is dropped only if the server delete returns true; otherwise it
                    // stays owned.
                    if (oiType.equals("subs")) {
                        canceled = FulfillmentService.Companion.getService().deleteGoogleSubscriptionPurchase(sku);
                    }
                    GoogleBillingHandler.logDebug("found invalid sku: '" + sku + "' type: " + oiType);
                    if (canceled) {
                        invalidOis.add(sku);
                        FulfillmentService.Companion.getService().postSubscriptionData(
                                SubscriptionDetails.INSTANCE.subsDataRequestBody(
                                        SubscriptionDetails.INSTANCE.postData(sku)), new SubscriptionDataCallback(sku));
                    }
                }
            }
            // Removal happens after the loop because removing from the set while iterating over it
            // would throw ConcurrentModificationException.
            if (!invalidOis.isEmpty()) {
                GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).get(oiType).removeAll(invalidOis);
                observer.handler.billingHandler.changed = true;
            }

            int oiTypeSkusLength = oiTypeSkus.size();

            // The three lists are aligned by index: entry i of each belongs to the same purchase,
            // as built in the first loop.
            for (int i = 0; i < oiTypeSkusLength; ++i) {
                String sku = oiTypeSkus.get(i);
                String json = oiTypeJsons.get(i);
                String signature = oiTypeSignatures.get(i);
                if (!GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).get(oiType).contains(sku)) {
                    // The flag is set before verification, so a new SKU that fails verification
                    // still counts as a change and triggers the save below.
                    observer.handler.billingHandler.changed = true;
                    // When the service is missing, verification is skipped and the SKU is logged
                    // as failed.
                    if (FulfillmentService.Companion.getService() != null && FulfillmentService.Companion.getService().verifyGooglePurchase(GoogleBillingHandler.toServicePlusType(oiType),
                            json, signature)) {
                        GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).get(oiType).add(sku);
                    } else {
                        GoogleBillingHandler.logDebug("Failed to verify purchase(" + sku + ")");
                    }
                }
            }
        }
        GoogleBillingHandler handler = observer.handler.billingHandler;
        // Owned SKUs are saved only when something changed; apply writes to disk asynchronously.
        if (handler.changed) {
            if (GoogleBillingHandler.getContext(handler) != null) {
                GoogleBillingHandler
                        .getContext(handler)
                        .getSharedPreferences("owned_items", Context.MODE_PRIVATE)
                        .edit()
                        .putStringSet("owned_skus_inapp", GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).get("inapp"))
                        .putStringSet("owned_skus_subs", GoogleBillingHandler.getOwnedSkus(observer.handler.billingHandler).get("subs"))
                        .apply();
            }
        }
        // The listener always gets OK, with changed telling whether the owned SKUs differ.
        if (GoogleBillingHandler.getListener(observer.handler.billingHandler) != null)
            GoogleBillingHandler.getListener(observer.handler.billingHandler).onUpdatePurchaseResponse(GoogleBillingHandler.toResponseCode(BillingClient.BillingResponseCode.OK), observer.handler.billingHandler.changed);

    }

    public PurchaseSyncTask(OwnedItemsObserver observer, List purchaseList) {
        this.observer = observer;
        this.purchases = purchaseList;
    }
}
