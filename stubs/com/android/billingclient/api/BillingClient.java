// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
// There is no Play Store on this host: the store's side is held here and only a test sets it (what the store
// offers, what the user owns, how the next purchase screen ends). The purchase check stays in force: by default
// the purchase screen ends unpaid (ERROR, nothing bought) and nothing is owned. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    // The store's side.
    private static final Map<String, SkuDetails> sOffered = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static int sNextFlowCode = BillingResponseCode.ERROR;
    private static Purchase sNextFlowPurchase;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** The store offers this product (its details as Play's JSON). */
    public static synchronized void offer(SkuDetails details) {
        sOffered.put(details.getSku(), details);
    }

    /** The user owns this purchase (as if bought before): queries and restores report it. */
    public static synchronized void own(Purchase purchase) {
        sOwned.add(purchase);
    }

    /** The next purchase screen ends with this code and, with OK, this purchase (then owned). */
    public static synchronized void answerNextPurchase(int responseCode, Purchase purchase) {
        sNextFlowCode = responseCode;
        sNextFlowPurchase = purchase;
    }

    /** Back to a store that offers and owns nothing and answers unpaid. */
    public static synchronized void reset() {
        sOffered.clear();
        sOwned.clear();
        answerNextPurchase(BillingResponseCode.ERROR, null);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        mMain.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = sOffered.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) found.add(details);
            }
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /** Shows the purchase screen, which ends as the test set (by default unpaid); the outcome goes to the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code;
        Purchase purchase;
        synchronized (BillingClient.class) {
            if (!sOffered.containsKey(params.getSkuDetails().getSku())) return result(BillingResponseCode.ITEM_UNAVAILABLE);
            code = sNextFlowCode;
            purchase = code == BillingResponseCode.OK ? sNextFlowPurchase : null;
            if (purchase != null) sOwned.add(purchase);
            answerNextPurchase(BillingResponseCode.ERROR, null);
        }
        List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        mMain.post(() -> mListener.onPurchasesUpdated(result(code), purchases));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = owned(params.getProductType());
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : owned(skuType)) {
            try {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mMain.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    /** Owned purchases of a type: a product's type is the one the store offers it as (in-app when not offered). */
    private static synchronized List<Purchase> owned(String type) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sOwned) {
            SkuDetails details = sOffered.get(purchase.getSkus().get(0));
            if ((details != null ? details.getType() : SkuType.INAPP).equals(type)) owned.add(purchase);
        }
        return owned;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
