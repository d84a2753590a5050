/*
 * Adapts the Play Billing client to the IBillingHandler interface, keeps a local record of owned
 * SKUs in SharedPreferences, and reports results to a single IBillingHandlerListener. init binds
 * GoogleBillingService and connects its BillingClient. mInitialized becomes true once that setup
 * succeeds, and until then, or once notifyApplicationDestroy runs, every method that calls
 * checkState throws. A purchase starts in purchaseItem, which looks up the SKU, records
 * mPurchaseType and launches the flow. handlePurchaseDataResponse then acknowledges the purchase,
 * optionally checks its signature locally and verifies it with FulfillmentService, after which the
 * SKU is persisted and onPurchaseComplete is called. Product details, purchase queries and
 * subscription history use asynchronous BillingClient calls, mostly started on worker threads, and
 * their results go to the listener, to LiveData or to the GoogleBillingSubsDetails singleton.
 */
package com.alvavex.svenbenny.googlebilling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvavex.fulfillmentkit.util.SubscriptionDetails;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.Listeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingHandler implements IBillingHandler {
    private static final String PREFS_FILE = "owned_items";
    private final static String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Codes in this block are the ones reported to the listener; getResponseCode(int) derives them
     * from BillingClient codes, and the purchase paths report most failures as
     * BILLING_RESPONSE_RESULT_USER_CANCELED (1), whatever the actual cause.
     */
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final String LOG_TAG = "GoogleBillingHandler";
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_REMOTE_ERROR = 2;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Keys of the two string sets in the owned_items preferences file; mOwnedSkus holds working
     * copies of these sets under the keys inapp and subs.
     */
    private static final String OWEND_SKUS_INAPP = "owned_skus_inapp";
    private static final String OWEND_SKUS_SUBS = "owned_skus_subs";
    /**
     * Caps only the subscription SKU detail request in getProductDetails; the in-app SKUs are sent
     * in a single request with no cap.
     */
    private static final int MAX_SKU_DETAIL_REQUEST_SIZE = 20;
    /**
     * Gates logDebug only; logWarn and logError write to the log unconditionally.
     */
    public static boolean DEBUG;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Set true in the billing setup callback inside init or through setInitialized; checkState
     * requires it.
     */
    private boolean mInitialized = false;
    /**
     * Set by notifyApplicationDestroy and never cleared in this class, so a disposed instance
     * cannot be initialized again.
     */
    private boolean mDisposed = false;
    private boolean mSubscriptionsSupported = false;

    private String mPublicKey = null;
    /**
     * True only when init received a non-empty public key; it gates the local Security.verify step
     * in both purchase handlers.
     */
    private boolean mVerifySignatures = false;
    private Context mContext;
    /**
     * Taken from the binder in onServiceConnected and cleared on disconnect or dispose;
     * queryPurchases and getProductDetails return early while it is null.
     */
    private GoogleBillingService mService;
    public boolean changed = false;
    private IBillingHandlerListener mListener;
    private static final int REQUEST_CODE_INAPP = 1001;
    private static final int REQUEST_CODE_SUBS = 1002;

    /**
     * Keyed by the item type strings inapp and subs, so the Purchase type can index it directly;
     * each value mirrors the preference set stored under the matching OWEND_SKUS key.
     */
    private Map<String, Set<String>> mOwnedSkus;
    private ServiceConnection mServiceConnection;

    /**
     * Item type of the last flow launched by purchaseItem; handlePurchaseDataResponse builds its
     * Purchase with it, so a purchase update that arrives before any flow was launched is reported
     * as code 1.
     */
    private String mPurchaseType = null;


    /**
     * Forwards the list from a queryPurchasesAsync call into LiveData. postValue may be called
     * from any thread, and the BillingResult is ignored, so the list is posted whatever the
     * response code.
     */
    private static final class PurchasesQueryListener implements PurchasesResponseListener {
        private final MutableLiveData<List<com.android.billingclient.api.Purchase>> data;

        private PurchasesQueryListener(MutableLiveData<List<com.android.billingclient.api.Purchase>> data) {
            this.data = data;
        }

        @Override
        public final void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> commonPurchaseList) {
            this.data.postValue(commonPurchaseList);
        }
    }

    /**
     * Observes the in-app purchases of an update and then loads the subscription purchases; the
     * bundles collect the SKU, JSON and signature lists of each type for PurchaseSyncTask.
     */
    public abstract static class OwnedItemsLoader implements Observer {
        public final GoogleBillingHandler billingHandler;
        public final Bundle inappBundle;
        public final Bundle subsBundle;

        OwnedItemsLoader(GoogleBillingHandler billingHandler, Bundle inappBundle, Bundle subsBundle) {
            this.billingHandler = billingHandler;
            this.inappBundle = inappBundle;
            this.subsBundle = subsBundle;
        }
    }

    /**
     * Precondition of the public operations. Disposal is checked first, so after
     * notifyApplicationDestroy, which also clears mInitialized, the disposal message is the one
     * thrown.
     */
    private void checkState() {
        if (mDisposed) {
            throw new IllegalStateException("GoogleBillingHandler was disposed of, so it cannot be used.");
        }

        if (!mInitialized) {
            throw new IllegalStateException("GoogleBillingHandler was not initialized, so it cannot be used.");
        }
    }

    /**
     * Builds a BillingProduct from a SkuDetails JSON string. optString yields an empty string for
     * any missing key, so absent fields become empty rather than null. Null or empty input and
     * malformed JSON both return null. Example:
     * {"productId":"a","type":"subs","subscriptionPeriod":"P1M"} gives SKU a with period P1M,
     * while type inapp leaves the period unset.
     */
    private static BillingProduct getBillingProductFromJSON(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject o = new JSONObject(json);

            BillingProduct p = new BillingProduct();
            p.setSku(o.optString("productId"));
            p.setPrice(o.optString("price"));
            p.setPriceAmountMicros(o.optString("price_amount_micros"));
            p.setPriceCurrencyCode(o.optString("price_currency_code"));
            p.setType(o.optString("type"));
            if (o.optString("type").equals("subs")) {
                p.setSubscriptionPeriod(o.optString("subscriptionPeriod"));
            }
            return p;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int getResponseCode(Bundle billingBundle) {
        // This method handles the known cases why the response code might be missing from the
        // billing bundle.
        final Object object = billingBundle.get(RESPONSE_CODE);
        if (object == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (Integer.class.isInstance(object)) {
            return (Integer) object;
        } else if (Long.class.isInstance(object)) {
            // A Long code is narrowed to int, so 7L is returned as 7.
            return ((Long) object).intValue();
        } else {
            // Any other type is treated as unrecoverable: it is logged and thrown instead of being
            // mapped to a code.
            logError("Unexpected type for bundle response code.");
            logError(object.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: "
                    + object.getClass().getName());
        }
    }


    /**
     * Translates a billing item type into the FulfillmentService type constant passed to
     * verifyGooglePurchase; null or any unknown string yields null.
     */
    private static String getServicePlusType(String type) {
        if (type == null) {
            return null;
        } else if (type.equals(ITEM_TYPE_INAPP)) {
            return FulfillmentService.PURCHASE;
        } else if (type.equals(ITEM_TYPE_SUBS)) {
            return FulfillmentService.SUBSCRIPTION;
        } else {
            return null;
        }
    }

    public static void logDebug(String msg) {
        if (DEBUG) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void logWarn(String msg) {
        Log.w(LOG_TAG, "In-app billing warning: " + msg);
    }

    /**
     * Starts an asynchronous query for purchases of the given type, and PurchasesQueryListener
     * posts the result to mutableLiveData. The return value is always 0 and carries no result.
     */
    private int queryPurchases(String type, MutableLiveData<List<com.android.billingclient.api.Purchase>> mutableLiveData) {
        if (mService == null || mContext == null) {
            // Posts an empty list when no service or context is held, so observers still receive a
            // value.
            mutableLiveData.postValue(new ArrayList<>());
            return 0;
        }

        QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(type).build();
        mService.getBillingClient().queryPurchasesAsync(queryPurchaseParams, new PurchasesQueryListener(mutableLiveData));
        return 0;
    }

    /**
     * Records one subscription purchase by passing its SKU, JSON, signature and token to the
     * matching add method of the GoogleBillingSubsDetails singleton; handlePurchaseHistoryResponse
     * clears those lists before it refills them.
     */
    private void storeSubsPurchasedDetails(String sku, String purchaseData, String signature, String purchaseToken) {
        GoogleBillingSubsDetails.getInstance().addToSkuList(sku);
        GoogleBillingSubsDetails.getInstance().addToPurchaseDataList(purchaseData);
        GoogleBillingSubsDetails.getInstance().addToSignatureList(signature);
        GoogleBillingSubsDetails.getInstance().addToPurchaseTokenList(purchaseToken);
    }

    /**
     * Loads the subscription history on a new thread, and only when a service with a billing
     * client is bound; queryPurchaseHistory relies on this check because it dereferences mService
     * without one.
     */
    private void subsPurchasedDetails() {
        if (mService != null && mService.getBillingClient() != null) {
            new Thread(() -> queryPurchaseHistory(this)).start();
        }
    }


    @Override
    public void getProductDetails(Collection<BillingProduct> products) throws IllegalStateException {
        checkState();
        final ArrayList<String> inappSkus = new ArrayList<>();
        final ArrayList<String> subsSkus = new ArrayList<>();

        for (BillingProduct p : products) {
            if (p.getType() == 0) {
                inappSkus.add(p.getSku());
            } else if (p.getType() == 1) {
                subsSkus.add(p.getSku());
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // Returns without notifying the listener when the service or context is gone, for
                // example after notifyApplicationDestroy.
                if (mService == null || mContext == null) {
                    return;
                }
                final Set<BillingProduct> productDetails = new HashSet<>();
                if (!inappSkus.isEmpty()) {
                    int startIndex = 0;
                    int endIndex = 0;
                    // endIndex is always the full size, so every in-app SKU goes into one request.
                    endIndex = inappSkus.size();

                    ArrayList<String> skuSubList = new ArrayList<>(inappSkus.subList(startIndex, endIndex));
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuSubList).setType(BillingClient.SkuType.INAPP);
                    mService.getBillingClient().querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                    // Maps the BillingClient code to this class's codes; only a
                                    // mapped 0 continues, because only BillingResponseCode.OK maps
                                    // to 0.
                                    int responseCode = getResponseCode(billingResult.getResponseCode());
                                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                                        ArrayList<String> detailsList = new ArrayList<>();
                                        for (SkuDetails details : skuDetailsList) {
                                            detailsList.add(details.getOriginalJson());
                                        }
                                        if (detailsList.size() > 0) {
                                            for (String json : (ArrayList<String>) detailsList) {
                                                BillingProduct product = parseBillingProduct(json);
                                                if (product != null) {
                                                    productDetails.add(product);
                                                }
                                            }
                                        }
                                        if (mListener != null) {
                                            // BillingResponseCode.OK is 0, so getResponseCode(0)
                                            // returns 0 and the listener receives 0.
                                            mListener.onProductDetailsResponse(getResponseCode(BILLING_RESPONSE_RESULT_OK), productDetails);
                                        }
                                    }
                                }
                            });
                }
                if (!subsSkus.isEmpty()) {
                    int startIndex = 0;
                    int endIndex = subsSkus.size();
                    // Example: 25 subscription SKUs give endIndex 20, so only the first 20 are
                    // queried; 5 SKUs give endIndex 5.
                    if (subsSkus.size() <= MAX_SKU_DETAIL_REQUEST_SIZE) {
                        endIndex = subsSkus.size();
                    } else {
                        endIndex = MAX_SKU_DETAIL_REQUEST_SIZE;
                    }
                    ArrayList<String> skuSubList = new ArrayList<>(subsSkus.subList(startIndex, endIndex));
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuSubList).setType(BillingClient.SkuType.SUBS);
                    mService.getBillingClient().querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                    int responseCode = getResponseCode(billingResult.getResponseCode());
                                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                                        ArrayList<String> detailsList = new ArrayList<>();
                                        for (SkuDetails details : skuDetailsList) {
                                            detailsList.add(details.getOriginalJson());
                                        }
                                        if (detailsList.size() > 0) {
                                            for (String json : (ArrayList<String>) detailsList) {
                                                BillingProduct product = parseBillingProduct(json);
                                                if (product != null) {
                                                    productDetails.add(product);
                                                }
                                            }
                                        }
                                        if (mListener != null) {
                                            mListener.onProductDetailsResponse(getResponseCode(BILLING_RESPONSE_RESULT_OK), productDetails);
                                        }
                                    }
                                }
                            });
                }
            }
        });

        thread.start();
    }

    /**
     * Handles a purchases-updated result. It acknowledges each purchased, unacknowledged purchase,
     * then validates and reports one purchase. purchaseData and signature are overwritten on each
     * loop pass, so when several purchases arrive together only the last one is verified and
     * reported.
     */
    public void handlePurchaseDataResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        int responseCode;
        checkState();
        // responseCode holds the mapped code (OK 0 stays 0, ITEM_ALREADY_OWNED 7 becomes 6); the
        // cancel branch further down compares the raw code instead.
        responseCode = getResponseCode(result.getResponseCode());
        String purchaseData = null;
        String signature = null;
        if ((purchases != null && !purchases.isEmpty())) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                purchaseData = purchase.getOriginalJson();
                signature = purchase.getSignature();
                // Pending purchases are skipped, and purchases that are already acknowledged are
                // not sent again.
                if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED &&
                        !purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // The acknowledgement result is only logged by onPurchaseAcknowledged and does
                    // not change what the listener is told.
                    mService.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, GoogleBillingHandler::onPurchaseAcknowledged);
                }
            }
        }
        Purchase purchase = null;
        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + signature);

            // An OK result with a null or empty purchase list leaves purchaseData null and is
            // reported as code 1.
            if (purchaseData == null) {
                logError("purchaseData is null");
                if (mListener != null) {
                    mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
                return;
            }

            if (mPurchaseType == null) {
                logError("purchaseType is null");
                if (mListener != null) {
                    mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
                return;
            }

            // Verify signature
            try {
                // Parsing here both checks the JSON and supplies the SKU and type used below; a
                // JSONException ends the flow with code 1.
                purchase = new Purchase(purchaseData, mPurchaseType, signature);
                String sku = purchase.getSku();

                // The local check runs only when init received a public key; a mismatch is
                // reported as code 1 and the backend is never contacted.
                if (mVerifySignatures) {
                    if (!Security.verify(mPublicKey, purchaseData, signature)) {
                        logError("Purchase signature verification FAILED for sku " + sku);
                        if (mListener != null) {
                            mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                        }
                        return;
                    } else {
                        logDebug("Purchase signature successfully verified locally.");
                    }
                }

                // Verify the signature with the backend service
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
                return;
            }
            final String purchaseJson = purchaseData;
            final String purchaseSignature = signature;
            // The backend decides the final outcome. A verified purchase is added to the owned
            // set, persisted and reported as 0 with its product. An unverified purchase is
            // reported as 3 with its product, and a failed request as 3 with no product.
            Listeners.VerifyGooglePurchaseListener listener = new Listeners.VerifyGooglePurchaseListener() {
                @Override
                public void onRequestSuccess(boolean verified) {

                    Purchase p;
                    try {
                        // The Purchase is rebuilt from the captured strings because the local
                        // purchase variable is reassigned and so cannot be captured by this
                        // anonymous class.
                        p = new Purchase(purchaseJson, mPurchaseType, purchaseSignature);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                        return;
                    }

                    int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                    if (verified) {
                        // Example: type inapp is stored under owned_skus_inapp and any other type
                        // under owned_skus_subs, while mOwnedSkus itself is indexed by the raw
                        // type string.
                        String skuListKey = p.getType().equals(ITEM_TYPE_INAPP) ? OWEND_SKUS_INAPP : OWEND_SKUS_SUBS;
                        mOwnedSkus.get(p.getType()).add(p.getSku());
                        // apply writes asynchronously and stores the whole set each time, not only
                        // the new SKU.
                        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
                                edit().putStringSet(skuListKey, mOwnedSkus.get(p.getType())).apply();
                        response = BILLING_RESPONSE_RESULT_OK;
                    }
                    if (mListener != null) {
                        if (mPurchaseType.equals(ITEM_TYPE_SUBS)) {
                            // Subscription details are stored before onPurchaseComplete runs, and
                            // only when a listener is set.
                            storeSubsPurchasedDetails(p.getSku(), p.getOriginalJson(), p.getSignature(), p.getToken());
                        }
                        mListener.onPurchaseComplete(response, p.getBillingProduct());

                        if (mPurchaseType.equals(ITEM_TYPE_SUBS)) {
                            // SubscriptionDetails receives a new set holding only this purchase's
                            // JSON, replacing whatever it was given before.
                            HashSet subDetails = new HashSet<String>();
                            subDetails.add(purchaseJson);
                            SubscriptionDetails.INSTANCE.setJson(subDetails);
                        }
                    }

                }

                @Override
                public void onRequestFail() {
                    logDebug("unable to verify with backend");
                    if (mListener != null) {
                        mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                    }
                }
            };
            // purchase is non-null here because every path that leaves it null has already
            // returned.
            FulfillmentService.Companion.getService().verifyGooglePurchase(getServicePlusType(purchase.getType()), purchaseData, signature, listener);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (mListener != null) {
                // responseCode is already mapped: a user cancel reaches the listener as 4.
                mListener.onPurchaseComplete(responseCode, null);
            }
        } else {
            // Every other failure, whatever its code, is reported as 1.
            if (mListener != null) {
                mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
            }
        }
    }

    @Override
    public void handlePurchaseResponse(final int requestCode, int resultCode, Intent data)
            throws IllegalStateException {
        checkState();

        if (data == null) {
            logError("Null data in IAB activity result.");
            return;
        }

        // Response code is returned through this intent extra.
        int responseCode = getResponseCode(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // A missing response code yields -1, which fails this test; the RESULT_OK branch below
        // then maps -1 to 1, because getResponseCode(int) has no case for it.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Success. Item has been purchased.
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + signature);
            logDebug("Extras: " + data.getExtras());

            if (purchaseData == null) {
                logError("purchaseData is null");
                if (mListener != null) {
                    mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
                return;
            }

            // Verify signature
            Purchase purchase;
            try {
                // An unknown request code gives a null type, which getServicePlusType passes on as
                // null.
                purchase = new Purchase(purchaseData, getTypeFromRequestCode(requestCode), signature);
                String sku = purchase.getSku();

                if (mVerifySignatures) {
                    if (!Security.verify(mPublicKey, purchaseData, signature)) {
                        logError("Purchase signature verification FAILED for sku " + sku);
                        if (mListener != null) {
                            mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                        }
                        return;
                    } else {
                        logDebug("Purchase signature successfully verified locally.");
                    }
                }

                // Verify the signature with the backend service
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
                return;
            }

            Listeners.VerifyGooglePurchaseListener listener = new Listeners.VerifyGooglePurchaseListener() {
                @Override
                public void onRequestSuccess(boolean verified) {

                    Purchase p;
                    try {
                        // requestCode, purchaseData and signature are effectively final, so the
                        // Purchase is rebuilt directly from them.
                        p = new Purchase(purchaseData, getTypeFromRequestCode(requestCode), signature);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                        return;
                    }

                    int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                    if (verified) {
                        String skuListKey = p.getType().equals(ITEM_TYPE_INAPP) ? OWEND_SKUS_INAPP : OWEND_SKUS_SUBS;
                        mOwnedSkus.get(p.getType()).add(p.getSku());
                        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
                                edit().putStringSet(skuListKey, mOwnedSkus.get(p.getType())).apply();
                        response = BILLING_RESPONSE_RESULT_OK;
                    }

                    if (mListener != null) {

                        mListener.onPurchaseComplete(response, p.getBillingProduct());
                    }
                }

                @Override
                public void onRequestFail() {
                    logDebug("unable to verify with backend");
                    if (mListener != null) {
                        mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                    }
                }
            };
            FulfillmentService.Companion.getService().verifyGooglePurchase(getServicePlusType(purchase.getType()), purchaseData, signature, listener);

        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            logDebug("Result code was OK but in-app billing response was: " + responseCode);
            if (mListener != null) {
                // Example: an intent code of 7 (item already owned) reaches the listener as 6.
                mListener.onPurchaseComplete(getResponseCode(responseCode), null);
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // user canceled.
            logDebug("Purchase canceled - Response: " + responseCode);
            if (mListener != null) {
                // The code is mapped the same way as in the branch above, so a cancel whose extra
                // holds 1 is reported as 4.
                mListener.onPurchaseComplete(getResponseCode(responseCode), null);
            }

        } else {
            // Any other activity result code is reported as the generic failure 1.
            logError("Purchase failed. Result code: "
                    + Integer.toString(resultCode)
                    + ". Response: " + responseCode);
            if (mListener != null) {
                mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
            }

        }
    }

    @Override
    public void init(Context context, final String publicKey, IBillingHandlerListener listener) throws IllegalStateException {
        if (mDisposed) {
            throw new IllegalStateException("Cannot init, handler is disposed.");
        }
        if (mInitialized) {
            throw new IllegalStateException("Handler is already initialized");
        }

        // Signatures are verified locally only when a public key is given.
        mContext = context.getApplicationContext();

        mListener = listener;
        mPublicKey = publicKey;
        if (!TextUtils.isEmpty(publicKey)) {
            mVerifySignatures = true;
        }


        // The two sets are loaded now, before any purchase handler can add to them.
        mOwnedSkus = new HashMap<>();


        final SharedPreferences sp = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Copies, since the sets returned by SharedPreferences must not be modified.
        mOwnedSkus.put("inapp", new HashSet<>(sp.getStringSet(OWEND_SKUS_INAPP, new HashSet<String>())));
        mOwnedSkus.put("subs", new HashSet<>(sp.getStringSet(OWEND_SKUS_SUBS, new HashSet<String>())));

        // Called when the bind completes. It takes the service from the binder, passing this
        // handler to it, and connects the BillingClient if the client is not already ready.
        mServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // A bind that completes after notifyApplicationDestroy is ignored, so the disposed
                // handler gets no service again.
                if (mDisposed) {
                    logDebug("Billing service connected, but handler is disposed.");
                    return;
                }

                logDebug("Billing service connected.");
                mService = ((GoogleBillingService.GoogleBillingBinder) service).getService(GoogleBillingHandler.this);
                String packageName = mContext.getPackageName();
                logDebug("Checking for in-app billing version " + API_VERSION + " support.");
                // If the client is already ready, no setup callback runs on this path, so neither
                // mInitialized nor onInitialized is changed here.
                if (!mService.getBillingClient().isReady()) {
                    mService.getBillingClient().startConnection(new BillingClientStateListener() {
                        @Override
                        public final void onBillingSetupFinished(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();

                            // A failed setup is reported as code 1 and leaves the handler
                            // uninitialized, so checkState keeps throwing.
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                if (mListener != null) {
                                    mListener.onInitialized(BILLING_RESPONSE_RESULT_USER_CANCELED);
                                }
                                mSubscriptionsSupported = false;
                                return;
                            } else {
                                logDebug("In-app billing version " + API_VERSION + " supported for " + packageName);
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    logDebug("Subscriptions AVAILABLE.");
                                    mSubscriptionsSupported = true;
                                } else {
                                    logDebug("Subscriptions NOT AVAILABLE. Response: " + responseCode);
                                }

                                // The handler becomes usable only after a successful setup; the
                                // listener is then told, and loading the subscription history
                                // starts.
                                mInitialized = true;
                                if (mListener != null) {
                                    mListener.onInitialized(BILLING_RESPONSE_RESULT_OK);
                                }
                                subsPurchasedDetails();
                            }
                        }

                        @Override
                        public final void onBillingServiceDisconnected() {

                        }
                    });
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // With mService cleared, queryPurchases and getProductDetails return early until
                // the service connects again.
                mService = null;
            }
        };

        Intent serviceIntent =
                new Intent(context, GoogleBillingService.class);
        // On API 26 and later the service is started as a foreground service, and before that as a
        // plain started service; either way it is started before it is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        // Checks that some component resolves the service intent before binding; if none does, or
        // bindService fails, code 1 is reported at once.
        java.util.List<android.content.pm.ResolveInfo> resolveInfoList =
                mContext.getPackageManager().queryIntentServices(serviceIntent, 0);


        if (resolveInfoList == null || resolveInfoList.isEmpty()) {
            if (mListener != null) {
                mListener.onInitialized(BILLING_RESPONSE_RESULT_USER_CANCELED);
            }
        } else {
            boolean success = mContext.bindService(serviceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            if (!success) {
                if (mListener != null) {
                    mListener.onInitialized(BILLING_RESPONSE_RESULT_USER_CANCELED);
                }
            }
        }
        // Runs whether or not the bind succeeded.
        SubscriptionDetails.INSTANCE.init(mContext);
    }


    @Override
    public void purchaseItem(Activity activity, BillingProduct item, String developerPayload) throws IllegalStateException {
        checkState();
        if (activity == null) {
            logWarn("purchaseItem: Activity is null");
            mListener.onPurchaseComplete(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
            return;
        }
        logDebug("Constructing buy intent for " + item.getSku() + ", item type: " +
                item.getType());

        ArrayList<String> skusList = new ArrayList<>();
        skusList.add(item.getSku());
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // An item type other than 0 or 1 gives a null SKU type.
        params.setSkusList(skusList).setType(getTypeFromBillingProduct(item));
        mService.getBillingClient().querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        int responseCode = getResponseCode(billingResult.getResponseCode());
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            logError("Unable to buy item, Error response: " + responseCode);
                            if (mListener != null) {
                                mListener.onPurchaseComplete(getResponseCode(responseCode), null);
                            }
                        } else {
                            // mPurchaseType is recorded before the flow starts so the purchase
                            // result can be typed later; each call overwrites it.
                            mPurchaseType = getTypeFromBillingProduct(item);
                            // One flow is launched for each returned SkuDetails; an empty list
                            // launches none and nothing is reported.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                BillingFlowParams billingFlowParams =
                                        BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();

                                mService.getBillingClient().launchBillingFlow(activity, billingFlowParams);
                            }
                        }
                    }
                });
    }

    // Queries the purchases of the product's type into data.
    @Override
    public boolean isProductOwned(BillingProduct product, MutableLiveData<List<com.android.billingclient.api.Purchase>> data) {

        checkState();

        queryPurchases(getTypeFromBillingProduct(product), data);

        // The return value is always false; the caller reads ownership from data once
        // PurchasesQueryListener posts the list.
        return false;
    }

    /**
     * Updates all purchases for all Skus.
     *
     * @throws IllegalStateException
     */
    @Override
    public void updatePurchases(FragmentActivity activity) throws IllegalStateException {
        checkState();
        final Bundle QueryResultInAppBundle = new Bundle();
        Bundle QueryResultSubsBundle = new Bundle();
        final MutableLiveData<List<com.android.billingclient.api.Purchase>> data = new MutableLiveData<>();
        data.observe(activity, new OwnedItemsLoader(this, QueryResultInAppBundle, QueryResultSubsBundle) {
            @Override
            public final void onChanged(Object value) {
                List purchaseList = (List) value;
                ArrayList skuList = new ArrayList();
                ArrayList purchaseDataList = new ArrayList();
                ArrayList signatureList = new ArrayList();
                Iterator iterator = ((Iterable) purchaseList).iterator();

                while (iterator.hasNext()) {
                    com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase) iterator.next();
                    // Only the first SKU of each purchase is recorded, so the three lists stay the
                    // same length.
                    skuList.add(purchase.getSkus().get(0));
                    purchaseDataList.add(purchase.getOriginalJson());
                    signatureList.add(purchase.getSignature());
                    // The keys are rewritten on every pass with the same growing lists; when there
                    // are no purchases the bundle gets no keys at all.
                    QueryResultInAppBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skuList);
                    QueryResultInAppBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
                    QueryResultInAppBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);

                }
                // A second LiveData, observed with the same activity, receives the result of
                // PurchaseQueryRunnable, which runs on its own thread. Both are given this loader,
                // whose public fields carry the two bundles.
                MutableLiveData subsData = new MutableLiveData();
                subsData.observe(activity, new OwnedItemsObserver(this));
                (new Thread(new PurchaseQueryRunnable(this, subsData))).start();
            }
        });

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The return value is discarded; the list comes back through data.
                int ownedItemsResponse = queryPurchases("inapp", data);
            }
        });
        th.start();

    }

    @Override
    public void notifyApplicationDestroy() {
        logDebug("Disposing.");
        mInitialized = false;
        if (mServiceConnection != null) {
            logDebug("Unbinding from service.");
            if (mContext != null) {
                // Unbinding is attempted only while a context and connection are still held; a
                // second call finds mServiceConnection null and skips it.
                mContext.unbindService(mServiceConnection);
                Intent serviceIntent =
                        new Intent(mContext, GoogleBillingService.class);
                mContext.stopService(serviceIntent);
            }
        }
        mDisposed = true;
        mContext = null;
        mServiceConnection = null;
        mService = null;
        mListener = null;
    }

    @Override
    public void updatePurchases() {
    }

    /**
     * Reads the code from the intent extras: -1 when absent, an Integer or Long returned as int,
     * and any other type thrown.
     */
    private static int getResponseCode(Intent data) {
        final Object code = data.getExtras().get(RESPONSE_CODE);
        if (code == null) {
            logError("Intent with no response code, assuming OK (known issue)");
            return -1;
        } else if (code instanceof Integer) {
            return (int) code;
        } else if (code instanceof Long) {
            return (int) (long) code;
        } else {
            logError("Unexpected type for intent response code.");
            logError(code.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: "
                    + code.getClass().getName());
        }
    }

    /**
     * Replaces the subscription lists with the full history only when the raw code is 0 (OK) and a
     * list is present; any other outcome leaves the previous lists untouched. Each record
     * contributes its first SKU.
     */
    public static void handlePurchaseHistoryResponse(GoogleBillingHandler thisObject,
                                                     BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK && purchaseHistoryRecordList != null) {
            GoogleBillingSubsDetails.getInstance().clearLists();
            for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                thisObject.storeSubsPurchasedDetails(record.getSkus().get(0), record.getOriginalJson(), record.getSignature(), record.getPurchaseToken());
            }


        }
    }

    /**
     * Requests the subscription purchase history, routing the response through
     * handlePurchaseHistoryResponse for this handler.
     */
    public static void queryPurchaseHistory(GoogleBillingHandler thisObject) {
        PurchaseHistoryResponseListener listener =
                (billingResult, list) -> handlePurchaseHistoryResponse(thisObject, billingResult, list);
        thisObject.mService.getBillingClient().queryPurchaseHistoryAsync("subs", listener);
    }

    public static void onPurchaseAcknowledged(BillingResult billingResult){
        logDebug("Purchase acknowledged");
    }

    /**
     * Static accessors give other classes access to the private state of a given handler instance.
     */
    public static Context getContext(GoogleBillingHandler thisObject) {
        return thisObject.mContext;
    }

    public static boolean isDisposed(GoogleBillingHandler thisObject) {
        return thisObject.mDisposed;
    }

    public static IBillingHandlerListener getListener(GoogleBillingHandler thisObject) {
        return thisObject.mListener;
    }

    public static Map<String, Set<String>> getOwnedSkus(GoogleBillingHandler thisObject) {
        return thisObject.mOwnedSkus;
    }

    /**
     * Maps product type 0 to 1001 and type 1 to 1002, matching REQUEST_CODE_INAPP and
     * REQUEST_CODE_SUBS, and any other type to 0; getTypeFromRequestCode reverses this and turns 0
     * into null.
     */
    private static int getRequestCode(BillingProduct item) {

        int requestCode;
        switch (item.getType()) {
            case 0:
                requestCode = 1001;
                break;
            case 1:
                requestCode = 1002;
                break;
            default:
                requestCode = 0;
        }
        return requestCode;
    }

    /**
     * Translates a BillingClient response code into the code reported to the listener, and the
     * result is not always the same number. USER_CANCELED (1) becomes 4, ITEM_UNAVAILABLE (4)
     * becomes 5 and ITEM_ALREADY_OWNED (7) becomes 6. Every other code except OK, including
     * SERVICE_UNAVAILABLE (2) and ERROR (6), becomes 1.
     */
    private static int getResponseCode(int errorCode) {
        int responseCode;

        switch (errorCode) {
            case BillingClient.BillingResponseCode.OK:
                responseCode = BILLING_RESPONSE_RESULT_OK;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                responseCode = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                responseCode = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                responseCode = BILLING_RESPONSE_RESULT_ERROR;
                break;
            default:
                responseCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        return responseCode;
    }


    /**
     * Turns a BillingProduct type into a BillingClient SKU type string (0 is inapp, 1 is subs,
     * anything else is null); these same strings index mOwnedSkus.
     */
    private static String getTypeFromBillingProduct(BillingProduct product) {

        String typeFromProduct;

        switch (product.getType()) {
            case 0:
                typeFromProduct = BillingClient.SkuType.INAPP;
                break;
            case 1:
                typeFromProduct = BillingClient.SkuType.SUBS;
                break;

            default:
                typeFromProduct = null;
        }
        return typeFromProduct;
    }

    private static String getTypeFromRequestCode(int requestCode) {
        String type;
        switch (requestCode) {
            case REQUEST_CODE_INAPP:
                type = BillingClient.SkuType.INAPP;
                break;
            case REQUEST_CODE_SUBS:
                type = BillingClient.SkuType.SUBS;
                break;
            default:
                type = null;
        }

        return type;
    }

    public static String getPurchaseType(GoogleBillingHandler thisObject) {
        return thisObject.mPurchaseType;
    }


    public static GoogleBillingService getService(GoogleBillingHandler thisObject) {
        return thisObject.mService;
    }

    public static void setService(GoogleBillingHandler thisObject, GoogleBillingService service) {
        thisObject.mService = service;
    }

    public static void setInitialized(GoogleBillingHandler thisObject) {
        thisObject.mInitialized = true;
    }

    public static void setPurchaseType(GoogleBillingHandler thisObject, String purchaseType) {
        thisObject.mPurchaseType = purchaseType;
    }

    public static void logError(String msg) {
        Log.e(LOG_TAG, "In-app billing error: " + msg);
    }

    public static void setSubscriptionsSupported(GoogleBillingHandler thisObject, boolean subscriptionsSupported) {
        thisObject.mSubscriptionsSupported = subscriptionsSupported;
    }

    /**
     * Public static wrappers let code outside this class call these private helpers on a given
     * handler.
     */
    public static int runQueryPurchases(GoogleBillingHandler thisObject, String type, MutableLiveData<List<com.android.billingclient.api.Purchase>> mutableLiveData) {
        return thisObject.queryPurchases(type, mutableLiveData);
    }

    public static void storeSubsPurchase(GoogleBillingHandler thisObject, String sku, String purchaseData, String signature, String purchaseToken) {
        thisObject.storeSubsPurchasedDetails(sku, purchaseData, signature, purchaseToken);
    }

    public static void loadSubsPurchasedDetails(GoogleBillingHandler thisObject) {
        thisObject.subsPurchasedDetails();
    }

    public static BillingProduct parseBillingProduct(String json) {
        return getBillingProductFromJSON(json);
    }

    public static int toResponseCode(int errorCode) {
        return getResponseCode(errorCode);
    }

    public static String toServicePlusType(String type) {
        return getServicePlusType(type);
    }

    public static String getProductType(BillingProduct product) {
        return getTypeFromBillingProduct(product);
    }

    public static String getRequestType(int requestCode) {
        return getTypeFromRequestCode(requestCode);
    }

    /**
     * Always returns false; in this class, ownership is reported only by the overload that fills a
     * LiveData.
     */
    @Override
    public boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException {
        return false;
    }
}
