/*
 * Maps each IBillingHandler call onto a PurchasingService request. The answers come back
 * asynchronously through the PurchasingListener methods here, which report to the listener with
 * int result codes. init must come first: it registers this object with the store and requests
 * user data, whose answer reports initialization. getProductDetails records SKU types in mTypes
 * for the product answer, and purchaseItem keeps its item in mPurchaseItem for the purchase
 * answer. After notifyApplicationDestroy clears the listener, later answers are dropped.
 */
package com.alvavex.svenbenny.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.PurchasingService.RequestStatus;
import com.android.billingclient.api.Purchase;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.Listeners;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Amazon store flavour of IBillingHandler, over the Amazon Appstore purchasing service. The
 * handler is initialized once the store answers the user data request. Purchases are verified, and
 * purchase updates synced, through the fulfillment service with the store's receipts
 * (Base64-encoded JSON). Amazon keeps no Play purchase history, so isProductOwned is unsupported.
 */
public class AmazonBillingHandler implements IBillingHandler, PurchasingService.PurchasingListener {
    /**
     * Codes handed to the listener; only these five values are produced here.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 5;
    private static final int RESULT_ALREADY_OWNED = 6;

    private IBillingHandlerListener mListener;
    /** Billing type of each requested SKU; the store's product data does not carry it. */
    private final Map<String, Integer> mTypes = new HashMap<>();
    /**
     * The purchase in flight; onPurchaseResponse takes and clears it, so a second purchaseItem
     * before the answer replaces the first item.
     */
    private BillingProduct mPurchaseItem;

    @Override
    public void init(Context context, String publicKey, IBillingHandlerListener listener) {
        mListener = listener;
        // The application context is registered rather than the given one, so the registration
        // holds no activity.
        PurchasingService.registerListener(context.getApplicationContext(), this);
        PurchasingService.getUserData();
    }

    @Override
    public void getProductDetails(Collection<BillingProduct> products) {
        for (BillingProduct product : products) {
            // Types accumulate across calls: a repeated SKU keeps its latest type, and product
            // data is requested for every SKU seen so far, not only this batch.
            mTypes.put(product.getSku(), product.getType());
        }
        PurchasingService.getProductData(mTypes.keySet());
    }

    @Override
    public void purchaseItem(Activity activity, BillingProduct item, String developerPayload) {
        mPurchaseItem = item;
        // The activity and developerPayload are not passed on; the answer arrives in
        // onPurchaseResponse.
        PurchasingService.purchase(item.getSku());
    }

    /** Amazon purchases do not come back through activity results. */
    @Override
    public void handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean isProductOwned(BillingProduct product) {
        throw new UnsupportedOperationException("Amazon has no purchase history to query");
    }

    @Override
    public boolean isProductOwned(BillingProduct product, MutableLiveData<List<Purchase>> history) {
        throw new UnsupportedOperationException("Amazon has no purchase history to query");
    }

    @Override
    public void updatePurchases(FragmentActivity activity) {
        updatePurchases();
    }

    @Override
    public void updatePurchases() {
        // true is the reset flag, asking for all purchases rather than only the changes since the
        // previous request.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void notifyApplicationDestroy() {
        // Answers that arrive later, including verifications still pending on the fulfillment
        // service, are then ignored.
        mListener = null;
    }

    @Override
    public void onUserDataResponse(PurchasingService.Response response) {
        if (mListener != null) {
            // Any status other than SUCCESSFUL is reported as billing unavailable.
            mListener.onInitialized(response.status == RequestStatus.SUCCESSFUL ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
        }
    }

    @Override
    public void onProductDataResponse(PurchasingService.Response response) {
        if (mListener == null) {
            return;
        }
        if (response.status != RequestStatus.SUCCESSFUL) {
            // A failed request reports a null list rather than an empty one.
            mListener.onProductDetailsResponse(RESULT_ERROR, null);
            return;
        }
        List<BillingProduct> products = new ArrayList<>();
        // An item that fails to parse or lacks sku is logged and left out; the others are still
        // reported with RESULT_OK.
        for (String json : response.items) {
            try {
                JSONObject o = new JSONObject(json);
                String sku = o.getString("sku");
                Integer type = mTypes.get(sku);
                // SKUs never passed to getProductDetails get type -1.
                BillingProduct product = new BillingProduct(sku, type == null ? -1 : type);
                product.setPrice(o.optString("price"));
                products.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mListener.onProductDetailsResponse(RESULT_OK, products);
    }

    @Override
    public void onPurchaseResponse(PurchasingService.Response response) {
        // Taken and cleared before the listener check, so an item never carries over to a later
        // answer, even when nobody listens.
        final BillingProduct item = mPurchaseItem;
        mPurchaseItem = null;
        if (mListener == null) {
            return;
        }
        // Only a successful answer for a known item with at least one receipt is verified; the
        // item is reported only once the fulfillment service confirms it.
        if (response.status == RequestStatus.SUCCESSFUL && item != null && !response.items.isEmpty()) {
            Listeners.AmazonPurchaseIssueListener listener = new Listeners.AmazonPurchaseIssueListener() {
                @Override
                public void onSuccess() {
                    if (mListener != null) {
                        mListener.onPurchaseComplete(RESULT_OK, item);
                    }
                }

                @Override
                public void onFail() {
                    if (mListener != null) {
                        // A rejected verification reports billing unavailable without the item.
                        mListener.onPurchaseComplete(RESULT_BILLING_UNAVAILABLE, null);
                    }
                }
            };
            // Only the first receipt is sent, Base64-encoded.
            String receipt = encode(response.items.get(0));
            // Type 1 goes to subscription verification; any other type, including -1, is verified
            // as an issue purchase.
            if (item.getType() == 1) {
                FulfillmentService.Companion.getService().verifyAmazonSubscriptionPurchase(item.getSku(), receipt, listener);
            } else {
                FulfillmentService.Companion.getService().verifyAmazonIssuePurchase(item.getSku(), receipt, listener);
            }
        } else if (response.status == RequestStatus.ALREADY_PURCHASED) {
            mListener.onPurchaseComplete(RESULT_ALREADY_OWNED, null);
        } else if (response.status == RequestStatus.INVALID_SKU) {
            mListener.onPurchaseComplete(RESULT_ITEM_UNAVAILABLE, null);
        } else {
            // Also reached for SUCCESSFUL when there is no pending item or no receipt.
            mListener.onPurchaseComplete(RESULT_ERROR, null);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchasingService.Response response) {
        if (mListener == null) {
            return;
        }
        if (response.status != RequestStatus.SUCCESSFUL) {
            mListener.onUpdatePurchaseResponse(RESULT_ERROR, false);
            return;
        }
        // All receipts go to the service in one call as a JSON array; e.g. receipts A and B are
        // sent as the Base64 of "[A,B]", and no receipts as that of "[]".
        String updates = encode("[" + TextUtils.join(",", response.items) + "]");
        FulfillmentService.Companion.getService().updateAmazonPurchases(updates, new Listeners.AmazonUpdateListener() {
            @Override
            public void onSuccess() {
                if (mListener != null) {
                    // The flag tells whether the store returned any purchases.
                    mListener.onUpdatePurchaseResponse(RESULT_OK, !response.items.isEmpty());
                }
            }

            @Override
            public void onFail() {
                if (mListener != null) {
                    mListener.onUpdatePurchaseResponse(RESULT_ERROR, false);
                }
            }
        });
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }
}
