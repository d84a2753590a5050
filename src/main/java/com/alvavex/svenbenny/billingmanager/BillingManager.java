/*
 * Front for in-app billing that wraps one store handler and relays its answers to callers; init
 * chooses an Amazon or Google handler. All state is static, so INSTANCE and every other reference
 * share one handler, one product-detail cache and one waiting callback per kind of request. A
 * caller starts a request, and the handler later answers through the IBillingHandlerListener
 * methods here. Each answer clears its callback slot so the next request can start. Calls other
 * than purchase return early until onInitialized reports RESPONSE_OK; onInitialized also posts a
 * BillingManagerInitCompleteEvent on the EventBus.
 */
package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.alvavex.svenbenny.amazon.AmazonBillingHandler;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.googlebilling.GoogleBillingHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class BillingManager implements IBillingHandlerListener {

    /**
     * Used if no Inapp Service is initialized
     */
    public static final int NONE = 0;
    /**
     * Used if we service from Amazon
     */
    public static final int AMAZON = 1;
    /**
     * Used if we service from Google
     */
    public static final int GOOGLE = 2;

    public static final int RESPONSE_OK = 0;

    /**
     * Billing failed.
     */
    public static final int RESPONSE_FAIL = 1000;
    /**
     * There is already a purchase in progress.
     */
    public static final int RESPONSE_PURCHASE_IN_PROGRESS = 1001;

    public static final BillingManager INSTANCE = new BillingManager();
    private static final String LOG_TAG = BillingManager.class.getSimpleName();
    /**
     * Copied into GoogleBillingHandler.DEBUG by init and setDebug.
     */
    private static boolean DEBUG = false;

    /**
     * Stays null until init is called with AMAZON or GOOGLE. onDestroy sets it back to null, which
     * lets a later init build a new handler.
     */
    private static IBillingHandler sBillingHandler;
    /**
     * Written only in onInitialized; it is true only after the handler reports RESPONSE_OK.
     */
    private static boolean isInitialized = false;
    /**
     * Each of these three holds the one callback awaiting a handler answer. While a slot is
     * non-null, a new request of that kind is refused as busy.
     */
    private static BillingDetailsListener sBillingDetailsListener;
    private static UpdateListener sUpdateListener;
    private static PurchaseListener sPurchaseListener;

    /**
     * Keyed by SKU and filled only from successful detail responses; entries are only ever added
     * or replaced.
     */
    private Map<String, BillingProduct> mProductDetailCache = new HashMap();
    /**
     * Holds detail requests made through enqueueGetProductDetails while another request is waiting
     * on the handler.
     */
    private Queue<PendingDetailsRequest> mProductDetailsQueue = new ArrayDeque();

    private BillingManager() {
    }

    private static void logDebug(String TAG, String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Set if we want to see debug messages
     */
    public static void setDebug(boolean yes) {
        DEBUG = yes;
        // Before initialization, the handler's flag is set instead by init, which copies DEBUG.
        if (isInitialized) {
            if (GoogleBillingHandler.class.isInstance(sBillingHandler)) {
                GoogleBillingHandler.DEBUG = yes;
            }
        }
    }

    /**
     * Returns false when not initialized. When no detail request is waiting, it runs at once;
     * otherwise it queues the request and returns the result of add. Queued requests run from
     * onProductDetailsResponse.
     */
    public boolean enqueueGetProductDetails(Collection<BillingProduct> billingProducts, BillingDetailsListener callback) {
        if (!isInitialized) {
            return false;
        }
        if (sBillingDetailsListener == null) {
            getBillingDetails(billingProducts, callback);
            return true;
        } else {
            logDebug(LOG_TAG, "Adding product details call to queue");
            return mProductDetailsQueue.add(new PendingDetailsRequest(billingProducts, callback));
        }
    }

    /**
     * Asynchronous call to get product details
     * <p>
     * If we are already waiting on results we respond with the busy code (2)
     */
    public void getBillingDetails(Collection<BillingProduct> billingProducts, BillingDetailsListener callback) {
        if (!isInitialized) {
            return;
        }
        if (sBillingDetailsListener != null) {
            logDebug(LOG_TAG, "Already getting billing details, respond busy");
            // 2 is the busy code and is not one of the RESPONSE_ constants. The caller's own
            // products are handed back unchanged.
            callback.onBillingDetailsResponse(2, billingProducts);
            return;
        }
        // Splits the request: cached products are answered at once, and only uncached ones go to
        // the handler. For A and B with only A cached, the callback first gets [A] with
        // RESPONSE_OK and later gets the handler's answer for B, so one request can produce two
        // callbacks.
        List<BillingProduct> productsToSend = new ArrayList();
        List<BillingProduct> productsToRequest = new ArrayList(billingProducts);
        for (BillingProduct product : billingProducts) {
            if (mProductDetailCache.containsKey(product.getSku())) {
                productsToSend.add(mProductDetailCache.get(product.getSku()));
                productsToRequest.remove(product);
            }
        }
        if (!productsToSend.isEmpty()) {
            logDebug(LOG_TAG, "Found objects in cache " + productsToSend.size() + "/" + billingProducts.size());
            callback.onBillingDetailsResponse(RESPONSE_OK, productsToSend);
        }
        if (!productsToRequest.isEmpty()) {
            logDebug(LOG_TAG, "Requesting details from handler " + productsToRequest.size() + "/" + billingProducts.size());
            // Set before calling the handler because onProductDetailsResponse delivers only when a
            // listener is present, so even an answer given during the call reaches this callback.
            sBillingDetailsListener = callback;
            sBillingHandler.getProductDetails(productsToRequest);
        } else if (!mProductDetailsQueue.isEmpty()) {
            // Nothing awaits the handler, so no response will poll the queue: serve the next one now.
            PendingDetailsRequest request = mProductDetailsQueue.poll();
            getBillingDetails(request.products, request.listener);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Process activity result
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isInitialized) {
            return;
        }
        sBillingHandler.handlePurchaseResponse(requestCode, resultCode, data);
    }

    /**
     * Initialize in app handling
     */
    public void init(int inAppService, Context context) {
        // A second init is ignored while a handler exists; only onDestroy clears it.
        if (sBillingHandler != null) {
            return;
        }

        // For NONE, or any other value, no handler is built, so onInitialized is never called and
        // no init event is posted.
        if (inAppService == NONE) {
            isInitialized = false;
        } else if (inAppService == AMAZON) {
            sBillingHandler = new AmazonBillingHandler();
        } else if (inAppService == GOOGLE) {
            // Copied before construction so the new handler starts with the current debug setting.
            GoogleBillingHandler.DEBUG = DEBUG;
            sBillingHandler = new GoogleBillingHandler();
        }
        if (sBillingHandler != null)
            sBillingHandler.init(context, null, this);

    }

    /**
     * Check if the current user has already purchased product
     */
    public boolean isProductOwned(BillingProduct existingProduct, MutableLiveData<List<Purchase>> history) throws UnsupportedOperationException {
        if (!isInitialized) {
            // Posts an empty list so observers of history still get a value when billing is not
            // ready.
            history.postValue(new ArrayList<>());
            return false;
        }
        return sBillingHandler.isProductOwned(existingProduct, history);
    }

    /**
     * Purchase requested product
     */
    public void purchase(Activity activity, BillingProduct product, PurchaseListener callback) {
        // Only one purchase may be in flight; the slot is cleared in onPurchaseComplete.
        if (sPurchaseListener != null) {
            callback.onPurchaseResponse(BillingManager.RESPONSE_PURCHASE_IN_PROGRESS, product);
            return;
        }
        sPurchaseListener = callback;
        sBillingHandler.purchaseItem(activity, product, null);
    }

    /**
     * Request update to local user purchase data
     * <p>
     * If we are already waiting on a result we respond back with the busy code (2)
     */
    public void updatePurchases(UpdateListener callback, FragmentActivity activity) {
        if (!isInitialized) {
            return;
        }
        if (sUpdateListener != null) {
            // Busy code 2 with no new information; the waiting callback is left in place.
            callback.onUpdateResponse(2, false);
            return;
        }
        sUpdateListener = callback;
        sBillingHandler.updatePurchases(activity);
    }

    /**
     * Handle events when activity is destroyed
     */
    public void onDestroy() {
        // Tells the handler to shut down and drops it so init can start over. isInitialized and
        // the detail cache are not touched here.
        if (sBillingHandler != null) {
            sBillingHandler.notifyApplicationDestroy();
            sBillingHandler = null;
        }
    }

    @Override
    public void onInitialized(int responscode) {
        // Any code other than RESPONSE_OK marks billing as not initialized, yet the event is
        // posted in every case with the code attached.
        isInitialized = responscode == BillingManager.RESPONSE_OK;
        BillingManagerInitCompleteEvent event = new BillingManagerInitCompleteEvent();
        event.mResponscode = responscode;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onPurchaseComplete(int responseCode, BillingProduct purchase) {
        // The slot is cleared after the callback so the next purchase is accepted; an answer with
        // no waiting listener is dropped.
        if (sPurchaseListener != null) {
            sPurchaseListener.onPurchaseResponse(responseCode, purchase);
            sPurchaseListener = null;
        }
    }

    @Override
    public void onUpdatePurchaseResponse(int responseCode, boolean hasNewInformation) {
        if (sUpdateListener != null) {
            sUpdateListener.onUpdateResponse(responseCode, hasNewInformation);
            sUpdateListener = null;
        }
    }

    @Override
    public void onProductDetailsResponse(int responseCode, Collection<BillingProduct> products) {
        // The order matters: the slot must be null before the queue is served, because
        // getBillingDetails answers busy while it is set. The cache is updated only after that, so
        // a queued request served here does not yet see this answer's products in the cache.
        if (sBillingDetailsListener != null) {
            sBillingDetailsListener.onBillingDetailsResponse(responseCode, products);
            sBillingDetailsListener = null;
            PendingDetailsRequest request = mProductDetailsQueue.poll();
            if (request != null) {
                logDebug(LOG_TAG, "processing queue");
                getBillingDetails(request.products, request.listener);
            }
        }
        logDebug(LOG_TAG, "Got product details responseCode: " + responseCode);
        // Only successful, non-null answers are cached; a later product with the same SKU replaces
        // the earlier one.
        if (responseCode == BillingManager.RESPONSE_OK && products != null) {
            for (BillingProduct product : products) {
                mProductDetailCache.put(product.getSku(), product);
            }
        }
    }

    public interface PurchaseListener {
        void onPurchaseResponse(int responseCode, BillingProduct purchase);
    }

    public interface UpdateListener {
        void onUpdateResponse(int responseCode, boolean hasNewInformation);
    }

    public interface BillingDetailsListener {
        void onBillingDetailsResponse(int responseCode, Collection<BillingProduct> products);
    }

    /**
     * Stores the arguments of a queued detail request until onProductDetailsResponse replays them
     * through getBillingDetails.
     */
    public final class PendingDetailsRequest {
        public Collection<BillingProduct> products;
        public BillingManager.BillingDetailsListener listener;

        public PendingDetailsRequest(Collection<BillingProduct> products, BillingManager.BillingDetailsListener listener) {
            this.products = products;
            this.listener = listener;
        }
    }
}
