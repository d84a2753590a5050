/*
 * Wraps a shared BillingManager behind a lazily created singleton that reports product details,
 * purchases and ownership to callers as its own RESULT_ codes. As activity lifecycle callbacks, it
 * reacts when a WhiteLabelActivity starts: it picks the store from resource flags, starts the
 * billing manager and keeps that activity for launching purchases. Readiness arrives later as a
 * BillingManagerInitCompleteEvent over EventBus. Each request builds a handler that holds the
 * caller's ProductInfo values and listener, so billing responses can be mapped back to those
 * products. Destroying the activity can tear all of this down, while the pull-to-refresh flag
 * keeps requests running and refreshes the product list.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.LongSparseArray
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.Purchase
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent
import com.alvavex.svenbenny.billingmanager.BillingManager
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus

/**
 * Class that implements several store-specific functions (in-app purchases, etc.).
 */
class StoreManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * RESULT_ values are what listeners receive after getResult translates a billing response, and
     * STORE_ values select the store, which is then mapped to a billing manager type and an
     * identifier below.
     */
    companion object {

        val RESULT_ERROR = -1
        val RESULT_SUCCESSFUL = 1
        val RESULT_USER_CANCELED = 2
        val RESULT_ITEM_UNAVAILABLE = 3
        val RESULT_ALREADY_OWNED = 4
        val RESULT_VERIFICATION_FAILED = 5
        val RESULT_PURCHASE_IN_PROGRESS = 6
        val RESULT_NOT_INITIALIZED = 99
        val STORE_NONE = 0
        val STORE_AMAZON = 1
        val STORE_GOOGLE = 2
        private val LOG_TAG = "StoreManager"

        /**
         * Volatile lets the double-checked locking in getInstance see a fully constructed
         * instance, and the billing manager is held statically and assigned from the constructor.
         */
        @Volatile
        private var sManager: StoreManager? = null
        private var sBillingManager: BillingManager? = null


        /**
         * JvmName keeps this getter's JVM signature from clashing with getInstance(), so both can
         * exist, and both return the same lazily created singleton.
         */
        val instance: StoreManager? @JvmName("instanceValue") get() = getInstance()

        /**
         * Checks once without the lock and again inside it, so concurrent first callers create
         * only one StoreManager.
         */
        fun getInstance(): StoreManager? {
            if (sManager == null) {
                synchronized(StoreManager::class.java) {
                    if (sManager == null) {
                        sManager = StoreManager()
                    }
                }
            }
            return sManager
        }

        /**
         * Maps STORE_AMAZON to 1 and STORE_GOOGLE to 2 for BillingManager.init, and STORE_NONE or
         * any unknown value becomes 0.
         */
        private fun getBillingManagerType(store: Int): Int {
            return when (store) {
                STORE_AMAZON -> 1
                STORE_GOOGLE -> 2
                else -> 0
            }
        }

        /**
         * Any store other than Amazon or Google yields an empty string.
         */
        fun getStoreIdentifier(store: Int): String {
            return when (store) {
                STORE_AMAZON -> "amazon"
                STORE_GOOGLE -> "google"
                else -> ""
            }
        }

    }

    /**
     * Each construction reassigns the shared billing manager reference from
     * BillingManager.INSTANCE, and the methods below dereference it with !!.
     */
    init {
        sBillingManager = BillingManager.INSTANCE
    }

    interface OnGetBillingDetailsResultListener {
        fun onGetBillingDetailsResult(result: Int, products: LongSparseArray<BillingProduct>?)
    }

    interface OnPurchaseIssueListener {
        fun onPurchaseComplete(result: Int, product: ProductInfo)
    }

    interface OnPurchasesUpdatedListener {
        fun onPurchasesUpdated(result: Int, changed: Boolean)
    }

    /**
     * storeType is set only by initialize, mInitialized changes only with the init-complete event
     * and on teardown, and mActivity is the last WhiteLabelActivity started, which is where
     * purchases launch from.
     */
    var storeType: Int = STORE_NONE
        private set
    private var mInitialized = false
    private var mActivity: Activity? = null

    /**
     * Skips products with an empty identifier, then asks the billing manager for details, and the
     * handler later reports them keyed by ProductInfo.id.
     */
    fun getBillingDetails(
        products: Collection<ProductInfo>,
        listener: OnGetBillingDetailsResultListener
    ) {
        // Proceeds when initialized or when the pull-to-refresh flag is set, and otherwise the
        // listener immediately receives RESULT_NOT_INITIALIZED with a null array.
        if (!isInitialized && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
            listener.onGetBillingDetailsResult(RESULT_NOT_INITIALIZED, null)
            return
        }
        val billingProducts = mutableListOf<BillingProduct>()
        for (product in products) {
            val identifier = product.productIdentifier
            if (!TextUtils.isEmpty(identifier)) {
                val billingProduct = BillingProduct(identifier, product.type)
                billingProducts.add(billingProduct)
            }
        }
        val handler =
            BillingDetailsResponseHandler(listener, products, billingProducts)
        sBillingManager!!.getBillingDetails(billingProducts, handler)
    }

    /**
     * Unlike getBillingDetails, a purchase requires full initialization whatever the
     * pull-to-refresh flag says.
     */
    fun purchase(product: ProductInfo, listener: OnPurchaseIssueListener) {
        if (!isInitialized) {
            listener.onPurchaseComplete(RESULT_NOT_INITIALIZED, product)
            return
        }
        val billingProduct = BillingProduct(product.productIdentifier, product.type)
        val handler = PurchaseResponseHandler(product, listener)
        sBillingManager!!.purchase(mActivity, billingProduct, handler)
    }

    /**
     * Refreshes owned purchases, and the callback's changed flag decides whether to rebuild the
     * product list, ask FulfillmentService for a library update or just dismiss the
     * restore-subscription dialog.
     */
    fun updatePurchases(updateLibrary: Boolean, fragmentActivity: FragmentActivity?) {
        if (!isInitialized && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
            if (mActivity != null) {
                IssueManager.getInstance()?.dismissRestoreSubscriptionDialog()
            }
            return
        }
        sBillingManager!!.updatePurchases({ result, changed ->
            if (changed) {
                if (updateLibrary) {
                    // With OAuth or OpenID enabled and a user role known, the product list is
                    // rebuilt for that role, and otherwise the plain product list is refreshed.
                    if (mActivity != null && (mActivity!!.resources.getBoolean(R.bool.app_enable_oauth) || mActivity!!.resources.getBoolean(R.bool.app_enable_open_id))) {
                        if (ManageOAuth.getInstance(mActivity!!.applicationContext)
                                .oAuthUserRole() != null
                        ) {
                            IssueManager.getInstance()!!.updateProductListWithRole(
                                ManageOAuth.getInstance(mActivity!!.applicationContext)
                                    .oAuthUserRole(), null, null
                            )
                        } else {
                            IssueManager.getInstance()!!.updateProductList(true)
                        }
                    } else {
                        IssueManager.getInstance()!!.updateProductList(true)
                    }
                } else {
                    // When updateLibrary is false, the library is refreshed through the
                    // fulfillment service instead of rebuilding the product list.
                    FulfillmentService.getService()!!.requestLibraryUpdate()
                }
            } else {
                // Nothing changed, so only the restore-subscription dialog is closed.
                if (mActivity != null) {
                    IssueManager.getInstance()?.dismissRestoreSubscriptionDialog()
                }
            }
        }, fragmentActivity)
    }

    /**
     * Forwards activity results to the billing manager once initialized and drops them before
     * that.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!isInitialized) {
            return
        }
        sBillingManager!!.handleActivityResult(requestCode, resultCode, data)
    }

    fun isProductOwned(
        product: BillingProduct,
        mutableLiveData: MutableLiveData<List<Purchase>>
    ): Boolean {
        // Posts an empty list before returning false, so observers of the LiveData still get a
        // value when billing is not ready.
        if (!isInitialized) {
            mutableLiveData.postValue(mutableListOf())
            return false
        }
        return sBillingManager!!.isProductOwned(product, mutableLiveData)
    }

    val storeIdentifier: String
        get() = getStoreIdentifier(storeType)

    /**
     * Both this manager's event-driven flag and the billing manager's own flag must be true.
     */
    val isInitialized: Boolean
        get() = mInitialized && sBillingManager!!.isInitialized

    /**
     * Runs on every WhiteLabelActivity start while not initialized, so the isRegistered check
     * avoids registering with EventBus twice.
     */
    private fun initialize(context: Context, store: Int) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        storeType = store
        sBillingManager!!.init(getBillingManagerType(store), context)
    }

    /**
     * EventBus delivers the init result here: only response code 0 marks the manager initialized,
     * and any other code sets the flag false.
     */
    fun onEvent(event: BillingManagerInitCompleteEvent) {
        mInitialized = event.mResponscode == 0
    }

    /**
     * Re-enqueues the same billing products with the same handler, so the original listener still
     * gets its answer.
     */
    private fun onProductDetailsCallBusy(handler: BillingDetailsResponseHandler) {
        sBillingManager!!.enqueueGetProductDetails(handler.billingProducts, handler)
    }

    /**
     * Translates billing response codes into RESULT_ values: for example, 4 gives
     * RESULT_USER_CANCELED (2) and 1001 gives RESULT_PURCHASE_IN_PROGRESS (6), while 1, 2 and any
     * unlisted code give RESULT_ERROR.
     */
    private fun getResult(billingResponse: Int): Int {
        return when (billingResponse) {
            0 -> RESULT_SUCCESSFUL
            4 -> RESULT_USER_CANCELED
            5 -> RESULT_ITEM_UNAVAILABLE
            6 -> RESULT_ALREADY_OWNED
            1001 -> RESULT_PURCHASE_IN_PROGRESS
            1, 2 -> RESULT_ERROR
            3 -> RESULT_VERIFICATION_FAILED
            else -> RESULT_ERROR
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Only WhiteLabelActivity starts matter: Amazon wins when both store flags are set, and
        // STORE_NONE is passed on when neither is.
        if (activity is WhiteLabelActivity) {
            if (!isInitialized) {
                var store = STORE_NONE
                if (activity.resources.getBoolean(R.bool.store_amazon)) {
                    store = STORE_AMAZON
                } else if (activity.resources.getBoolean(R.bool.store_google)) {
                    store = STORE_GOOGLE
                }
                initialize(activity.applicationContext, store)
            }
            // Updated on every start, even when already initialized, so purchases launch from the
            // latest activity.
            mActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * The teardown block runs only while the pull_to_refresh preference is false, and it then
     * writes true, so later destroys skip it while the preference stays true.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (!PrefsHelper.read("pull_to_refresh", false)) {
            if (activity is WhiteLabelActivity) {
                // A configuration change or a set pull-to-refresh flag keeps billing alive, and
                // otherwise the manager leaves EventBus and the lifecycle callbacks, clears its
                // flag and shuts the billing manager down.
                if (!activity.isChangingConfigurations) {
                    if (!AlvaVexActivity.PULLTOREFRESH_CALLED) {
                        EventBus.getDefault().unregister(this)
                        mInitialized = false
                        sBillingManager?.onDestroy()
                        activity.application.unregisterActivityLifecycleCallbacks(this)
                    }
                }
            }
            PrefsHelper.write("pull_to_refresh", true)
        }
        // When pull-to-refresh was triggered and the new UI is enabled, the product list is
        // refreshed on destroy, using the same role rule as updatePurchases.
        if (AlvaVexActivity.PULLTOREFRESH_CALLED) {
            if (activity.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                if (activity.resources.getBoolean(R.bool.app_enable_oauth) || activity.resources.getBoolean(
                        R.bool.app_enable_open_id
                    )
                ) {
                    if (ManageOAuth.getInstance(activity.applicationContext)
                            .oAuthUserRole() != null
                    ) {
                        IssueManager.getInstance()?.updateProductListWithRole(
                            ManageOAuth.getInstance(activity.applicationContext)
                                .oAuthUserRole(), null, null
                        )
                    } else {
                        IssueManager.getInstance()?.updateProductList(true)
                    }
                } else {
                    IssueManager.getInstance()?.updateProductList(true)
                }
            }
        }
    }

    /**
     * Keeps the caller's ProductInfo values indexed by identifier, so returned details can be
     * stored under each product's id, and keeps billingProducts for a retry when the service is
     * busy.
     */
    inner class BillingDetailsResponseHandler constructor(
        var listener: OnGetBillingDetailsResultListener?,
        products: Collection<ProductInfo>,
        mBillingProducts: Collection<BillingProduct>
    ) : BillingManager.BillingDetailsListener {

        private var productsByIdentifier: HashMap<String?, ProductInfo>
        var billingProducts: Collection<BillingProduct>

        override fun onBillingDetailsResponse(
            billingResponse: Int,
            collection: Collection<BillingProduct>?
        ) {
            if (listener == null) {
                LogUtils.w(LOG_TAG, "ProductDetails is complete but has no listener.")
                return
            }
            // The billing service is busy: queue the request again
            if (billingResponse == 2) {
                onProductDetailsCallBusy(this)
                return
            }
            // Details whose sku matches no requested identifier are dropped, and a null collection
            // still yields an empty array alongside the translated result.
            val products = LongSparseArray<BillingProduct>()
            if (collection != null) {
                for (detail in collection) {
                    val info = productsByIdentifier[detail.sku]
                    if (info != null) {
                        products.put(info.id, detail)
                    }
                }
            }
            listener!!.onGetBillingDetailsResult(getResult(billingResponse), products)
        }

        /**
         * If two products share an identifier, the later one replaces the earlier one in the map,
         * so only its id receives the details.
         */
        init {
            productsByIdentifier = HashMap()
            for (product in products) {
                productsByIdentifier[product.productIdentifier] = product
            }
            this.billingProducts = mBillingProducts
        }
    }

    /**
     * Reports the caller's original ProductInfo and ignores the BillingProduct the billing manager
     * returns, and with a null listener it only logs a warning.
     */
    inner class PurchaseResponseHandler : BillingManager.PurchaseListener {
        var product: ProductInfo
        var listener: OnPurchaseIssueListener? = null


        constructor(mProduct: ProductInfo, listener: OnPurchaseIssueListener?) {
            this.product = mProduct
            this.listener = listener
        }

        override fun onPurchaseResponse(billingResponse: Int, billingProduct: BillingProduct?) {
            if (listener == null) {
                LogUtils.w(
                    LOG_TAG,
                    "Purchase is complete but has no listener." + " product: " + product
                )
                return
            }

            listener!!.onPurchaseComplete(getResult(billingResponse), product)
        }

    }

}
