/*
 * Keeps one process-wide catalogue of issues and subscriptions in productList and ties it to three
 * services: a fulfillment service that supplies the app config, library and folders, a favorites
 * service reached over Messenger, and a download service that fetches issues into per-id
 * directories. Service connection callbacks drive startup. Once the fulfillment binder arrives and
 * its app config is present, init() requests the library and merges issues already on disk.
 * Downloads start through startDownload or reDownload, and a cached per-id ProductDownloadListener
 * reports back, moving each ProductInfo through its state values and writing analytics rows.
 * EventBus handlers cover purchases, decompression, badges and previews, and several features
 * share SharedPreferences files with ContentFragment. init(Context) must run first, because most
 * methods read mContext and the binders through non-null assertions.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import androidx.collection.LongSparseArray
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.Purchase
import com.alvavex.fulfillmentkit.apicontrol.model.PublicationReport
import com.alvavex.fulfillmentkit.apicontrol.model.PublicationReportRequest
import com.alvavex.fulfillmentkit.util.SubscriptionDetails
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.FolderList

import de.greenrobot.event.EventBus

import java.io.File
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import app.text.StringHelpers

import runnables.ShowErrorRunnable

import app.reporting.getFromEnd

import org.apache.commons.io.FileUtils

/**
 * Singleton reached only through the companion's instance or getInstance(). The private
 * constructor registers with EventBus and creates the executor, so the first getInstance() call
 * also starts event delivery.
 */
class IssueManager private constructor() {
    /**
     * Keyed by product id. getListener reuses one listener per id, so a download that is restarted
     * or re-attached in fixDownloadState gets the same object and not a second one.
     */
    private val mDownloadListeners: LongSparseArray<ProductDownloadListener> = LongSparseArray()
    @JvmField
    var mContext: Context? = null
    /**
     * Created in init(Context). getLocalProducts reads oauthUserRole from it and uses the
     * null-safe call, so a missing instance simply skips the OAuth path.
     */
    internal var mLoginPreferences: LoginPreferences? = null
    /**
     * Messenger into the favorites service. It is set on connect, nulled on disconnect, and used
     * to register this manager as a client and to send availability and removal messages.
     */
    internal var mFavoritesService: Messenger? = null
    /**
     * Set when the fulfillment service connects and cleared on disconnect. Most methods below
     * dereference it with !!, so they need the service to be bound when they run.
     */
    internal var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * Bound in onStart and unbound in onStop. It is null before the first connection and after a
     * disconnect, and fixDownloadState checks for that.
     */
    internal var mDownloadService: DownloadBinder? = null
    /**
     * The constructor's init block assigns a fresh list again. Download listeners look their
     * product up here on every callback, so setProductList changes which list those callbacks
     * update.
     */
    internal var productList = ProductList()
    internal var foldersData: List<Folders>? = ArrayList()
    internal var unpublishedIssueIds: List<Long> = ArrayList()
    private var mUnMappedIssueIds: List<Long> = ArrayList()

    /**
     * Taken from the download service when it connects. startDownload and reDownload call
     * addProductData on it through !!, so they need that connection to have completed.
     */
    private var mNotifier: WhiteLabelDownloadNotifier? = null
    /**
     * Set by setActivity and also by setEmptyListMessage. Purchase refreshes, the restore dialog,
     * the now-reading fragment lookup in autoDeleteIssues and the publication report in
     * ProductDownloadListener.onComplete all read it.
     */
    internal var mActivity: FragmentActivity? = null
    internal val activity: FragmentActivity? get() = mActivity
    internal var mTextView: TextView? = null
    private var mTextViewVisibility: Boolean = false
    internal var folderList = FolderList()
    /**
     * The setter gets its own JVM name so it does not clash with the explicit
     * setAutoDeleteExecuting function. Within this class the flag is only ever assigned false, on
     * the early-exit paths of deleteIssue and autoDeleteIssues.
     */
    @set:JvmName("autoDeleteExecutingFlag")
    internal var isAutoDeleteExecuting: Boolean = false
    internal var autoDeleteExecuting: Boolean
        get() = isAutoDeleteExecuting
        set(value) { isAutoDeleteExecuting = value }

    /**
     * Read from resources through WhiteLabelApplication.instance while the singleton is being
     * built, so the application object must exist before the first getInstance() call.
     */
    internal var template_type: String = WhiteLabelApplication.instance.resources.getString(R.string.app_template_type)

    /**
     * Single-thread executor created in the init block. Subscription results are processed on it
     * one batch at a time, in the order they arrive, off the thread that delivered them.
     */
    internal val mExecutor: Executor

    val mutableLiveData = MutableLiveData<List<Purchase>>()

    /**
     * Whether the favorites service is bound and ready to use.
     */
    internal var isFavoriteServiceBound = false

    /**
     * Whether the fulfillment service is bound and ready to use.
     */
    internal var isFulfillmentServiceBound = false

    /**
     * Whether init(Context) has bound the services.
     */
    private var isInitialized = false

    fun getTemplate_type(): String {
        return template_type
    }

    fun setTemplate_type(template_type: String) {
        this.template_type = template_type
    }

    fun getFoldersData(): List<Folders>? {
        return foldersData
    }

    fun getUnpublishedIssueIds(): List<Long> {
        return unpublishedIssueIds
    }

    fun setUnpublishedIssueIds(unpublishedIssueIds: List<Long>) {
        this.unpublishedIssueIds = unpublishedIssueIds
    }

    fun setAutoDeleteExecuting(autoDeleteExecuting: Boolean) {
        isAutoDeleteExecuting = autoDeleteExecuting
    }

    fun getActivity(): FragmentActivity? {
        return mActivity
    }

    fun setActivity(activity: FragmentActivity?) {
        mActivity = activity
    }

    fun isAutoDeleteExecuting(): Boolean {
        return isAutoDeleteExecuting
    }

    fun getProductList(): ProductList {
        return productList
    }

    fun setProductList(productList: ProductList) {
        this.productList = productList
    }

    fun getFolderList(): FolderList {
        return folderList
    }

    /**
     * Construction order matters: EventBus registration comes first, so the onEvent and
     * onEventMainThread handlers below are live before the lists and executor are replaced.
     */
    init {
        // EventBus delivers onEventMainThread handlers on the main thread and onEvent handlers on
        // the posting thread, matched by method name and event type.
        EventBus.getDefault().register(this)
        productList = ProductList()
        folderList = FolderList()
        mExecutor = Executors.newSingleThreadExecutor()
    }


    /**
     * Besides the text view, this replaces mActivity, which later drives purchase updates and
     * dialogs.
     */
    fun setEmptyListMessage(activity: FragmentActivity?, textView: TextView?) {
        this.mActivity = activity
        this.mTextView = textView
    }

    fun setEmptyListMessageVisibility(visibility: Boolean) {
        this.mTextViewVisibility = visibility
    }

    /**
     * The getter is renamed on the JVM because its default name would clash with the
     * isEmptyListMessageVisible() function declared just below.
     */
    val isEmptyListMessageVisible: Boolean @JvmName("emptyListMessageVisibleValue") get() = mTextViewVisibility

    fun isEmptyListMessageVisible(): Boolean {
        return this.mTextViewVisibility
    }

    internal val mIssueRequestListener: Listeners.IssueRequestListener = IssueManagerIssueListener(this@IssueManager)
    /**
     * Turns subscription records from the backend into ProductInfo entries, adds them to
     * productList, and asks StoreManager for their store billing details.
     */
    internal val mSubscriptionListener = object : Listeners.SubscriptionRequestListener {
        override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {
            // Everything runs on mExecutor, so the callback returns at once and consecutive
            // results are handled in order.
            mExecutor.execute {
                // The whole batch is dropped when the service is unbound, the context is gone or
                // the app config has not arrived yet. Nothing here retries.
                if (!isFulfillmentServiceBound
                        ||  mContext == null
                        || !mFulfillmentBinder!!.service.isAppConfigReceived) {
                    return@execute
                }

                // Collects only the products that were actually put into productList. When
                // hideGoogleSubscriptions() is true for every item, getBillingDetails receives an
                // empty list.
                val mProductInfos = ArrayList<ProductInfo>(resultList.size)

                val outputListener = IssueManagerBillingDetailsListener(this@IssueManager)
                // A null library is logged and ends the batch before any product is created.
                val serviceSubscriptions = mFulfillmentBinder!!.service.mLibrary ?: run {
                    LogUtils.w(LOG_TAG, "Library is null when receiving subscriptions from backend")
                    return@execute
                }
                val available = serviceSubscriptions.activeSubscriptionProducts
                val subscriptionImageUrl = mFulfillmentBinder!!.service.mAppConfig!!.subscription_image_url_template
                for (subscription in resultList) {
                    val productInfo = ProductInfo(mContext)
                    productInfo.addInfo(subscription)
                    // The cover URL comes from the config's subscription image template and the
                    // product id. The template must be non-null here.
                    productInfo.setCoverUrl(FulfillmentHelper.generateCoverImageUrl(subscriptionImageUrl!!, productInfo.id, false))
                    // Products whose id is among the library's active subscription products stay
                    // in productList but are hidden from the issues grid. For example, if id 42 is
                    // active, its ProductInfo gets setDisplayInIssuesGridView(false).
                    if (available != null && available.contains(productInfo.id)) {
                        productInfo.setDisplayInIssuesGridView(false)
                    }
                    // Evaluated per item. It is true only when the app_hide_subscription resource
                    // is set and the static fulfillment service has a session token, and in that
                    // case the item is neither listed nor billed.
                    if (!hideGoogleSubscriptions()) {
                        productList!!.put(productInfo)
                        mProductInfos.add(productInfo)
                    }
                }
                // Billing details are requested once for the whole batch, after the loop, with
                // IssueManagerBillingDetailsListener receiving the result.
                StoreManager.getInstance()!!.getBillingDetails(mProductInfos, outputListener)
                // Runs on the executor thread after the puts, so the filtered view includes the
                // new entries.
                productList.updateFilter()
            }
        }

        override fun onRequestFail() {
            LogUtils.e(LOG_TAG, "Unable to get subscriptions.")
        }
    }

    internal val mActiveSubscriptionsListener = object : Listeners.SubscriptionRequestListener {
        override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {
        }

        override fun onRequestFail() {
            LogUtils.e(LOG_TAG, "Unable to get subscriptions.")
        }
    }

    /**
     * Filters the product list with the given constraint.
     */
    fun filterProducts(constraint: CharSequence?) {
        productList!!.filter.filter(constraint)
    }

    /**
     * Requests the library for a given role. The dialog and progress dialog are passed straight to
     * the service. It does nothing when the fulfillment service is not bound.
     */
    fun updateProductListWithRole(role: String?, dialog: Dialog?, progressDialog: AlvaVexProgressDialog?) {
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, role, dialog, progressDialog)
            // Runs right after the request is queued, so it reapplies the filter to the current
            // entries. The refreshed library reaches the list later through
            // mRequestLibraryListener.
            productList.updateFilter()
        }
    }

    fun updateProductList(allowCache: Boolean) {
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, allowCache)
            productList.updateFilter()
        }
    }

    fun updateFoldersList() {
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestFolders(mRequestFolderListener)
            productList.updateFilter()
        }
    }

    /**
     * One listener instance is shared by every library request made here: in init(), after
     * purchases, and by both update methods.
     */
    internal val mRequestLibraryListener = RequestLibraryListener(this@IssueManager)
    internal val mRequestFolderListener = RequestFolderListener(this@IssueManager)



    /**
     * Hands the app config's progressive-download setting to the download service once both
     * services are bound, whichever connects last; a config not received yet is applied by a
     * listener when it arrives.
     */
    private fun applyProgressiveDownload() {
        val fulfillment = mFulfillmentBinder?.service ?: return
        val downloads = mDownloadService ?: return
        // The config request is already in flight in this case, so a DownloadConfigListener
        // applies the setting once the config arrives.
        if (!fulfillment.isAppConfigReceived) {
            fulfillment.addAppConfigRequestListener(DownloadConfigListener(this))
        } else {
            downloads.allowProgressiveDownload(fulfillment.mAppConfig!!.progressive_download)
        }
    }

    private val mFulfillmentServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast works only for a service in the same process, where bindService hands back
            // the service's own binder object.
            mFulfillmentBinder = iBinder as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
            // Issues already on disk are listed before the library request returns.
            // getLocalProducts reuses matching entries already in productList where it can.
            val items = getLocalProducts()
            if (items != null) {
                productList.addAll(items)
            }
            // Library loading waits for the app config. Without it, init() is deferred to a
            // listener, and the config is requested again if the service's first request already ended.
            if (!mFulfillmentBinder!!.service.isAppConfigReceived) {
                mFulfillmentBinder!!.service.requestAppConfig(FulfillmentConfigListener(this@IssueManager))
            } else {
                init()
            }
            applyProgressiveDownload()

        }

        // Only an unexpected loss of the service triggers this. isInitialized stays true, so calls
        // that dereference the binder fail until it reconnects.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }
    }

    /**
     * Requests the library and merges disk content into productList. The library is requested by
     * role when OAuth or OpenID is enabled in resources and ManageOAuth has a role, and otherwise
     * without a role and with the cache allowed. Imported issues are added next, then downloaded
     * ones, and finally purchases are refreshed if StoreManager is ready. It is called from the
     * fulfillment connection once the config is present, or from FulfillmentConfigListener later.
     */
    internal fun init() {
        // Logs at error level on every call.
        LogUtils.e(LOG_TAG, "init() called with: ")
        if (mContext != null) {
            if ((StringHelpers.getBooleanResource(mContext, R.bool.app_enable_oauth) || StringHelpers.getBooleanResource(mContext, R.bool.app_enable_open_id))
                    && ManageOAuth.getInstance(mContext).oAuthUserRole() != null) {
                mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, ManageOAuth.getInstance(mContext).oAuthUserRole(), null, null)
            } else {
                mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, true)
            }
        } else {
            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, true)
        }
        // Imported issues are directories holding an export.xml, and each one gets a new
        // ProductInfo on every call.
        val importedItems = getImportedIssues()
        if (importedItems != null && !importedItems.isEmpty()) {
            productList.addAll(importedItems)
        }
        val items = getLocalProducts()
        if (items != null && !items.isEmpty()) {
            productList.addAll(items)
        }
        // Skipped when the store is not initialized yet. In that case purchases are only refreshed
        // by a later restorePurchases or purchase result.
        if (StoreManager.getInstance()!!.isInitialized) {
            StoreManager.getInstance()!!.updatePurchases(false, mActivity)
        }
    }

    /**
     * Given as replyTo to the favorites service. The no-argument Handler constructor ties
     * IncomingHandler to the Looper of the thread that first builds the singleton, so favorite
     * replies are handled on that thread.
     */
    internal val mMessenger: Messenger = Messenger(IncomingHandler(this@IssueManager))

    /**
     * Receives add and remove favorite notifications from the favorites service and sets
     * isFavorite on the matching type-0 product.
     */
    class IncomingHandler(manager: IssueManager) : Handler() {
        // A weak reference, so a pending message does not keep the manager alive. If the manager
        // has been collected, the message is dropped.
        var managerRef: WeakReference<IssueManager>

        init {
            managerRef = WeakReference(manager)
        }

        override fun handleMessage(msg: Message) {
            val manager = managerRef.get() ?: return
            // Read from the static fulfillment service, whose storage path is the prefix of every
            // favorite id. The service must be running when a message arrives.
            val storageLocation = FulfillmentService.getService()!!.storagePath
            val bundle = msg.data
            val favoriteId = bundle.getString(FavoritesService.ISSUE_ID_KEY)
            val verticalID = bundle.getString(FavoritesService.VERTICAL_ID_KEY)
            // Messages with no favorite id, with no storage path, or carrying any vertical id are
            // ignored.
            if (TextUtils.isEmpty(favoriteId) || TextUtils.isEmpty(storageLocation) || verticalID != null)
                return

            try {
                // The favorite id is the storage path followed by the numeric issue id, the same
                // form deleteExpiredIssues sends. For example, favorite id "/data/issues/1234"
                // with storage path "/data/issues/" leaves "1234", which becomes issue 1234.
                val issueId = favoriteId!!.replace(storageLocation!!, "").toInt()

                // Only type-0 products are looked up. When no product matches, the safe calls
                // below do nothing.
                val favoriteProduct = manager.productList.getProductItem(issueId.toLong(), 0)
                // Any message code other than add or remove leaves the product unchanged.
                if (msg.what == FavoritesService.MSG_ADD_FAVORITE) {
                    favoriteProduct?.isFavorite = true
                } else if (msg.what == FavoritesService.MSG_REMOVE_FAVORITE) {
                    favoriteProduct?.isFavorite = false
                }
            } catch (e: NumberFormatException) {
                LogUtils.w(LOG_TAG, "Unable to get issue id from favorite id")
            }

        }
    }


    /**
     * Once connected, registers mMessenger as a client so the service can send favorite changes
     * back to IncomingHandler. destroy() sends the matching removal.
     */
    private val mFavoriteServiceConnection = object : ServiceConnection {
        // Called when the connection with the service is established
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            isFavoriteServiceBound = true

            // Register this manager as a client of the favorites service.
            try {
                // replyTo carries mMessenger, which is how the service knows where to send its
                // notifications.
                val msg = Message.obtain(null,
                        FavoritesService.MSG_ADD_CLIENT)
                msg.replyTo = mMessenger

                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
            }

        }

        // Called when the connection with the service disconnects
        override fun onServiceDisconnected(className: ComponentName) {
            // Later sends through mFavoritesService use !!, so they fail while it is null.
            mFavoritesService = null
            isFavoriteServiceBound = false
        }
    }

    /**
     * On connect, applies the progressive-download setting, makes sure a
     * WhiteLabelDownloadNotifier is installed, and reconciles the state of any product left
     * mid-download.
     */
    private val mDownloadServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // As with the fulfillment binder, this cast works only for an in-process service.
            mDownloadService = service as DownloadBinder

            applyProgressiveDownload()
            // An existing notifier is reused. Otherwise the service is asked to install
            // WhiteLabelDownloadNotifier, and it is read back only when setDownloadNotifier
            // reports success.
            mNotifier = mDownloadService!!.downloadNotifier as WhiteLabelDownloadNotifier?

            if (mNotifier == null) {
                if (mDownloadService!!.setDownloadNotifier(WhiteLabelDownloadNotifier::class.java))
                    mNotifier = mDownloadService!!.downloadNotifier as WhiteLabelDownloadNotifier?
            }

            // fixDownloadState dereferences the fulfillment binder, so the pass is skipped until
            // that service is bound. Products still marked as downloading then keep their state
            // until a later connection.
            if (mFulfillmentBinder != null) {
                for (product in getProductList()) {
                    fixDownloadState(product)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mDownloadService = null
        }
    }


    /**
     * Pairs with onStop. init(Context) must have stored mContext first. init(Context) also started
     * the download service, so it outlives this binding.
     */
    fun onStart() {
        mContext!!.bindService(Intent(mContext, MIBDownloadService::class.java), mDownloadServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Idempotent: a second call returns until destroy() resets isInitialized. It binds the
     * favorites and fulfillment services, whose connection callbacks carry on the startup, and
     * starts the download service without binding it.
     */
    fun init(c: Context) {
        if (isInitialized)
            return
        mContext = c

        mContext!!.bindService(Intent(mContext, FavoritesService::class.java), mFavoriteServiceConnection, Context.BIND_AUTO_CREATE)
        mContext!!.bindService(Intent(mContext, FulfillmentService::class.java), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        // Started rather than bound, so downloads keep running between onStop and the next
        // onStart.
        mContext!!.startService(Intent(mContext, MIBDownloadService::class.java))
        // Set as soon as binding has been requested. startDownload and reDownload only check this
        // flag, not whether the binders have actually arrived.
        isInitialized = true
        mLoginPreferences = LoginPreferences(mContext)
        SubscriptionDetails.init(mContext!!)

    }

    /**
     * Unbinds only the download connection. The favorites and fulfillment connections stay until
     * destroy().
     */
    fun onStop() {
        mContext!!.unbindService(mDownloadServiceConnection)
    }

    /**
     * Undoes init(Context): it deregisters from the favorites service, unbinds favorites and
     * fulfillment, and drops the context. The download binding is left to onStop.
     */
    fun destroy() {
        if (!isInitialized)
            return
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        msg.replyTo = mMessenger
        try {
            mFavoritesService!!.send(msg)
        } catch (e: RemoteException) {
        }
        // unbindService does not call onServiceDisconnected, so mFavoritesService and
        // mFulfillmentBinder keep their last values after this.
        mContext!!.unbindService(mFavoriteServiceConnection)
        mContext!!.unbindService(mFulfillmentServiceConnection)
        isInitialized = false
        // Cleared last, after every unbind call that needs it.
        mContext = null
    }

    private fun showToast(strignID: Int) {
        if (mContext!!.resources != null) {
            Toast.makeText(mContext, strignID, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Marks the issue id true in the ISSUE_READ_STATE file. getAllUnreadIssueIds later parses
     * every key there as a Long, and LoadNewMIBEvent removes a key by file name.
     */
    fun addToUnreadList(issueId: String) {
        mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.ISSUE_READ_STATE, Context.MODE_PRIVATE).edit().putBoolean(issueId, true).apply()
    }

    /**
     * Downloads a fresh copy next to the existing one, so the old issue stays readable. The copy
     * goes into "<directory name>_temp" under the storage path, and
     * ProductDownloadListener.onComplete later moves it over the old directory. For example, issue
     * directory ".../1234" downloads into "<storagePath>1234_temp". cancelDownload and the
     * listener look for issueDirectory + "_temp", so both refer to the same place when the issue
     * lives directly under the storage path.
     */
    fun reDownload(product: ProductInfo) {
        if (!isInitialized || product.isImported()) {
            return
        }
        val path = product.issueDirectory
        val directory = File(path)
        // The temp directory is built from this storage path, not from the issue's parent
        // directory.
        val Path = mFulfillmentBinder!!.service.storagePath
        val NewDirectoryName = directory.name + "_temp"
        val mkFileTempDirectory = File(Path, NewDirectoryName)
        // An existing temp directory is deleted and recreated empty, so leftovers from an earlier
        // attempt do not mix with the new download.
        if (!mkFileTempDirectory.exists()) {
            mkFileTempDirectory.mkdirs()
        } else {
            //old deleted and new created here
            org.apache.commons.io.FileUtils.deleteQuietly(mkFileTempDirectory)
            mkFileTempDirectory.mkdirs()
        }

        product.tempIssueDirectory = product.issueDirectory

        product.tempIssueDirectory = mkFileTempDirectory.path

        // Registers the product with the notifier before the download is queued.
        mNotifier!!.addProductData(product)
        // The session token, when present, is appended as a query parameter. For example,
        // contentUrl "X" with token "T" becomes "X?session_token=T". The code assumes contentUrl
        // has no query of its own.
        var download_url = product.contentUrl + if (mFulfillmentBinder!!.service.sessionToken != null) "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        else ""

        // Clears the service's task list before queuing. startDownload does not do this.
        mDownloadService!!.clearTasks()

        // Preview handling follows the app config, and it is treated as off when the config has
        // not arrived.
        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            mDownloadService!!.downloadIssue(download_url, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, getListener(product),
                    product.contentType, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        } else {

            mDownloadService!!.downloadIssue(download_url, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, getListener(product),
                    product.contentType, false, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        }


        // Set after queuing, so a listener callback that fires synchronously during downloadIssue
        // is overwritten by this state.
        product.state = ProductInfo.STATE_DOWNLOADING
    }


    /**
     * Same as reDownload(ProductInfo), but the caller's listener replaces the cached
     * ProductDownloadListener. The temp-to-final swap in ProductDownloadListener.onComplete
     * therefore happens only if that listener gets attached later, as fixDownloadState does when
     * the download service reconnects.
     */
    fun reDownload(product: ProductInfo, listener: MIBDownloadService.IssueDownloadListener) {
        if (!isInitialized || product.isImported()) {
            return
        }
        val path = product.issueDirectory
        val directory = File(path)
        val Path = mFulfillmentBinder!!.service.storagePath
        val NewDirectoryName = directory.name + "_temp"
        val mkFileTempDirectory = File(Path, NewDirectoryName)
        if (!mkFileTempDirectory.exists()) {
            mkFileTempDirectory.mkdirs()
        } else {
            //old deleted and new created here
            org.apache.commons.io.FileUtils.deleteQuietly(mkFileTempDirectory)
            mkFileTempDirectory.mkdirs()
        }

        product.tempIssueDirectory = product.issueDirectory

        product.tempIssueDirectory = mkFileTempDirectory.path

        mNotifier!!.addProductData(product)
        var download_url = product.contentUrl + if (mFulfillmentBinder!!.service.sessionToken != null) "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        else ""

        mDownloadService!!.clearTasks()

        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            mDownloadService!!.downloadIssue(download_url!!, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, listener, product.contentType,
                    mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        } else {
            mDownloadService!!.downloadIssue(download_url!!, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, listener, product.contentType,
                    false, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        }

        product.state = ProductInfo.STATE_DOWNLOADING
    }


    /**
     * Marks issues as not entitled and clears the folder and product lists.
     */
    fun clearProducts() {
        // Type-0 entitlement is reset on the objects themselves before the list is cleared, so any
        // reference still held elsewhere reads as not entitled.
        for (product in productList!!) {
            if (product.type == 0) {
                product.setEntitled(false)
            }
        }
        folderList.clear()
        productList!!.clear()
        productList.updateFilter()
    }


    /**
     * Removes a downloaded issue. A running download is cancelled, imported issues leave the list
     * entirely, and other issues fall back to STATE_READY_TO_DOWNLOAD unless they are interactive
     * previews. The directory is deleted on a separate thread, the favorites service is told the
     * issue is unavailable, and a stored preview-product record for this id is cleared.
     */
    fun deleteIssue(product: ProductInfo) {
        // An issue with no directory only ends the auto-delete run.
        if (TextUtils.isEmpty(product.issueDirectory)) {
            isAutoDeleteExecuting = false
            return
        }
        val directory = File(product.issueDirectory)
        if (directory.exists()) {
            // A download still writing into the directory is cancelled first.
            if (product.state == ProductInfo.STATE_DOWNLOADING || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                cancelDownload(product!!)
            }
            // Imported issues have no server copy to fetch again, so they are dropped from
            // productList and not reset.
            if (product.isImported()) {
                productList!!.remove(product)
            } else if (mFulfillmentBinder!!.service.mAppConfig != null) {
                // A downloaded interactive preview keeps its state
                if (!mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled || !product.interactablePreviewEnable
                        || product.isEntitled() || product.verticalPreviewToIndex <= 0) {
                    // The state is kept only when all of these hold: previews are enabled, the
                    // product is interactive, it is not entitled and verticalPreviewToIndex is
                    // above 0. For example, preview on, interactive, unentitled and index 3 leaves
                    // the state as it was.
                    product.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                }
            } else {
                product.state = ProductInfo.STATE_READY_TO_DOWNLOAD
            }

            // Runs on its own thread, so the directory may still exist when this method returns.
            DeleteIssueThread(directory, this).start()

            //Tell the favorites service this item is no longer available
            val sendMessage = Message.obtain()
            // Identified by the directory's absolute path, the same key disableIssues uses.
            sendMessage.what = FavoritesService.MSG_SET_AVAILABLE
            val bundle = Bundle()
            bundle.putString(FavoritesService.ISSUE_ID_KEY, directory.absolutePath)
            bundle.putBoolean(FavoritesService.IS_AVAILABLE_KEY, false)
            sendMessage.data = bundle
            try {
                mFavoritesService!!.send(sendMessage)
            } catch (e: RemoteException) {

            }

            productList.updateFilter()
            // Clears the stored preview-product record when it refers to this product's id.
            val prod= PreviewProductSharedPreferences(mContext)
            if(!prod.productId.equals(0) &&  prod.productId== product.id){
                prod.clearProductPrefs()
            }

        }
        else if (StringHelpers.getBooleanResource(mContext, R.bool.brand_enable_auto_remove_issue)) {
            // Reached when the directory is already gone. The auto-delete flag is cleared only
            // when the auto-remove resource is on, and the product's state is left untouched.
            isAutoDeleteExecuting = false
        }
    }

    /**
     * Cancels the download process and removes files from the device
     */
    fun cancelDownload(productInfo: ProductInfo?) {
        // A null product, for example from a failed lookup in cancelDownload(Long), is a no-op.
        if (productInfo == null) {
            return
        }
        // This is the interactive-preview case used in deleteIssue. Here the only difference from
        // the else branch is the final state when no temp directory exists: STATE_READY instead of
        // STATE_READY_TO_DOWNLOAD.
        if (mFulfillmentBinder!!.service.mAppConfig != null && mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && productInfo.interactablePreviewEnable && !productInfo.isEntitled() && productInfo.verticalPreviewToIndex > 0) {
            val path = productInfo.issueDirectory
            val pathTemp = path + "_temp"
            val previewTempDirectory = File(pathTemp)

            // A temp directory means a reDownload is running. Only the transfer is cancelled, the
            // original copy is kept and the product stays STATE_READY.
            if (previewTempDirectory.exists()) {
                mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                productInfo.state = ProductInfo.STATE_READY
            } else {
                mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                val directory = File(productInfo.issueDirectory)
                org.apache.commons.io.FileUtils.deleteQuietly(directory)
                productInfo.state = ProductInfo.STATE_READY
            }


        } else {

            val path = productInfo.issueDirectory
            val pathTemp = path + "_temp"
            val previewTempDirectory = File(pathTemp)

            // With no temp directory the partial download is the only copy, so it is deleted.
            if (previewTempDirectory.exists()) {
                mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                productInfo.state = ProductInfo.STATE_READY
            } else {
                mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                val directory = File(productInfo.issueDirectory)
                org.apache.commons.io.FileUtils.deleteQuietly(directory)
                productInfo.state = ProductInfo.STATE_READY_TO_DOWNLOAD
            }

        }


    }


    /**
     * Looks the id up as a type-0 product only.
     */
    fun cancelDownload(id: Long) {
        cancelDownload(productList!!.getProductItem(id, 0))
    }


    internal val featuredContent: ProductInfo? get() = getFeaturedContent()

    /**
     * Returns the library's featured product when the binder and the library exist and the library
     * has featured content. The featured type string is mapped through
     * ProductInfo.getTypeFromString before the lookup.
     */
    fun getFeaturedContent(): ProductInfo? {
        if (mFulfillmentBinder == null) {
            return null
        }
        val library = mFulfillmentBinder!!.service.mLibrary
        return if (library != null && library.hasFeaturedContent())
            productList.getProductItem(library.featuredContentId, ProductInfo.getTypeFromString(library.featuredContentType))
        else null
    }


    internal val localProducts: Collection<ProductInfo>? get() = getLocalProducts()

    /**
     * Lists the issues that are downloaded on disk. For each issue directory it reuses the
     * productList entry with the numeric directory name as type-0 id, or else the entry with that
     * path, or else builds a new ProductInfo from the directory. It keeps only those that
     * MIBDownloadService reports as downloaded. Under OAuth or OpenID with a stored role, it adds
     * ManageOAuth's local version of the issue instead, skipping issues for which that is null. It
     * returns null only when the storage directory is missing.
     */
    fun  getLocalProducts(): Collection<ProductInfo>? {
        val issueDirectories = getLocalIssueDirectories() ?: return null

        val items = ArrayList<ProductInfo>(issueDirectories.size)

        for (issueDirectory in issueDirectories) {

            var productFromCaller: ProductInfo? = null
            try {
                // Directory "1234" gives id 1234. A directory such as "abc" throws here, which is
                // logged, and the path lookup below is used.
                val issueId = java.lang.Long.parseLong(issueDirectory.name)
                productFromCaller = productList!!.getProductItem(issueId, 0)
            } catch (e: NumberFormatException) {
                LogUtils.w(LOG_TAG, e.toString())
            }

            if (productFromCaller == null) {
                productFromCaller = productList!!.getProductItem(issueDirectory.absolutePath)
                if (productFromCaller == null) {
                    productFromCaller = if (mContext != null) ProductInfo(issueDirectory, mContext!!) else ProductInfo(issueDirectory, WhiteLabelApplication.instance)
                }
            }
            // Stays null when the service or its config is missing, and only the non-preview check
            // below is made.
            val mAppConfig = if (mFulfillmentBinder != null && mFulfillmentBinder!!.service != null) mFulfillmentBinder!!.service.mAppConfig else null

            if (mAppConfig != null) {
                // First check uses the config's preview flag.
                if (productFromCaller.issueDirectory != null && MIBDownloadService.isIssueDownloaded(productFromCaller.issueDirectory!!, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, productFromCaller.interactablePreviewEnable, productFromCaller.isEntitled(), productFromCaller.verticalPreviewToIndex)) {
                    // Role-based accounts add ManageOAuth's local version of the issue in place of
                    // the entry found above.
                    if (mContext != null && (StringHelpers.getBooleanResource(mContext, R.bool.app_enable_oauth) || StringHelpers.getBooleanResource(mContext, R.bool.app_enable_open_id)) && mLoginPreferences?.oauthUserRole != null) {
                        if (ManageOAuth.getInstance(mContext).getLocalIssues(productFromCaller) != null) {
                            val localIssue = ManageOAuth.getInstance(mContext).getLocalIssues(productFromCaller)
                            if (localIssue != null)
                                items.add(localIssue)
                        }
                    } else {
                        items.add(productFromCaller)
                    }
                } else if (productFromCaller.issueDirectory != null && MIBDownloadService.isIssueDownloaded(productFromCaller.issueDirectory!!, false, productFromCaller.interactablePreviewEnable, productFromCaller.isEntitled(), productFromCaller.verticalPreviewToIndex)) {
                    if (mContext != null && (StringHelpers.getBooleanResource(mContext, R.bool.app_enable_oauth) || StringHelpers.getBooleanResource(mContext, R.bool.app_enable_open_id)) && mLoginPreferences?.oauthUserRole != null) {
                        if (ManageOAuth.getInstance(mContext).getLocalIssues(productFromCaller) != null) {
                            val localIssue = ManageOAuth.getInstance(mContext).getLocalIssues(productFromCaller)
                            if (localIssue != null)
                                items.add(localIssue)
                        }
                    } else {
                        items.add(productFromCaller)
                    }
                }
            } else {
                // Without a config, only the non-preview check is made.
                if (productFromCaller.issueDirectory != null && MIBDownloadService.isIssueDownloaded(productFromCaller.issueDirectory!!, false, productFromCaller.interactablePreviewEnable, productFromCaller.isEntitled(), productFromCaller.verticalPreviewToIndex)) {
                    if (mContext != null && (StringHelpers.getBooleanResource(mContext, R.bool.app_enable_oauth) || StringHelpers.getBooleanResource(mContext, R.bool.app_enable_open_id)) && mLoginPreferences?.oauthUserRole != null) {
                        if (ManageOAuth.getInstance(mContext).getLocalIssues(productFromCaller) != null) {
                            val localIssue = ManageOAuth.getInstance(mContext).getLocalIssues(productFromCaller)
                            if (localIssue != null)
                                items.add(localIssue)
                        }
                    } else {
                        items.add(productFromCaller)
                    }
                }
            }
        }
        // May be empty but not null once a storage directory exists.
        return items
    }


    /**
     * Returns a new ProductInfo for every issue directory that holds an export.xml file. It
     * returns null when there are no issue directories at all, and an empty list when none of them
     * were imported. It needs mContext.
     */
    private fun getImportedIssues(): Collection<ProductInfo>? {
        val issueDirectories = getLocalIssueDirectories()
        if (issueDirectories == null || issueDirectories.isEmpty()) {
            return null
        }
        val items = ArrayList<ProductInfo>()
        for (issueDirectory in issueDirectories) {
            val exportFile = File(issueDirectory.absolutePath + File.separator + "export.xml")
            if (exportFile.exists() && exportFile.isFile) {
                items.add(ProductInfo(issueDirectory, mContext!!))
            }
        }
        return items
    }


    /**
     * Picks the storage root and returns its issue subdirectories. When the full-page cover UI
     * resource is on, the root is "<app Downloads files dir, or the internal files dir when
     * external storage is not mounted>/my_issues/". Otherwise it is the fulfillment service's
     * storage path.
     */
    private fun getLocalIssueDirectories(): Array<File>? {
        var isDirectoryPathSet = false
        // Only a present context with this resource set switches to the app-owned directory.
        if (mContext != null && mContext!!.resources != null && mContext!!.resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui))
            isDirectoryPathSet = true

        var issueStorage: File? = null

        if (isDirectoryPathSet) {
            val DownloadPath: String
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                DownloadPath = mContext?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
            } else {
                DownloadPath = mContext?.getFilesDir()?.absolutePath.toString()
            }
            val path = DownloadPath + File.separator + ISSUE_PATH + File.separator
            issueStorage = File(path)
        } else {
            // Uses the static service instance, not mFulfillmentBinder, so it also works before
            // the binding callback has run.
            issueStorage = File(FulfillmentService.getService()?.storagePath)
        }

        // File.listFiles returns null on an I/O error, so the caller can get null even when the
        // directory exists.
        return if (!issueStorage!!.exists() || !issueStorage.isDirectory) {
            null
        } else issueStorage.listFiles { file -> isIssueDirectory(file) }
    }


    /**
     * Removes a downloaded issue right away on the calling thread, unlike deleteIssue's background
     * thread. It clears the last-opened issue record if it points here, resets the state, drops
     * the product from productList, posts events that clear the remove and downloaded buttons,
     * tells the favorites service the issue is unavailable, and deletes the directory. An issue
     * without a directory, or whose directory is gone, is left alone.
     */
    internal fun disableIssues(downloadedItem: ProductInfo) {
        if (TextUtils.isEmpty(downloadedItem.issueDirectory)) {
            return
        }
        val directory = File(downloadedItem.issueDirectory)
        //Just the folder is removed
        if (directory.exists()) {
            // The same preference file and key that record the last opened issue, read again by
            // the ShowPreviewIssueEvent handler.
            val prefs = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
            val string = prefs.getString(ContentFragment.ISSUE_KEY, null)
            if (string == directory.absolutePath) {
                //remove the key
                prefs.edit().remove("issue").apply()
            }
            // The state is reset before the product is removed, so anyone still holding the object
            // sees it as not downloaded.
            downloadedItem.state = ProductInfo.STATE_READY_TO_DOWNLOAD
            productList!!.remove(downloadedItem)
            // Both events carry flag 1, which the receivers read as a request to remove their
            // buttons.
            val mRemoveIssuesEvent = RemoveIssuesEvent()
            mRemoveIssuesEvent.mRemoveIssuesButton = 1
            EventBus.getDefault().post(mRemoveIssuesEvent)
            // remove decompress downloaded button from reader View
            val mDownloadedIssuesEvent = DownloadedIssuesEvent()
            mDownloadedIssuesEvent.mDownloadedIssuesButton = 1
            EventBus.getDefault().post(mDownloadedIssuesEvent)
            // Same availability message as deleteIssue, keyed by the absolute path. The directory
            // is deleted right after it.
            val sendMessage = Message.obtain()
            sendMessage.what = FavoritesService.MSG_SET_AVAILABLE
            val bundle = Bundle()
            bundle.putString(FavoritesService.ISSUE_ID_KEY, directory.absolutePath)
            bundle.putBoolean(FavoritesService.IS_AVAILABLE_KEY, false)
            sendMessage.data = bundle
            try {
                mFavoritesService!!.send(sendMessage)
            } catch (e: RemoteException) {

            }

            //Delete  directory and his contents
            org.apache.commons.io.FileUtils.deleteQuietly(directory)

        }
    }

    /**
     * For each expired product that still has a directory at storagePath + id, deletes it once its
     * expiry time has passed. It clears the last-opened record if it points there, sets the
     * product to STATE_READY_TO_PURCHASE, removes it from favorites and counts it. One toast
     * reports the count at the end.
     */
    internal fun deleteExpiredIssues(library: Library?) {
        if (library == null || library.expiredProducts == null) {
            return
        }
        var counter = 0
        for (id in library.expiredProducts!!) {

            val issueId = id.toLong()
            // Plain concatenation, so the storage path must end with a separator, as the favorites
            // message below also assumes.
            val path = mFulfillmentBinder!!.service.storagePath + issueId
            val contentDirectory = File(path)
            if (contentDirectory.exists()) {
                try {
                    val pubDate = library.getExpiredProductExpiryDate(issueId)
                    // Zero or positive means the expiry is now or still ahead, so the issue is
                    // kept. An expiry one hour ago gives about -3600000 and the issue is deleted.
                    if (getTimeDifferenceToNow(pubDate) >= 0) {
                        continue
                    }
                    // Reads the literal key "issue" in the ContentFragment preference file.
                    val prefs = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                    val string = prefs.getString("issue", null)
                    if (string == contentDirectory.absolutePath) {
                        //remove the key
                        prefs.edit().remove("issue").apply()
                    }


                    val removedItem = productList!!.getProductItem(issueId, 0)
                    // Issues are looked up as type 0. A missing product does not stop the
                    // deletion.
                    removedItem?.state = ProductInfo.STATE_READY_TO_PURCHASE
                    // Unlike deleteIssue, this removes the favorite outright, naming it by storage
                    // path plus id.
                    val sendMessage = Message.obtain(null,
                            FavoritesService.MSG_REMOVE_FAVORITE)
                    val bundle = Bundle()
                    bundle.putString(FavoritesService.FAVORITE_NAME_KEY, mFulfillmentBinder!!.service.storagePath + issueId)
                    sendMessage.data = bundle
                    try {
                        mFavoritesService!!.send(sendMessage)
                    } catch (e: RemoteException) {

                    }

                    // Deleted synchronously, and the deletion is counted whether or not it
                    // succeeds.
                    FileUtils.deleteQuietly(contentDirectory)
                    counter++

                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
        }
        // One deletion shows the singular message. Three show the plural message formatted with 3.
        // Zero shows nothing.
        if (counter > 0) {
            val message: String
            if (counter == 1) {
                message = mContext!!.resources.getString(R.string.expired_issues_dialog_message_sing)
            } else {
                message = String.format(mContext!!.resources.getString(R.string.expired_issues_dialog_message_plur), counter)
            }
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Parses a UTC timestamp such as "…T10:00:00Z", where Z is a literal, and returns the
     * milliseconds from now until it. The result is negative for past instants, so 90 seconds ago
     * gives -90000. Text that does not fit the pattern throws ParseException to the caller.
     */
    @Throws(ParseException::class)
    private fun getTimeDifferenceToNow(pubDate: String): Long {
        val pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = simpleDateFormat.parse(pubDate)
        return date.time - System.currentTimeMillis()
    }

    /**
     * Reconciles a product marked as downloading with what is on disk and in the download service.
     * It first upgrades the state from disk: a full download becomes STATE_READY and is reported
     * complete, and metadata alone becomes STATE_DOWNLOADING_READY_TO_READ. If the download
     * service still runs this URL, it reattaches the cached listener. If the service is bound but
     * no longer runs it, the state becomes STATE_READY or STATE_DOWNLOAD_FAILED depending on the
     * disk.
     */
    internal fun fixDownloadState(downloadedItem: ProductInfo) {

        // Products in any other state are left alone.
        if (downloadedItem.state != ProductInfo.STATE_DOWNLOADING && downloadedItem.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            return
        }
        // Without a directory there is nothing on disk to check.
        val issueDirectory = downloadedItem.issueDirectory ?: return

        //Check if it is downloaded
        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            // A full download is reported to the fulfillment service here, just as
            // ProductDownloadListener.onComplete reports it.
            if (MIBDownloadService.isIssueDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex)) {
                downloadedItem.state = ProductInfo.STATE_READY
                mFulfillmentBinder!!.service.postDownloadComplete(downloadedItem.id, downloadedItem.mibId)
            } else if (downloadedItem.state == ProductInfo.STATE_DOWNLOADING && MIBDownloadService.isMetadataDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex)) {
                downloadedItem.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
            }
        } else if (MIBDownloadService.isIssueDownloaded(issueDirectory, false, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex)) {
            downloadedItem.state = ProductInfo.STATE_READY
            mFulfillmentBinder!!.service.postDownloadComplete(downloadedItem.id, downloadedItem.mibId)
        } else if (downloadedItem.state == ProductInfo.STATE_DOWNLOADING && MIBDownloadService.isMetadataDownloaded(issueDirectory, false, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex)) {
            downloadedItem.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
        }


        // With no download service bound, only the disk-based upgrade above applies.
        if (mDownloadService == null) {
            return
        }

        // Downloads are identified by contentUrl in the download service.
        if (downloadedItem.contentUrl != null && mDownloadService!!.isDownloadingIssue(downloadedItem.contentUrl!!)) {
            //Resubscribe to listener
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                //Set state
                if (downloadedItem.state == ProductInfo.STATE_DOWNLOADING) {
                    if (MIBDownloadService.isMetadataDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex)) {
                        downloadedItem.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                    }
                }


            } else {
                //Set state
                if (downloadedItem.state == ProductInfo.STATE_DOWNLOADING) {
                    if (MIBDownloadService.isMetadataDownloaded(issueDirectory, false, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex)) {
                        downloadedItem.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                    }
                }
            }
            // getListener returns the cached listener for this id, so reattaching does not create
            // a second one.
            mDownloadService!!.addIssueDownloadListener(downloadedItem.contentUrl!!, getListener(downloadedItem))
        } else {
            // The download is not in progress anymore, so a download that is not complete on disk
            // is recorded as failed.
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                downloadedItem.state = if (MIBDownloadService.isIssueDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex))
                    ProductInfo.STATE_READY
                else
                    ProductInfo.STATE_DOWNLOAD_FAILED
            } else {
                downloadedItem.state = if (MIBDownloadService.isIssueDownloaded(issueDirectory, false, downloadedItem.interactablePreviewEnable, downloadedItem.isEntitled(), downloadedItem.verticalPreviewToIndex))
                    ProductInfo.STATE_READY
                else
                    ProductInfo.STATE_DOWNLOAD_FAILED
            }
        }

    }


    /**
     * Deletes issues that have not been opened within the configured number of days, at most one
     * run per calendar day. It needs the "isAutoDeleteEnabled" preference and a non-empty filtered
     * list. For each filtered product it reads "<id>last_accessed", stored as
     * "<id>-<type>-<millis>", and deletes the matching downloaded issue when it is older than the
     * limit. It also stops audio if the now-reading fragment is showing that issue.
     */
    fun autoDeleteIssues(productList: ProductList): Unit {
        // Returns when the run date stored below already equals today's date.
        if (!hasOneDayPassed()) {
            isAutoDeleteExecuting = false
            return
        }
        // Uses the device's default locale and time zone, so the day boundary is local midnight.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val currentDate = simpleDateFormat.format(Date())
        val prefs = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Auto-delete is opt-in: a missing preference means it is off.
        val shouldAutoDelete = prefs.getBoolean("isAutoDeleteEnabled", false)
        // A library not listed yet is no day's run: the pass waits for its issues.
        if (!shouldAutoDelete || productList.getFilteredData().isEmpty()) {
            isAutoDeleteExecuting = false
            return
        }
        val prefseditor = prefs.edit()
        // Today's date is recorded before any deletion, so the day counts as run even if the scan
        // stops early.
        prefseditor.putString("autoDeleteIssuesLastRunDate", currentDate.toString())
        prefseditor.apply()
        val currentTime = System.currentTimeMillis()
        // Stored as text and parsed as a double, so "1.5" gives a day and a half. When absent, 30
        // days apply. Text that is not a number throws NumberFormatException.
        val savedExpiryNumberOfDays: String? = prefs!!.getString("numberOfDays", null)
        var numberOfDaysMillis: Double = 30.0
        if (savedExpiryNumberOfDays != null) {
            numberOfDaysMillis = savedExpiryNumberOfDays.toDouble()
        }
        // Days to milliseconds: 7 becomes 604800000 and the default 30 becomes 2592000000.
        numberOfDaysMillis = numberOfDaysMillis * 86400000
        // Computed once before the loop. Which lookup the deletion uses depends on whether this is
        // empty.
        val items = getLocalProducts()
        var iterator = productList.getFilteredData().iterator()
        for (product in iterator) {
            val productID: Long = product.id
            val issueID = productID.toString() + "last_accessed"
            val lastAccessed: String? = prefs!!.getString(issueID, null)
            if (lastAccessed != null) {
                // Example: "1234-0-1700000000000" gives id 1234, type 0 and the access time in
                // milliseconds. Fewer than three parts throws.
                val issueParameters = lastAccessed.split("-")
                val productIdToDelete = issueParameters[0].toLong()
                val productTypeToDelete = issueParameters[1].toInt()
                val timeAccessed = issueParameters[2].toLong()

                // Strictly older than the limit. An issue exactly at the limit is kept.
                if ((currentTime - timeAccessed) > numberOfDaysMillis) {
                    // With downloaded items on disk, only those matching both id and type are
                    // deleted.
                    if (items != null && !items.isEmpty()) {
                        for (item in items!!) {
                            if (item.id == productIdToDelete && item.type == productTypeToDelete) {

                                deleteIssue(item)
                                // The now-reading fragment is found by its title tag, which needs
                                // a current activity.
                                val audioFragment = getActivity()!!.supportFragmentManager!!.findFragmentByTag(getActivity()!!.resources.getString(R.string.nowreading_title))
                                if (audioFragment is ContentFragment) {
                                    // Audio stops only when the open issue's path equals the
                                    // deleted issue's directory.
                                    if (!audioFragment.isRemoving && audioFragment.mibIssue != null && item.issueDirectory != null && item.issueDirectory == audioFragment.mibIssue!!.mibPath) {
                                        //stopping the audio Player
                                        val audioPlaylistEvent = AudioPlaylistEvent()
                                        audioPlaylistEvent.mAction = "stop"
                                        EventBus.getDefault().post(audioPlaylistEvent)
                                    }
                                }
                            }

                        }

                    } else {
                        // Without local items, the product is searched in productList and then in
                        // its filtered data. The result is deleted through !!, so it must be found
                        // in one of them.
                        var temp = productList.getProductItem(productIdToDelete, productTypeToDelete)
                        if (temp == null) {
                            temp = productList.getProductItemFromFilteredData(productIdToDelete, productTypeToDelete)
                        }
                        deleteIssue(temp!!)
                        val audioFragment = getActivity()!!.supportFragmentManager!!.findFragmentByTag(getActivity()!!.resources.getString(R.string.nowreading_title))
                        if (audioFragment is ContentFragment) {
                            if (!audioFragment.isRemoving && audioFragment.mibIssue != null && temp!!.issueDirectory != null && temp!!.issueDirectory == audioFragment.mibIssue!!.mibPath) {
                                //stopping the audio Player
                                val audioPlaylistEvent = AudioPlaylistEvent()
                                audioPlaylistEvent.mAction = "stop"
                                EventBus.getDefault().post(audioPlaylistEvent)
                            }
                        }
                    }


                } else {
                    // Products still inside the time limit end the auto-delete flag, as do those
                    // without a timestamp below.
                    isAutoDeleteExecuting = false
                }

            } else {
                isAutoDeleteExecuting = false
            }

        }

    }



    /**
     * Downloads straight into storagePath + id with the cached per-id listener, marks the product
     * STATE_DOWNLOADING and logs a start event. Imported issues and calls before init(Context) are
     * ignored, and both service binders plus the notifier must already be present.
     */
    fun startDownload(product: ProductInfo) {
        if (!isInitialized || product.isImported()) {
            return
        }
        mNotifier!!.addProductData(product)
        // Same session-token query suffix as reDownload.
        var download_url = product.contentUrl + if (mFulfillmentBinder!!.service.sessionToken != null) "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        else ""

        // The preview flag follows the app config and is false when no config has arrived.
        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            mDownloadService!!.downloadIssue(download_url, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id.toString(), getListener(product), product.contentType,
                    mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        } else {
            mDownloadService!!.downloadIssue(download_url, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id.toString(), getListener(product), product.contentType,
                    false, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        }
        // Set after queuing, like in reDownload.
        product.state = ProductInfo.STATE_DOWNLOADING
        // Only the download-start event is written here. Completion and failure events come from
        // ProductDownloadListener.
        analyticsPush(product, false, false, true)
    }


    /**
     * Same as startDownload(ProductInfo), but the caller's listener is used and not cached, so
     * ProductDownloadListener's state and analytics handling applies only if it is attached later.
     */
    fun startDownload(product: ProductInfo, listener: MIBDownloadService.IssueDownloadListener) {
        if (!isInitialized || product.isImported()) {
            return
        }
        mNotifier!!.addProductData(product)
        var download_url = product.contentUrl + if (mFulfillmentBinder!!.service.sessionToken != null) "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        else ""

        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            mDownloadService!!.downloadIssue(download_url, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id, listener, product.contentType,
                    mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        } else {
            mDownloadService!!.downloadIssue(download_url, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id, listener, product.contentType,
                    false, product.interactablePreviewEnable, product.isEntitled(), product.verticalPreviewToIndex, product.readMibBackwards)
        }
        product.state = ProductInfo.STATE_DOWNLOADING
        analyticsPush(product, false, false, true)
    }

    /**
     * Ids of zero or below are ignored.
     */
    fun startDownload(issueID: Long) {
        if (issueID <= 0) {
            return
        }
        val issues = productList
        // The loop does not stop at the first match, so every product with this id is started,
        // whatever its type.
        for (issue in issues!!) {
            if (issue.id == issueID) {
                startDownload(issue)
            }
        }
    }

    /**
     * Returns the one listener per product id, creating it on first use. For example, two calls
     * for id 1234 return the same object.
     */
    private fun getListener(product: ProductInfo): ProductDownloadListener {
        var listener: ProductDownloadListener? = mDownloadListeners.get(product.id)
        if (listener == null) {
            listener = ProductDownloadListener(product.id)
            mDownloadListeners.put(product.id, listener)
        }
        return listener
    }

    /**
     * Download callbacks for one issue id. The product is looked up again as type 0 in productList
     * on every callback, so a removed product turns the callback into a no-op apart from logging.
     */
    inner class ProductDownloadListener(@JvmField val issueId: Long) : MIBDownloadService.IssueDownloadListener {

        override fun onFailed(issueUrl: String, reason: Int) {
            // Failure reason 7 is ignored completely: no log, no state change and no analytics.
            if (reason == 7)
                return
            LogUtils.w(LOG_TAG, "Download failed for $issueId reason: $reason")
            // Fetched before the error toast so the state update below can use it.
            val product = productList!!.getProductItem(issueId, 0)
            // Reason 11 also posts ShowErrorRunnable with code 3 to the main looper. The state
            // handling below still runs.
            if (reason == 11) {
                val mainHandler = Handler(Looper.getMainLooper())

                mainHandler.post(ShowErrorRunnable(this@IssueManager, 3))
            }
            if (product != null) {
                val path = product.issueDirectory
                val pathTemp = path + "_temp"
                val previewTempDirectory = File(pathTemp)
                val directory = File(product.issueDirectory)

                // Both directories existing means a reDownload failed. The product returns to
                // STATE_READY if the original has issue.xml or the temp copy has index.html or
                // grid.json, and otherwise its state is left unchanged. The temp directory is not
                // removed here.
                if (previewTempDirectory.exists() && directory.exists()) {
                    // Determine if the folder is considered valid and can be added to the Library.
                    val issueXML = File(directory.path + File.separator + "issue.xml")
                    val issueHTML = File(previewTempDirectory.path + File.separator + "index.html")
                    val gridJson = File(previewTempDirectory.path + File.separator + "grid.json")
                    if (issueXML.exists() || issueHTML.exists() || gridJson.exists()) {
                        product.state = ProductInfo.STATE_READY
                    }
                } else {
                    // Reason 6 leaves an interactive preview STATE_READY and any other product
                    // STATE_READY_TO_DOWNLOAD. Every other reason gives STATE_DOWNLOAD_FAILED.
                    if (mFulfillmentBinder!!.service.mAppConfig != null && mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && product.interactablePreviewEnable && !product.isEntitled() && product.verticalPreviewToIndex > 0) {
                        product.state = if (reason == 6) ProductInfo.STATE_READY else ProductInfo.STATE_DOWNLOAD_FAILED
                    } else {
                        product.state = if (reason == 6) ProductInfo.STATE_READY_TO_DOWNLOAD else ProductInfo.STATE_DOWNLOAD_FAILED
                    }
                }
                // A failure event is written for every handled failure whose product was found.
                analyticsPush(product, false, true, false)


            }

        }

        /**
         * Passes the product's current state through, so progress updates do not change it.
         */
        override fun onProgress(issueUrl: String, bytesTotal: Long, bytesComplete: Long) {
            val product = productList!!.getProductItem(issueId, 0)
            if (product != null) {
                product.setDownloadProgress(bytesTotal, bytesComplete, product.state)
            }
        }

        override fun onExtractionStarted(issueUrl: String) {
            val product = productList!!.getProductItem(issueId, 0)
            if (product != null) {
                product.state = ProductInfo.STATE_DECOMPRESSING
                // Notifies the list directly, since the state change alone may not refresh the
                // view.
                productList!!.notifyDataSetChanged()
            }
        }

        override fun onMetadataDownloadComplete(issueUrl: String) {
            LogUtils.d(LOG_TAG, "Metadata download complete for $issueId")
            val product = productList!!.getProductItem(issueId, 0)
            if (product != null) {
                product.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
            }
        }

        /**
         * Runs when the service reports the issue complete. It posts a publication report built
         * from the stored OAuth role and consultant id plus the device model and OS, through the
         * activity's own fulfillment binder. Then it moves any reDownload temp copy over the old
         * directory, sets STATE_READY, stores the MIB id, reports completion to the fulfillment
         * service and logs a completion event.
         */
        override fun onComplete(issueUrl: String) {
            LogUtils.d(LOG_TAG, "Issue download complete for $issueId")
            var userRole = ""
            var consultantId = ""

            // Reads the ManageOAuth preference file. With no activity, prefs is null and both
            // fields stay empty strings.
            val prefs = mActivity?.getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.ManageOAuth", Context.MODE_PRIVATE)
            if (prefs?.contains("oauth_user_role") == true) {
                val savedRole = prefs?.getString("oauth_user_role", "")
                // The stored role is mapped through ManageOAuth.getUserRole, which must return
                // non-null here.
                userRole = ManageOAuth.getInstance(mContext).getUserRole(savedRole.toString())!!
            }

            if (prefs?.contains("oauth_consultant_id") == true) {
                val savedConsultantId = prefs?.getString("oauth_consultant_id", "")
                consultantId = savedConsultantId.toString()
            }

            val model: String? = getDeviceModel()
            val osVersion: String? = getDeviceOsDetails()
            // Model and OS come from Build, for example "Abc Z9" and "android : " followed by the
            // release.
            val publicationReportRequest = PublicationReportRequest(issueId, consultantId, userRole, model.toString(), osVersion.toString())
            val publicationReport = PublicationReport(publicationReportRequest)
            // mActivity must be a WhiteLabelActivity for this cast to succeed.
            val activityFulfillmentBinder = (mActivity as WhiteLabelActivity).mFulfillmentBinder
            if (activityFulfillmentBinder != null) {
                activityFulfillmentBinder.service?.postPublicationReport(publicationReport)
            }

            // A type-0 product missing from productList skips the swap, the state change and all
            // reporting below.
            val product = productList!!.getProductItem(issueId, 0)
            if (product != null) {
                // Stamps last access on completion, so auto-delete counts the age of a new
                // download from now.
                ItemViewHelper.setLastAccessTimestamp(product)
                val path = product.issueDirectory
                val pathTemp = path + "_temp"
                val previewTempDirectory = File(pathTemp)

                // A temp copy exists only after a reDownload.
                if (previewTempDirectory.exists()) {

                    val validPlaces = arrayOf("issue.xml", "index.html", "grid.json")

                    var isvalidPlace = false
                    // PDF and video content skips the marker-file check: the temp directory
                    // already exists in this branch, so the swap happens on the first loop pass.
                    if (product.contentType != null)
                        if (product.contentType!!.equals("pdf", true) || product.contentType!!.equals("video", true))
                            isvalidPlace = File(previewTempDirectory.path).exists()
                    for (str in validPlaces) {
                        // Determine if the folder is considered valid and can be added to the Library.

                        val SDurl = previewTempDirectory.path + File.separator + str
                        val xmlFile = File(SDurl)

                        // The temp copy counts as valid when it holds issue.xml, index.html or
                        // grid.json. The first marker found triggers the swap, and break makes
                        // sure it happens once.
                        if (xmlFile.exists() || isvalidPlace) {
                            val OldLocationDirectoryTemp = File(product.issueDirectory)

                            // deleteQuietly returns false when it cannot remove everything, and
                            // forceDelete is then tried. Its exception is only printed, so the
                            // rename below is still attempted.
                            if (!org.apache.commons.io.FileUtils.deleteQuietly(OldLocationDirectoryTemp)){
                                try {
                                    org.apache.commons.io.FileUtils.forceDelete(OldLocationDirectoryTemp)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            // Moves the new copy to the original path, so the issue's path does
                            // not change after a reDownload.
                            previewTempDirectory.renameTo(File(product.issueDirectory))
                            product.tempIssueDirectory = null
                            break
                        }
                    }
                }


                // Set after any swap, so a reader opening the issue sees the new copy.
                product.state = ProductInfo.STATE_READY
                productList!!.updateFilter()
                // The MIB id is stored under the issue id string.
                mFulfillmentBinder!!.service.saveMibId(issueId.toString(), product.mibId.toString())
                mFulfillmentBinder!!.service.postDownloadComplete(product.id, product.mibId)
                // When the auto-remove resource is on, the access timestamp is written a second
                // time after completion.
                val enable_remove_after_read = mContext!= null && mContext!!.resources != null && mContext!!.resources.getBoolean(R.bool.brand_enable_auto_remove_issue)
                if(enable_remove_after_read)
                    ItemViewHelper.setLastAccessTimestamp(product)

                analyticsPush(product, true, false, false)
            }

        }
    }

    /**
     * Returns "android : " followed by Build.VERSION.RELEASE.
     */
    private fun getDeviceOsDetails(): String {
        return  "android : "+ Build.VERSION.RELEASE

    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case. Maker "abc"
     * with model "abc Z9" gives "Abc Z9", and model "Z9" gives "Abc Z9".
     */
    private fun getDeviceModel(): String{
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase().startsWith(manufacturer.lowercase())) {
            capitalize(model)
        } else {
            capitalize(manufacturer) +" "+model
        }
    }

    /**
     * Upper-cases only the first character. Null or empty gives "", and "abc" gives "Abc".
     */
    private fun capitalize(s: String?):String {

        if (s == null || s.length == 0) {
            return ""
        }
        val first = s[0]

        if (Character.isUpperCase(first)) {
            return s
        } else {
            return Character.toUpperCase(first) + s.substring(1)
        }
    }

    /**
     * True only when the app_hide_subscription resource is set and the static fulfillment service
     * has a session token.
     */
    private fun hideGoogleSubscriptions(): Boolean {
        val hideSubscription: Boolean? = mContext?.resources?.getBoolean(R.bool.app_hide_subscription)
        return hideSubscription!! && FulfillmentService.getService()?.sessionToken != null
    }

    /**
     * Writes one IssueEvents row for each flag that is true. The flags are independent, so one
     * call could write several rows. The event name is chosen in order: productType
     * "subscriptions-api" (any case), then a non-null price meaning paid, else free.
     * analytics_type is "subscription" only for the first case. For example, a priced issue whose
     * download starts gives "Paid issue download start" with type "issue", its price and currency,
     * and the product id as text.
     */
    fun analyticsPush(product: ProductInfo, isIssueDownloadComplete: Boolean, isIssueDownloadFailed: Boolean, isIssueDownloadStart: Boolean) {


        // Completion rows come from ProductDownloadListener.onComplete.
        if (isIssueDownloadComplete){

            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.productType.equals("subscriptions-api", true)) {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Subscription api issue download complete")
                issueEvents.analytics_type = "subscription"
            } else if (product.price != null) {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Paid issue download complete")
                issueEvents.analytics_type = "issue"
            } else {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Free issue download complete")
                issueEvents.analytics_type = "issue"
            }
            issueEvents.price = product.price
            issueEvents.currency = product.currencyCode
            issueEvents.product_id = product.id.toString()

            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)

        }
        if (isIssueDownloadFailed){
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.productType.equals("subscriptions-api", true)) {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Subscription api issue download failed")
                issueEvents.analytics_type = "subscription"
            } else if (product.price != null) {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Paid issue download failed")
                issueEvents.analytics_type = "issue"
            } else {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Free issue download failed")
                issueEvents.analytics_type = "issue"
            }
            issueEvents.price = product.price
            issueEvents.currency = product.currencyCode
            issueEvents.product_id = product.id.toString()

            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
        }
        if (isIssueDownloadStart){
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.productType.equals("subscriptions-api", true)) {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Subscription api issue download start")
                issueEvents.analytics_type = "subscription"
            } else if (product.price != null) {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Paid issue download start")
                issueEvents.analytics_type = "issue"
            } else {
                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Free issue download start")
                issueEvents.analytics_type = "issue"
            }
            issueEvents.price = product.price
            issueEvents.currency = product.currencyCode
            issueEvents.product_id = product.id.toString()

            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
        }

    }


    // Decompressing and subscriptions events
    fun onEventMainThread(event: PurchaseProductEvent) {
        // Runs on the main thread. A null product ends it without a purchase.
        if (event.mProduct == null)
            return
        // The result listener logs an analytics row by product type and result code. Codes 1 and 3
        // log a purchase-fail event and codes 0 and 6 a purchase-complete event. Other codes, or
        // types other than 0 and 1, log nothing. Every result is then re-posted as a
        // ProductPurchasedEvent.
        StoreManager.getInstance()!!.purchase(event.mProduct!!, object : StoreManager.OnPurchaseIssueListener {
            override fun onPurchaseComplete(result: Int, product: ProductInfo) {
                LogUtils.d(LOG_TAG, "onPurchaseComplete: $result sku: ${product.productIdentifier}")
                val issueEvents = IssueEvents()
                val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

                // Type 0 uses the paid-issue event names and type 1 the subscription names. Inside
                // each, analytics_type still follows productType.
                when (product.type){

                    0 -> {

                        when (result){
                            1, 3 ->{

                                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Paid issue purchase fail")
                                issueEvents.price = product.price
                                issueEvents.currency = product.currencyCode
                                issueEvents.product_id = product.id.toString()

                                if (product.productType.equals("subscriptions-api", true)) {
                                    issueEvents.analytics_type = "subscription"

                                } else {
                                    issueEvents.analytics_type = "issue"
                                }
                                PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                            }



                            0, 6 ->{
                                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Paid issue purchase complete")
                                issueEvents.price = product.price
                                issueEvents.currency = product.currencyCode
                                issueEvents.product_id = product.id.toString()

                                if (product.productType.equals("subscriptions-api", true)) {
                                    issueEvents.analytics_type = "subscription"

                                } else {
                                    issueEvents.analytics_type = "issue"
                                }
                                PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                            }
                        }

                    }

                    1 -> {

                        when (result){

                            1, 3 ->{
                                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Subscription purchase fail")
                                issueEvents.price = product.price
                                issueEvents.currency = product.currencyCode
                                issueEvents.product_id = product.id.toString()

                                if (product.productType.equals("subscriptions-api", true)) {
                                    issueEvents.analytics_type = "subscription"

                                } else {
                                    issueEvents.analytics_type = "issue"
                                }
                                PushEventInDB.getInstance().insertInDB(mContext, issueEvents)

                            }
                            0, 6 -> {
                                issueEvents.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Subscription purchase complete")
                                issueEvents.price = product.price
                                issueEvents.currency = product.currencyCode
                                issueEvents.product_id = product.id.toString()

                                if (product.productType.equals("subscriptions-api", true)) {
                                    issueEvents.analytics_type = "subscription"

                                } else {
                                    issueEvents.analytics_type = "issue"
                                }
                                PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                            }
                        }

                    }
                }


                // Posted for every result. This class's own ProductPurchasedEvent handler acts
                // only on successful ones.
                EventBus.getDefault().post(ProductPurchasedEvent(result, product))
                // A verification failure triggers a quiet purchase refresh against the current
                // activity.
                if (result == StoreManager.RESULT_VERIFICATION_FAILED) {
                    StoreManager.getInstance()!!.updatePurchases(false, mActivity)
                }
            }
        })

    }

    /**
     * Updates entitlements after a successful purchase. For a type-1 product it deletes every
     * downloaded unentitled interactive preview and requests the library again without cache. For
     * a type-0 product it marks that product entitled and drops or resets its preview copy.
     */
    fun onEventMainThread(event: ProductPurchasedEvent) {
        if (event.mProduct == null)
            return
        // Failed, cancelled or unverified results are ignored.
        if (event.mResult != StoreManager.RESULT_SUCCESSFUL)
            return
        // For type 1, every product in the list is checked, not just the purchased one.
        if (event.mProduct!!.type == 1) {
            // Remove downloaded previews so the full issues can be downloaded
            for (info in productList) {
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    // Matches deleteIssue's "keeps its state" case, so the state is set before the
                    // call, and the product ends STATE_READY_TO_DOWNLOAD after deletion.
                    if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && info.interactablePreviewEnable && !info.isEntitled()
                            && info.verticalPreviewToIndex > 0 && File(info.issueDirectory).exists()) {
                        info.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                        deleteIssue(info)
                    }
                }
            }
            // The library is refetched so the new entitlements are loaded. The plain request
            // passes false to bypass the cache.
            if (mContext != null) {
                if ((StringHelpers.getBooleanResource(mContext, R.bool.app_enable_oauth) || StringHelpers.getBooleanResource(mContext, R.bool.app_enable_open_id))
                        && ManageOAuth.getInstance(mContext).oAuthUserRole() != null) {
                    mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, ManageOAuth.getInstance(mContext).oAuthUserRole(), null, null)
                } else {
                    mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
                }
            } else {
                mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
            }
        }
        if (event.mProduct!!.type == 0) {
            val purchasedItem = productList.getProductItem(event.mProduct!!.id, event.mProduct!!.type)
            // Entitled first, so deleteIssue below no longer treats the product as a kept preview
            // and resets it to STATE_READY_TO_DOWNLOAD.
            purchasedItem?.setEntitled(true)
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled) {
                    // When previews are enabled, the purchased product must be in productList,
                    // because it is dereferenced with !!.
                    if (purchasedItem!!.interactablePreviewEnable && purchasedItem.isEntitled()
                            && purchasedItem.verticalPreviewToIndex > 0) {
                        // A downloaded preview is deleted so the full issue can be fetched.
                        // Without a directory, only the state is reset.
                        if (File(purchasedItem.issueDirectory).exists()) {
                            deleteIssue(purchasedItem)
                        } else {
                            purchasedItem.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks decompression progress and result for the matching issue.
     */
    fun onEvent(decompressEvent: DecompressEvent) {
        // Takes the file name after the last separator and drops its last four characters as an
        // extension, then cuts at the last "-". For example "/x/1234-2.mib" gives "1234-2" and
        // then "1234". A name that does not parse as a number ends the handler, unless the event
        // is a finished ImportWizardDecompressEvent.
        var issueID = decompressEvent.mMIBPath.substring(decompressEvent.mMIBPath.lastIndexOf(File.separator) + 1, decompressEvent.mMIBPath.length - 4)
        // Only the last "-" counts. For example, "12-34-5" becomes "12-34", which then fails to
        // parse.
        val separateValuesKey = issueID.lastIndexOf("-")
        if (separateValuesKey != -1) {
            issueID = issueID.substring(0, separateValuesKey)
        }
        // Stays 0 when parsing fails for a finished ImportWizardDecompressEvent, so the type-0
        // lookup below is made with id 0.
        var id: Long = 0
        try {
            id = java.lang.Long.parseLong(issueID)
        } catch (e: NumberFormatException) {
            if (!decompressEvent.isDone || decompressEvent.javaClass != ImportWizardDecompressEvent::class.java)
                return
        }

        // Looked up as type 0. The started and progress paths dereference it with !!, so the issue
        // must already be in productList.
        val issue = productList!!.getProductItem(id, 0)
        // A start event updates state, progress and directory and ends there.
        if (decompressEvent.isStarted) {
            issue!!.state = ProductInfo.STATE_DECOMPRESSING
            issue.setDecompressProgress(decompressEvent.mProgress, decompressEvent.mNumOfEntries)
            // The directory comes from the event, so a later fixDownloadState or deleteIssue uses
            // the decompression target.
            issue.issueDirectory = decompressEvent.mDecompressPath
            return

        }

        if (decompressEvent.isDone) {
            // parseLong accepts a leading "+", which isDigitsOnly rejects. A plain DecompressEvent
            // with an id such as "+12" is therefore ignored when finished.
            if (!TextUtils.isDigitsOnly(issueID) && decompressEvent.javaClass == DecompressEvent::class.java) {
                return
            }
            var mIssue: ProductInfo? = issue
            // An import creates a new product from the decompressed directory and puts it into
            // productList instead of using the looked-up one.
            if (decompressEvent.javaClass == ImportWizardDecompressEvent::class.java) {
                mIssue = ProductInfo(File(decompressEvent.mDecompressPath), mContext!!)
                productList!!.put(mIssue)
            }
            // A successful result gives STATE_READY and any other gives STATE_DOWNLOAD_FAILED.
            mIssue!!.state = if (decompressEvent.result)
                ProductInfo.STATE_READY
            else
                ProductInfo.STATE_DOWNLOAD_FAILED
            productList.updateFilter()
            return
        }

        // Neither started nor done: only the progress counters change.
        issue!!.setDecompressProgress(decompressEvent.mProgress, decompressEvent.mNumOfEntries)


    }


    /**
     * Removes the read-state entry named by the file name after the last separator, the same file
     * that addToUnreadList writes to.
     */
    fun onEvent(event: LoadNewMIBEvent) {
        val fileName = event.mmibPath!!.substring(event.mmibPath!!.lastIndexOf(File.separator) + 1)
        val sp = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.ISSUE_READ_STATE, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.remove(fileName)
        editor.apply()
    }


    /**
     * showPreview value 1 opens the last-opened issue. Any other value does nothing.
     */
    fun onEventMainThread(event: ShowPreviewIssueEvent) {
        if (event.showPreview == 1) {
            val prefs = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
            val string = prefs.getString(ContentFragment.ISSUE_KEY, null)
            if (string != null) {
                // Looked up by the stored directory path. Nothing happens if the path is absent or
                // matches no product.
                val productFromCaller = productList!!.getProductItem(string)
                if (productFromCaller != null) {
                    // The issues screen is switched to even when the full-page cover UI skips the
                    // preview below.
                    EventBus.getDefault().post(SwitchFragmentEvent(mContext!!.resources.getString(R.string.issues_title)))
                    // The preview dialog is shown as a child of the event's fragment, filtered to
                    // this one issue.
                    if (!StringHelpers.getBooleanResource(mContext, R.bool.app_enable_full_page_issue_cover_ui)) {
                        val fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, productFromCaller.id, productFromCaller.type)
                        fragment?.show(event.fragment.childFragmentManager, "preview")


                    }
                }
            }

        }
    }

    /**
     * Clears the new badge for the product and lowers the stored count, which never goes below 0.
     * A count of 0 stays 0.
     */
    fun onEvent(event: RemoveBadgeEvent) {
        val prefs = mContext!!.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(event.product!!.id.toString(), false)
        val badgeCounter = prefs.getInt(BADGE_COUNT, 0)

        // The count is lowered even if the product's flag was already false.
        if (badgeCounter > 0) {
            editor.putInt(BADGE_COUNT, badgeCounter - 1)
        }
        editor.apply()
    }

    /**
     * Marks up to a limit of library issues as new. On the first start the limit is 1, otherwise
     * 5. An issue whose flag is missing or true takes a badge while room remains, and is set false
     * once the limit is reached. Issues already false stay false. Example: on the first start with
     * ids [10, 11, 12] and nothing stored, 10 becomes true, 11 and 12 false, and the count is 1.
     * On the next start only 10 is still true, so the count is 1 again.
     */
    internal fun updateBadges(library: Library) {
        val prefs = mContext!!.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val firstStartPrefs = mContext!!.getSharedPreferences("firstStart", Context.MODE_PRIVATE)
        val isFirstStart = firstStartPrefs.getBoolean("firstStart", true)
        // The usual limit, lowered to 1 on the first start.
        var maxBadges = MAX_NUM_NEW_BADGES
        if (isFirstStart) {
            // commit writes synchronously, so the first-start flag is stored before the badges are
            // assigned.
            firstStartPrefs.edit().putBoolean("firstStart", false).commit()
            maxBadges = 1
        }
        var badgeCount = 0
        val availableIssues = library.available_issues
        if (availableIssues != null) {
            for (id in availableIssues) {
                // A missing key reads as true, so issues never seen before are candidates.
                if (prefs.getBoolean(id.toString(), true)) {
                    if (badgeCount < maxBadges) {
                        editor.putBoolean(id.toString(), true)
                        badgeCount++
                    } else {
                        editor.putBoolean(id.toString(), false)
                    }
                }
            }
        }
        // Written synchronously together with the flags.
        editor.putInt(BADGE_COUNT, badgeCount)
        editor.commit()
    }

    /**
     * Counts the product flags stored as true. The count can differ from BADGE_COUNT, which
     * RemoveBadgeEvent lowers on its own.
     */
    fun getNumOfBadgedItems(): Int {
        val all = mContext!!.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE).all
        if (all.isEmpty()) {
            return 0
        }
        var count = 0
        for (key in all.keys) {
            // Only Boolean values are counted. Entries of any other type, such as the badge
            // count, are skipped.
            if ((all[key] as? Boolean) == true) {
                count++
            }
        }
        return count
    }


    internal val subscriptionProducts: List<ProductInfo> get() = getSubscriptionProducts()

    /**
     * Returns the type-1 entries of productList, in list order.
     */
    fun getSubscriptionProducts(): List<ProductInfo> {
        val items = ArrayList<ProductInfo>()
        for (info in productList!!) {
            if (info.type == 1) {
                items.add(info)
            }
        }
        return items
    }

    /**
     * Null when the fulfillment service is unbound or has no library yet.
     */
    private fun getSubscriptionIssueIdsData(): List<Long>? {
        return if (mFulfillmentBinder == null) {
            null
        } else mFulfillmentBinder!!.service.mLibrary?.available_subscription_products
    }

    private fun getActiveSubscriptionIssueIdsData(): List<Long>? {
        return if (mFulfillmentBinder == null) {
            null
        } else mFulfillmentBinder!!.service.mLibrary?.activeSubscriptionProducts
    }

    /**
     * Also caches the library's unmapped ids in mUnMappedIssueIds. The library's list must be
     * non-null here.
     */
    private fun getUnMappedIssueIdsData(): List<Long>? {
        if (mFulfillmentBinder == null) {
            return null
        }
        val library = mFulfillmentBinder!!.service.mLibrary
        if (library != null) {
            mUnMappedIssueIds = library.unmapped_issue_ids!!
            return this.mUnMappedIssueIds
        }
        return null
    }


    /**
     * Builds the mixed grid list in three parts: available subscription products that are shown in
     * the grid and not active, then the folders, then unmapped issues. Both product parts come
     * from productList's filtered data, are ordered by sProductInfoComparator and deduplicated by
     * it. Example: available subscriptions [5, 6] with 6 active give only product 5 ahead of the
     * folders.
     */
    internal fun folderAllData(productList: ProductList?, foldersList: List<Folders>?): List<Any> {

        val foldersData = ArrayList<Any>()

        // The library getters are called again each time, so every check reads the current
        // library.
        if (getSubscriptionIssueIdsData() != null && !getSubscriptionIssueIdsData()!!.isEmpty()) {
            // A TreeSet keeps products sorted, and two products the comparator considers equal
            // count as one.
            val uniqueSubscriptionProductList = TreeSet<ProductInfo>(sProductInfoComparator)
            for (id in getSubscriptionIssueIdsData()!!) {
                for (issue in productList!!.getFilteredData()) {
                    if (issue.id == id) {
                        if (issue.displayInIssuesGridView()) {
                            uniqueSubscriptionProductList.add(issue)
                        }
                        break
                    }
                }
            }


            // Active subscriptions are removed again, even though the subscription listener
            // already hides them from the grid.
            if (getActiveSubscriptionIssueIdsData() != null && !getActiveSubscriptionIssueIdsData()!!.isEmpty()) {
                for (id in getActiveSubscriptionIssueIdsData()!!) {
                    for (issue in uniqueSubscriptionProductList) {
                        if (issue.id == id) {
                            // break follows right after remove, so the loop does not go on over
                            // the changed set.
                            uniqueSubscriptionProductList.remove(issue)
                            break
                        }
                    }
                }
            }

            foldersData.addAll(uniqueSubscriptionProductList)


        }


        // Folders follow the subscriptions and keep their original order.
        if (foldersList != null && !foldersList.isEmpty()) {
            val unmodifiableList: List<*> = ArrayList<Any>()
            (unmodifiableList as MutableList<Any>).addAll(foldersList)
            foldersData.addAll(unmodifiableList)

        }

        // Unmapped issues come last, and only those present in the filtered data are included.
        if (productList!!.getFilteredData() != null && getUnMappedIssueIdsData() != null && !productList.getFilteredData().isEmpty() && !getUnMappedIssueIdsData()!!.isEmpty()) {

            val unMappedProductList = TreeSet<ProductInfo>(sProductInfoComparator)

            for (id in getUnMappedIssueIdsData()!!) {

                //find issue from product list
                for (issue in productList.getFilteredData()) {
                    if (issue.id == id) {
                        unMappedProductList.add(issue)
                        //found product.

                        break

                    }
                }

            }

            foldersData.addAll(unMappedProductList)
        }

        return foldersData
    }


    fun setFolderList(folderList: FolderList) {
        this.folderList = folderList
    }

    /**
     * Does nothing until StoreManager is initialized. With an activity, it shows one
     * RestoreSubscriptionDialog on the UI thread unless one is already showing. Then it starts the
     * purchase refresh at once from the calling thread.
     */
    fun restorePurchases() {
        if (StoreManager.getInstance()!!.isInitialized) {
            if (getActivity() != null)
                getActivity()?.runOnUiThread {
                    if (!RestoreSubscriptionDialog.checkDialogExists(getActivity()?.supportFragmentManager)) {
                        val productsDialog = RestoreSubscriptionDialog()
                        productsDialog.show(getActivity()!!.supportFragmentManager, "RestoreSubscriptionDialog")
                    }
                }

            StoreManager.getInstance()!!.updatePurchases(true, mActivity)
        }
    }

    /**
     * Dismisses any RestoreSubscriptionDialog that restorePurchases opened, on the UI thread, and
     * only when an activity is set.
     */
    fun dismissRestoreSubscriptionDialog() {
        if (getActivity() != null) {
            getActivity()?.runOnUiThread {
                if (RestoreSubscriptionDialog.checkDialogExists(getActivity()?.supportFragmentManager))
                    RestoreSubscriptionDialog.dismissAllDialogs(getActivity()?.supportFragmentManager)
            }
        }
    }

    /**
     * Returns every key of the ISSUE_READ_STATE file as an issue id. A key that is not a number
     * throws NumberFormatException.
     */
    fun getAllUnreadIssueIds(): List<Long> {
        val prefs = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.ISSUE_READ_STATE, Context.MODE_PRIVATE)
        val issueIdStrings = prefs.all.keys
        val issueIds = ArrayList<Long>(issueIdStrings.size)
        for (id in issueIdStrings) {
            issueIds.add(java.lang.Long.valueOf(id))
        }
        return issueIds
    }

    /**
     * Checks whether the last opened issue has gone unaccessed for longer than the configured number of days.
     */
    fun isAccessable(): Boolean {

        // Returns false once auto-delete has run today, before any issue is checked.
        val isResultNeedToHandle: Boolean = hasOneDayPassed()
        if (!isResultNeedToHandle)
            return false

        val prefs = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)

        val string = prefs.getString(ContentFragment.ISSUE_KEY, null)
        // The issue id is the last "/" segment of the stored issue path, passed to
        // getFromEnd with index 1. Its "last_accessed" entry uses the same "<id>-<type>-<millis>"
        // form read in autoDeleteIssues.
        val path: List<String>? = string?.split("/")
        // getFromEnd from app.reporting extracts the id from the path segments.
        val issueId: String? = path?.let { getFromEnd(it, 1) }

        val shared: SharedPreferences? = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)

        val currentTime = System.currentTimeMillis()
        val savedExpiryNumberOfDays: String? = shared?.getString("numberOfDays", null)

        var numberofDaysMilis: Double = 30.0
        if (savedExpiryNumberOfDays != null) {
            numberofDaysMilis = savedExpiryNumberOfDays.toDouble()
        }

        // Same conversion as autoDeleteIssues: 30 days give 2592000000 ms.
        numberofDaysMilis = numberofDaysMilis * 86400000


        // The key is the id followed by "last_accessed". A missing or empty entry means not
        // expired.
        val s: String? = prefs.getString(issueId + "last_accessed", null)

        if (s != null && s != "") {
            val issueParameters = s.split("-")
            // Only the third part, the access time in milliseconds, is used.
            val timeAccessed = issueParameters[2].toLong()

            // Strictly older than the limit. With the default 30 days, an entry accessed 31 days
            // ago returns true.
            if ((currentTime - timeAccessed) > numberofDaysMilis) {
                return true
            }
        }


        return false
    }

    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * Compares today's local date with the last auto-delete run date. It is true when they differ
     * or no run is stored, so any change of calendar day counts: 23:59 followed by 00:01 returns
     * true.
     */
    fun hasOneDayPassed(): Boolean {
        // Day-month-year text in the default time zone, the same format autoDeleteIssues stores.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val currentDate = simpleDateFormat.format(Date())
        val prefs = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        val previousDate = prefs?.getString("autoDeleteIssuesLastRunDate", null)
        return previousDate != currentDate

    }

    /**
     * Holds the singleton, preference names, badge limits and template names.
     */
    companion object {

        private const val PREFS_FILE = "owned_items"
        private const val OWEND_SKUS_SUBS = "owned_skus_subs"
        private const val OWEND_SKUS_INAPP = "owned_skus_inapp"
        private const val ITEM_TYPE_INAPP = "inapp"
        private const val ITEM_TYPE_SUBS = "subs"
        internal val LOG_TAG = "IssueManager"
        const val TEMPLATE_DEFAULT = "default"
        const val TEMPLATE_1 = "template_1"
        const val TEMPLATE_2 = "template_2"
        const val TEMPLATE_3 = "template_3"
        const val TEMPLATE_4 = "template_4"
        /**
         * Orders and deduplicates the TreeSets built in folderAllData.
         */
        private val sProductInfoComparator = ProductInfoComparator()

        /**
         * Volatile so the double-checked creation in instance sees a fully published object.
         */
        @Volatile
        private var sManager: IssueManager? = null

        val BADGE_NEW = "Badge New"
        val BADGE_COUNT = "Badge Count"
        /**
         * The badge limit used after the first start. The first start uses 1.
         */
        private val MAX_NUM_NEW_BADGES = 5

        /**
         * Subfolder used by getLocalIssueDirectories when the full-page cover UI is on.
         */
        private const val ISSUE_PATH = "my_issues"

        @JvmStatic
        fun getInstance() = instance

        /**
         * Creates the singleton on first access under a class lock. sManager is assigned only
         * here, so every call returns the same non-null object despite the nullable type.
         */
        val instance: IssueManager?
            @JvmName("instance") get() {
                if (sManager == null) {
                    synchronized(IssueManager::class.java) {
                        if (sManager == null) {
                            sManager = IssueManager()
                        }
                    }
                }
                return sManager
            }

        /**
         * A directory counts as an issue when it contains any of the entries issue.xml,
         * index.html, "0", grid.json or "data". Null, missing or non-directory files do not count.
         */
        private fun isIssueDirectory(issueDirectory: File?): Boolean {
            if (issueDirectory == null || !issueDirectory!!.exists() || !issueDirectory!!.isDirectory) {
                return false
            }
            val safeSlash = File.separator
            val issueXML = File(issueDirectory!!.path + safeSlash + "issue.xml")
            val issueHTML = File(issueDirectory!!.path + safeSlash + "index.html")
            val sPlustissue=File(issueDirectory!!.path + safeSlash + "0")
            val sPlusIndex = File(issueDirectory!!.path + safeSlash + "grid.json")
            val epubZip=File(issueDirectory!!.path + safeSlash + "data")
            // exists() accepts files and directories alike, so a subdirectory with one of these
            // names also qualifies.
            return issueXML.exists() || issueHTML.exists() || sPlustissue.exists() || sPlusIndex.exists()  || epubZip.exists()
        }
    }
}
