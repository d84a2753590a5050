/*
 * An Android bound Service that acts as the app's client for a fulfillment backend. onCreate
 * builds an OkHttp client with a disk cache and a user-agent header, a Gson instance and a
 * Retrofit BackendService, then fetches the app configuration right away or once connectivity
 * returns. Many calls come in two forms: a callback form that enqueues a Call and reports to a
 * listener, and a cold Observable form whose side effects run only on subscription. A few helpers
 * block on execute() and must run off the main thread. Results are cached in fields such as
 * mAppConfig, mCheckAccess, mFolders and mLibrary, and the is*Requested flags merge concurrent
 * callback requests into one in-flight call that reports to every registered listener.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.Dialog
import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.FulfillmentKitService
import com.alvavex.fulfillmentkit.R
import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.PublicationReport
import com.alvavex.fulfillmentkit.apicontrol.model.ReportResponse
import com.alvavex.fulfillmentkit.apicontrol.model.UserReport
import com.alvavex.fulfillmentkit.apicontrol.model.UserReportRequest
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.Listeners.AmazonPurchaseIssueListener
import com.alvavex.svenbenny.serviceplus.Listeners.AmazonUpdateListener
import com.alvavex.svenbenny.serviceplus.Listeners.AppConfigRequestListener
import com.alvavex.svenbenny.serviceplus.Listeners.CheckAccessRequestListener
import com.alvavex.svenbenny.serviceplus.Listeners.FoldersRequestListener
import com.alvavex.svenbenny.serviceplus.Listeners.IssueRequestListener
import com.alvavex.svenbenny.serviceplus.Listeners.PostDownloadCompleteListener
import com.alvavex.svenbenny.serviceplus.Listeners.PostSubscriptionDataListener
import com.alvavex.svenbenny.serviceplus.Listeners.PostUserSocialLoginDataListener
import com.alvavex.svenbenny.serviceplus.Listeners.RegisterGCMIdListener
import com.alvavex.svenbenny.serviceplus.Listeners.RequestLibraryListener
import com.alvavex.svenbenny.serviceplus.Listeners.SubscriptionRequestListener
import com.alvavex.svenbenny.serviceplus.Listeners.UpdateUI
import com.alvavex.svenbenny.serviceplus.Listeners.VerifyGooglePurchaseListener
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.BannerTypeAdapter
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Keeps no state across restarts beyond SharedPreferences under PREFS_FILE and the session token
 * held by LoginPreferences. All network work goes through mBackendService, which exists only after
 * onCreate, so each method that dereferences it with !! throws if called earlier.
 */
@Deprecated("Use {@link FulfillmentKitService} instead.")
class FulfillmentService : Service() {
    /**
     * Brand name from resources; used as the DownloadManager notification title in
     * requestIssueDownload.
     */
    private var mBrandName: String? = null
    /**
     * Directory for the OkHttp disk cache, and the download target in requestIssueDownload when
     * external storage is not mounted; set in onCreate with a trailing separator.
     */
    private var mCacheFilesPath: String? = null
    /**
     * Largest number of issue ids sent in one getIssues request by requestIssues(listener). Starts
     * from the max_request_size resource and is replaced by the app config's
     * max_issue_request_size when that is above zero.
     */
    private var mMaxIssueRequestSize = 0
    private val mBinder = FulfillmentBinder()
    /**
     * Listeners told of each app config result. A CopyOnWriteArraySet lets a callback add or
     * remove listeners while alertAppConfigRequestListeners iterates, and a listener added twice
     * is held and notified once.
     */
    internal val mAppConfigReceivedListeners: MutableSet<AppConfigRequestListener> =
        CopyOnWriteArraySet<AppConfigRequestListener>()
    /**
     * Listeners for access-check results, with the same copy-on-write and no-duplicate behaviour
     * as the app config set.
     */
    internal val mCheckAccessReceivedListeners: MutableSet<CheckAccessRequestListener> =
        CopyOnWriteArraySet<CheckAccessRequestListener>()
    /**
     * Listeners for folder results, with the same copy-on-write and no-duplicate behaviour as the
     * app config set.
     */
    internal val mFoldersReceivedListeners: MutableSet<FoldersRequestListener> =
        CopyOnWriteArraySet<FoldersRequestListener>()

    /**
     * True while mNetworkChangeListener is registered, so onDestroy unregisters it only then;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    internal var isReceiverRegistered: Boolean = false

    //Check, whether the app config has been already received (set whenever an app config request has been successfully handled)
    var isAppConfigReceived: Boolean = false
    /**
     * Explicit JVM name because the property's own getter already compiles to
     * isAppConfigReceived(), and two methods with that signature would clash.
     */
    @JvmName("appConfigReceivedOf") fun isAppConfigReceived() = isAppConfigReceived
    private var mBackendService: BackendService? = null
    private var mOkHttpClient: OkHttpClient? = null
    var userAgent: String? = null
        private set
    /**
     * Renamed on the JVM because the property getter already compiles to getUserAgent().
     */
    @JvmName("userAgentOf") fun getUserAgent() = userAgent

    /**
     * In-flight flags for the callback-style requests. Each is set before enqueueing and cleared
     * on both response and failure, so a second request made meanwhile only joins the listener
     * set. isLibraryRequested is shared by requestLibrary(listener, allowCache) and
     * requestLibraryRole, so either one blocks the other.
     */
    internal var isAppConfigRequested: Boolean = false
    internal var isCheckAccessRequested: Boolean = false
    internal var isFoldersRequested: Boolean = false
    internal var isLibraryRequested: Boolean = false
    /**
     * Registered by onCreate only when there is no connection. On the first broadcast that reports
     * a connected or connecting network, it unregisters itself and sends the app config request
     * that onCreate skipped.
     */
    private val mNetworkChangeListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) {
                // Unregistered first so that later connectivity broadcasts do not trigger more
                // config requests.
                unregisterReceiver(this)
                isReceiverRegistered = false
                requestAppConfig(null)
            }
        }
    }
    // The signed-in session, kept with the name of the header that sends it in LoginPreferences.
    private val mSessionToken get() = LoginPreferences(this).sessionToken
    /**
     * Read from LoginPreferences on every access, so a token saved by setSessionToken takes effect
     * at once; the JVM name avoids a clash with getSessionToken().
     */
    val sessionToken @JvmName("sessionTokenOf") get() = mSessionToken
    /**
     * Directory for downloaded issues, ending in a separator, e.g. <files>/my_issues/; set once in
     * onCreate. The getter is renamed because getStoragePath() is also declared.
     */
    var storagePath: String? = null
        @JvmName("storagePathOf") get
        private set

    /**
     * Last app config from either requestAppConfig form; the callback form sets it to null on
     * failure.
     */
    var mAppConfig: AppConfig? = null
    /**
     * Renamed because the property getter already compiles to getMAppConfig().
     */
    @JvmName("appConfigOf") fun getMAppConfig() = mAppConfig
    /**
     * Library with expired products already removed. Set by the requestLibrary forms and
     * requestLibraryRole, and overwritten with whatever requestLibraryUpdate's listeners receive,
     * including null after a failed request.
     */
    var mLibrary: Library? = null
    /**
     * Last access-check result; the callback form sets it to null on failure, and the Observable
     * form stores each mapped value.
     */
    var mCheckAccess: CheckAccess? = null
        private set

    /**
     * Gson with the null-safe Banner adapter, built in onCreate. Retrofit's converter and
     * FulfillmentHelper.map both use it, so banners parse the same way on both paths.
     */
    internal var mGson: Gson? = null
    /**
     * Last folder result; the callback form sets it to null on failure.
     */
    var mFolders: Folders? = null
        private set

    //to identify the user Role
    private var mUserRole: String? = null
    /**
     * Getter and setter have JVM names because getUserRole() and setUserRole() are also declared;
     * assignment goes through setUserRole, which persists the role.
     */
    var userRole @JvmName("userRoleOf") get() = mUserRole
        @JvmName("userRoleTo") set(value) = setUserRole(value)
    /**
     * Decides whether requestLibraryUpdate asks by role; loaded in onCreate and persisted by
     * setOAuthEnabled.
     */
    private var mOAuthEnabled: Boolean = false
    var isOAuthEnabled get() = mOAuthEnabled
        /**
         * Only the setter is renamed, because setOAuthEnabled(Boolean) is declared, while the
         * getter compiles to isOAuthEnabled() and does not clash with getOAuthEnabled().
         */
        @JvmName("oAuthEnabledTo") set(value) = setOAuthEnabled(value)
    /**
     * Single UI callback slot; addUIListener replaces any previous one and requestUI calls it.
     */
    internal var mUIListeners: UpdateUI? = null

    /**
     * Passes the current mAppConfig, which is null after a failure, to every listener in the set,
     * including persistent ones added through addAppConfigRequestListener.
     */
    private fun alertAppConfigRequestListeners() {
        for (l in mAppConfigReceivedListeners) {
            l.onResult(mAppConfig)
        }
    }

    /**
     * Passes mCheckAccess, which is null after a failure, to every registered access-check
     * listener.
     */
    private fun alertCheckAccessRequestListeners() {
        for (l in mCheckAccessReceivedListeners) {
            l.onResult(mCheckAccess)
        }
    }

    /**
     * Passes mFolders, which is null after a failure, to every registered folder listener.
     */
    private fun alertFoldersRequestListeners() {
        for (l in mFoldersReceivedListeners) {
            l.onResult(mFolders)
        }
    }

    /**
     * Blocks on execute(), so it must run off the main thread. Asks the token endpoint for an
     * access token with a refresh-token grant and, on success, stores access_token and expires_in
     * through SharedPrefManager. Nothing is stored when the response is unsuccessful or the
     * companion service reference is null.
     */
    private fun saveAuthToken() {
        val call: Call<Auth> =
            ApiUtils.getAPIService("https://accounts.google.com/", null).accessToken(
                "refresh_token",
                "YOUR_CLIENT_ID",
                "YOUR_REFRESH_TOKEN"
            )
        val response = call.execute()
        if (response.isSuccessful) {
            val auth = Auth(response.body()?.access_token, response.body()?.expires_in!!)
            service?.applicationContext?.let { SharedPrefManager.getInstance(it).saveAuth(auth) }
        }
    }

    /**
     * Fetches a token when none is stored, or when the stored expires_in is 0 or lies before the
     * current epoch milliseconds, so expires_in is read as an absolute time. Example: expires_in
     * 1,000 and now 5,000 gives 5,000 > 1,000, so a new token is fetched. It inherits the blocking
     * call and should run before isSubscriptionExpired, which sends the stored token.
     */
    fun authToken() {
        if (SharedPrefManager.getInstance(this).auth.access_token == null)
        // no token stored yet, fetch one
        {
            saveAuthToken()
        } else {
            val time = System.currentTimeMillis()
            if (SharedPrefManager.getInstance(this).auth.expires_in == 0L || time > SharedPrefManager.getInstance(
                    this
                ).auth.expires_in
            ) {
                // stored token has expired, fetch a new one
                saveAuthToken()
            }
        }
    }

    /**
     * Builds the value that the OkHttp interceptor and DownloadManager send as User-Agent. With
     * brandId b and version 2.0 on a portrait 1080x2340 screen at 420 xdpi marked GooglePlay, it
     * gives "b 2.0 (GooglePlay 2340x1080 420ppi; Android <release>; en_US; b; 2.0; <device id>;
     * <apiKey>)".
     */
    internal fun createUserAgent(brandId: String, apiKey: String): String {
        val versionName = getVersionName()
        val language = "${Locale.getDefault().language}_${Locale.getDefault().country}"
        return buildString {
            append(brandId, ' ', versionName, " (")
            val dm = resources.displayMetrics
            val orientation = resources.configuration.orientation
            // In portrait the pixel width and height are swapped, so the size reads in landscape
            // order whatever the current orientation.
            val width =
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) dm.widthPixels else dm.heightPixels
            val height =
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) dm.heightPixels else dm.widthPixels
            val marketName = getMarketName()
            append(marketName, ' ')
            append(width, 'x', height, ' ', dm.xdpi.toInt(), "ppi", ';', ' ')
            append("Android ", Build.VERSION.RELEASE, "; ", language, "; ")
            append(brandId, "; ", versionName, "; ")
            // getAppDeviceId may return null, which is then appended as the text "null".
            append(getAppDeviceId(), "; ", apiKey, ')')
        }
    }

    /**
     * Cancels the Google subscription with the given id
     *
     * @param id
     */
    fun deleteGoogleSubscriptionPurchase(id: String): Boolean {
        if (!isAppConfigReceived) {
            return false
        }
        val map: MutableMap<String, Any?> = HashMap<String, Any?>(1)
        map["google_subscription_id"] = id
        val http: Int
        try {
            val response = mBackendService!!.cancelGoogleSubscriptionCall(map).execute()
            http = response.code()
        } catch (e: Throwable) {
            e.message?.let { Log.e(LOG_TAG, it) }
            return false
        }
        return (http == 200 || http == 201)
    }

    // Named apart from Context.getDeviceId(): Int (API 34), which a getDeviceId() here would hide.
    fun getAppDeviceId(): String? {
        val settings = getSharedPreferences(PREFS_FILE, 0)
        var id = settings.getString(APP_UUID, null)
        if (id == null) {
            id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            getSharedPreferences(PREFS_FILE, 0).edit().putString(APP_UUID, id).apply()
        }
        return id
    }

    /**
     * The build-time resource flags take priority, checked as store_amazon and then store_google;
     * the device manufacturer decides only when both are false.
     */
    internal fun getMarketName(): String {
        if (resources.getBoolean(R.bool.store_amazon)) {
            return "Amazon"
        } else if (resources.getBoolean(R.bool.store_google)) {
            return "GooglePlay"
        } else {
            return if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
                "Amazon"
            } else {
                "Android"
            }
        }
    }

    /**
     * Falls back to 0.1 when the package manager cannot find this app's own package.
     */
    internal fun getVersionName(): String {
        val pm = packageManager
        var versionName: String
        try {
            val packageInfo = pm.getPackageInfo(applicationInfo.packageName, 0)
            versionName = packageInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            versionName = "0.1"
        }
        return versionName
    }

    /**
     * Blocks on execute() and needs the companion service set and an access token saved by
     * authToken. Returns true, meaning expired, unless a successful response shows
     * expiryTimeMillis at or after now. Both times are formatted to whole UTC seconds and parsed
     * back, so milliseconds drop out: an expiry at 10.900 s and now at 10.100 s both become 10 s,
     * the difference is 0, and the result is not expired.
     */
    fun isSubscriptionExpired(
        packageName: String?, subscriptionId: String?,
        purchaseToken: String?
    ): Boolean {
        val call: Call<com.alvavex.fulfillmentkit.apicontrol.model.Subscription> =
            ApiUtils.getAPIService("https://www.googleapis.com/", null).subscriptionDetails(
                packageName,
                subscriptionId,
                purchaseToken,
                SharedPrefManager.getInstance(service?.applicationContext!!).auth.access_token
            )
        val response = call.execute()
        var subscription_status = true
        if (response.isSuccessful) {
            val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            df.setTimeZone(TimeZone.getTimeZone("UTC"))
            val d = Date(response.body()?.expiryTimeMillis!!)
            val calendar = Calendar.getInstance()
            calendar.time = d
            val a = df.parse(df.format((calendar.time)))
            val b: Date = df.parse(df.format(Calendar.getInstance().time))
            val difference = a?.time?.minus(b.time)
            if (difference != null) {
                subscription_status = difference < 0
            }
        }
        return subscription_status
    }

    /**
     * Every bind gets the same FulfillmentBinder, whose service property returns this instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Order matters here. Paths and user agent come first because the OkHttp cache and interceptor
     * need them; the client and Gson precede Retrofit; and mBackendService must exist before the
     * closing requestAppConfig.
     */
    override fun onCreate() {
        super.onCreate()

        // Publishes this instance through the companion so that code without a binding, including
        // saveAuthToken and isSubscriptionExpired, can reach it; onDestroy clears it.
        service = this

        mUserRole =
            getSharedPreferences(PREFS_FILE, 0).getString(USER_ROLE, null)
        mOAuthEnabled =
            getSharedPreferences(PREFS_FILE, 0).getBoolean(OAUTH_ENABLED, false)

        // Prefers the app's external Downloads directory when external storage is mounted,
        // otherwise internal files. requestIssueDownload writes to the same my_issues folder only
        // in the mounted case; otherwise it uses the cache folder.
        val filesPath =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) applicationContext.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            )!!.absolutePath else applicationContext.getFilesDir().absolutePath
        val separator = File.separator

        storagePath = "$filesPath$separator$ISSUE_PATH$separator"
        mCacheFilesPath = "$filesPath$separator$CACHE_PATH$separator"

        val storageDir = File(storagePath!!)
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        mBrandName = resources.getString(R.string.brand_app_name)

        val brandId = getString(R.string.brand_id)
        val brandApiKey = getString(R.string.brand_api_key)

        // Also saved under USER_AGENT in the service's preferences, so it can be read without this
        // instance.
        userAgent = createUserAgent(brandId, brandApiKey)
        getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
            .putString("USER_AGENT", userAgent).apply()

        val cacheDir = File(mCacheFilesPath!!)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // 1024 * 1024L gives a 1,048,576-byte response cache, used together with 30-second read
        // and connect timeouts.
        val cache: Cache = Cache(cacheDir, 1024 * 1024.toLong())
        builder.cache(cache).readTimeout(30.toLong(), TimeUnit.SECONDS)
            .connectTimeout(30.toLong(), TimeUnit.SECONDS)
        // Every request through this client carries the user agent; userAgent was assigned just
        // above, so the !! holds.
        builder.addInterceptor(UserAgentInterceptor(userAgent!!))
        mOkHttpClient = builder.build()

        // nullSafe() wraps BannerTypeAdapter so that a JSON null banner becomes null without
        // reaching the adapter.
        mGson = GsonBuilder().registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe())
            .create()
        // Default chunk size for issue requests, used until an app config with a positive
        // max_issue_request_size replaces it.
        mMaxIssueRequestSize = resources.getInteger(R.integer.max_request_size)

        // The base URL is the service URL plus the API version and a trailing slash, which
        // Retrofit requires; requestLibrary(listener, false) rebuilds the same prefix to match
        // cached issue URLs.
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(
                (getString(R.string.service_plus_url) + resources!!.getString(R.string.brand_api_version) + "/")
            )
            .client(mOkHttpClient!!).addConverterFactory(GsonConverterFactory.create(mGson!!))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build()
        mBackendService = retrofit.create(BackendService::class.java)

        // Requests the config at once when a network is connected or connecting; otherwise
        // mNetworkChangeListener sends the request later.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo != null &&
            connectivityManager.activeNetworkInfo!!.isConnectedOrConnecting
        ) {
            requestAppConfig(null)
        } else {
            registerReceiver(
                mNetworkChangeListener,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )
            isReceiverRegistered = true
        }
    }

    /**
     * Drops all listeners and the companion reference before super.onDestroy, so this service no
     * longer holds them.
     */
    override fun onDestroy() {
        if (isReceiverRegistered) {
            unregisterReceiver(mNetworkChangeListener)
        }
        mAppConfigReceivedListeners.clear()
        mCheckAccessReceivedListeners.clear()
        mFoldersReceivedListeners.clear()
        service = null
        super.onDestroy()
    }

    /**
     * JvmOverloads gives Java callers a two-argument form without the listener. Until the app
     * config has arrived, the method does nothing and never calls the listener; after that, the
     * result goes to PostDownloadCompleteCallback.
     */
    @JvmOverloads
    fun postDownloadComplete(
        issueId: Long,
        mibId: Int,
        listener: PostDownloadCompleteListener? = null
    ) {
        if (!isAppConfigReceived) {
            return
        }
        mBackendService!!.notifyDownloadCompleteCall(
            issueId,
            mibId,
            mSessionToken
        )
            .enqueue(PostDownloadCompleteCallback(listener))
    }

    /**
     * Uses safe calls, so before onCreate it does nothing instead of throwing; the result goes
     * only to PublicationReportCallback.
     */
    fun postPublicationReport(publicationReport: PublicationReport) {
        val call = mBackendService?.publication_reports(publicationReport)
        call?.enqueue(PublicationReportCallback())
    }

    /**
     * Sends the body as given, with no app-config check, unlike postDownloadComplete.
     */
    fun postSubscriptionData(subsData: RequestBody?, listener: PostSubscriptionDataListener?) {

        mBackendService!!.pushSubscriptionData(subsData)
            .enqueue(PostSubscriptionDataCallback(listener))
    }

    /**
     * On success, writes send_user_report false into a separate preferences file to record that
     * the report no longer needs sending. A failure only logs and leaves that flag as it was.
     */
    fun postUserReport(
        consultant_level: String,
        consultantId: String,
        device_model: String,
        device_os: String
    ) {
        val request = UserReportRequest(consultantId, consultant_level, device_model, device_os)
        val user_report = UserReport(request)
        mBackendService!!.user_reports(user_report).enqueue(object : Callback<ReportResponse> {
            override fun onFailure(call: Call<ReportResponse>, t: Throwable) {
                Log.d("report", "Report Not Saved" + t.message)
            }

            override fun onResponse(
                call: Call<ReportResponse>,
                response: Response<ReportResponse>
            ) {
                if (response.isSuccessful) {
                    val prefs =
                        getSharedPreferences(
                            "com.alvavex.svenbenny.whitelabelapplication.ManageOAuth",
                            MODE_PRIVATE
                        )
                    val editor = prefs.edit()
                    editor.putBoolean("send_user_report", false)
                    editor.apply()
                    Log.d(FulfillmentKitService.LOG_TAG, "Response :" + response.message())
                }
            }
        })
    }

    fun postUserSocialLoginData(
        userData: RequestBody?, listener: PostUserSocialLoginDataListener?
    ) {

        mBackendService!!.pushUserSocialLoginData(userData)
            .enqueue(PostUserSocialLoginDataCallback(listener))
    }

    /**
     * Unlike postDownloadComplete, a missing app config is reported to the listener through onFail
     * rather than ignored.
     */
    fun registerGCMId(registrationId: String, listener: RegisterGCMIdListener) {
        if (!isAppConfigReceived) {
            listener.onFail()
            return
        }
        val map: HashMap<String, Any?> = HashMap<String, Any?>(1)
        map["registration_id"] = registrationId
        mBackendService!!.updateRegistrationIdCall(map)
            .enqueue(RegisterGCMIdCallback(listener))
    }

    /**
     * Removal stops later deliveries, but a result being delivered at that moment can still reach
     * the listener, because iteration runs over a copy-on-write snapshot.
     */
    fun removeAppConfigRequestListener(listener: AppConfigRequestListener) {
        mAppConfigReceivedListeners.remove(listener)
    }

    fun removeCheckAccessRequestListener(listener: CheckAccessRequestListener) {
        mCheckAccessReceivedListeners.remove(listener)
    }

    fun removeFoldersRequestListener(listener: FoldersRequestListener) {
        mFoldersReceivedListeners.remove(listener)
    }

    /**
     * Fails through the listener when no library is loaded or it lists no active subscription
     * products; otherwise it delegates to the callback form of requestSubscriptions.
     */
    fun requestActiveSubscriptions(listener: SubscriptionRequestListener) {
        if (mLibrary == null) {
            listener.onRequestFail()
            return
        }
        val activeSubscriptions = mLibrary!!.activeSubscriptionProducts
        if (activeSubscriptions.isEmpty()) {
            listener.onRequestFail()
            return
        }
        requestSubscriptions(mLibrary!!.activeSubscriptionProducts, listener)
    }

    /**
     * Cold Observable: nothing is sent until subscription. Each emission stores mAppConfig and
     * sets isAppConfigReceived, but unlike requestAppConfig(listener) it does not alert listeners,
     * touch isAppConfigRequested or update mMaxIssueRequestSize.
     */
    fun requestAppConfig(): Observable<AppConfig> {
        return mBackendService!!.getApplicationConfig()
            .map(Func1<ApplicationConfig, AppConfig> { applicationConfig ->
                FulfillmentHelper.map(
                    AppConfig::class.java, applicationConfig, mGson!!
                )
            }).map(Func1<AppConfig, AppConfig> { appConfig -> mAppConfig = appConfig; isAppConfigReceived = true; appConfig })
    }

    /**
     * Default arguments let callers omit the dialogs, which are only passed through to the
     * listener. Fails when no library is loaded; otherwise the available issue ids are fetched in
     * chunks by requestIssues.
     */
    fun requestAvailableIssues(
        listener: IssueRequestListener,
        dialog: Dialog? = null,
        progressDialog: androidx.fragment.app.DialogFragment? = null
    ) {
        if (mLibrary == null) {
            listener.onRequestFail(dialog, progressDialog)
            return
        }
        requestIssues(mLibrary!!.available_issues!!, listener, dialog, progressDialog)
    }

    /**
     * Fails through the listener when no library is loaded or it offers no subscription products;
     * otherwise it requests them all in one call.
     */
    fun requestAvailableSubscriptions(listener: SubscriptionRequestListener) {
        if (mLibrary == null) {
            listener.onRequestFail()
            return
        }
        val availableSubscriptions: List<Long> = mLibrary!!.available_subscription_products!!
        if (availableSubscriptions.isEmpty()) {
            listener.onRequestFail()
            return
        }
        requestSubscriptions(mLibrary!!.available_subscription_products!!, listener)
    }


    /**
     * Cold Observable keyed by the session token at the time of the call; each emission replaces
     * mCheckAccess without alerting access-check listeners.
     */
    fun requestCheckAccess(): Observable<CheckAccess?>? {
        return mBackendService!!.getAccessRevoked(mSessionToken)
            .map(Func1<com.alvavex.fulfillmentkit.model.CheckAccess, CheckAccess> { checkAccess ->
                FulfillmentHelper.map(
                    CheckAccess::class.java, checkAccess, mGson!!
                )
            }).map(Func1<CheckAccess?, CheckAccess?> { checkAccess ->
                mCheckAccess = checkAccess;
                checkAccess
            })
    }

    /**
     * Cold Observable; each emission replaces mFolders without alerting folder listeners.
     */
    fun requestFolders(): Observable<Folders> {
        return mBackendService!!.getFolders()
            .map(Func1<com.alvavex.fulfillmentkit.model.Folders?, Folders> { folders ->
                com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(
                    Folders::class.java, folders, mGson!!
                )
            }).map(Func1<Folders, Folders> { folders -> mFolders = folders; folders })
    }

    /**
     * Queues the file with the system DownloadManager and returns its download id. Any session
     * token is added as a query parameter, and the file is named after the issue id: issue 42 goes
     * to my_issues/42.mib in the app's external Downloads directory, or to mCacheFilesPath/42.mib
     * when storage is not mounted.
     */
    fun requestIssueDownload(contentUrl: String, issueId: Long, title: String): Long {
        val requestedUrl = (contentUrl + if (mSessionToken != null) ("?session_token=" + mSessionToken) else "")
        val request = DownloadManager.Request(Uri.parse(requestedUrl))
        val fileName = "$issueId.mib"

        request.addRequestHeader("User-agent", userAgent)
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
            request.setDestinationInExternalFilesDir(
                applicationContext,
                Environment.DIRECTORY_DOWNLOADS,
                ISSUE_PATH + File.separator + fileName
            )
        else
            request.setDestinationUri(Uri.parse(mCacheFilesPath + File.separator + fileName))
        request.setDescription("Downloading $title")
        request.setTitle(mBrandName)

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
       return manager.enqueue(request)
    }

    /**
     * Sends all ids in one request, without the chunking done by requestIssues(listener).
     */
    fun requestIssues(issueIds: List<Long>): Observable<List<ServicePlusIssue>> {
        return mBackendService!!.getIssues(
            FulfillmentKitUtil.getCommaSeparatedList(issueIds)
        ).map(Func1<Collection<Issue>, List<ServicePlusIssue>> { issues: Collection<Issue> ->
            com.alvavex.svenbenny.serviceplus.FulfillmentService.mapIssuesToServicePlus(
                this, issues
            )
        })
    }

    /**
     * Fetches the user (in case of a logged in user) or globally (otherwise) available issues and subscriptions,
     * and saves it in this FulfillmentService instance.
     */
    fun requestLibrary(): Observable<Library?> {
        // Without a session token a null token is passed, as in the callback-based
        // requestLibrary.
        return mBackendService!!.getLibrary(
            mSessionToken
        ).map(Func1<com.alvavex.fulfillmentkit.model.Library, Library> { library ->
            FulfillmentHelper.map(
                Library::class.java, library, mGson!!
            )
        })
            .map(Func1<Library, Library?> { library ->
                mLibrary = library
                // library is the object just assigned; removeExpiredProducts edits it in place and
                // returns it, so both assignments leave mLibrary pointing at the same pruned
                // object.
                mLibrary =
                    removeExpiredProducts(library)
                mLibrary
            })
    }

    /**
     * Shares isLibraryRequested with requestLibrary(listener, allowCache); while either is in
     * flight, this returns at once and its listener is never called. On a response the flag is
     * cleared before the listener runs, but on a failure only after it.
     */
    fun requestLibraryRole(
        listener: RequestLibraryListener,
        role: String?,
        dialog: Dialog? = null,
        progressDialog: androidx.fragment.app.DialogFragment? = null
    ) {
        if (isLibraryRequested) {
            return
        }
        isLibraryRequested = true

        mBackendService!!.getLibraryRoleCall(role)
            .enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Library?> {
                override fun onFailure(
                    call: Call<com.alvavex.fulfillmentkit.model.Library?>,
                    t: Throwable
                ) {
                    listener.onResult(null, dialog, progressDialog)
                    isLibraryRequested = false
                }

                override fun onResponse(
                    call: Call<com.alvavex.fulfillmentkit.model.Library?>,
                    response: Response<com.alvavex.fulfillmentkit.model.Library?>
                ) {
                    isLibraryRequested = false
                    if (response.isSuccessful) {
                        val library1: Library = com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(
                            Library::class.java,
                            response.body()!!, mGson!!
                        )
                        mLibrary = library1
                        mLibrary = removeExpiredProducts(library1)
                        listener.onResult(mLibrary, dialog, progressDialog)
                    } else {
                        listener.onResult(null, dialog, progressDialog)
                    }
                }
            })

    }

    /**
     * Refreshes mLibrary in the background: by role when OAuth is enabled and a role is set,
     * otherwise through the general library request with cached issue responses cleared. Each
     * listener assigns what it receives, so a failed request leaves mLibrary null; if a library
     * request is already running, nothing happens.
     */
    fun requestLibraryUpdate() {
        if (mOAuthEnabled && mUserRole != null) {
            requestLibraryRole(object : RequestLibraryListener {
                override fun onResult(
                    library: Library?,
                    dialog: Dialog?,
                    progressDialog: androidx.fragment.app.DialogFragment?
                ) {
                    mLibrary = library
                }
            }, mUserRole)
        } else {
            requestLibrary(object : RequestLibraryListener {
                override fun onResult(
                    library: Library?,
                    dialog: Dialog?,
                    progressDialog: androidx.fragment.app.DialogFragment?
                ) {
                    mLibrary = library
                }
            }, false)

        }
    }

    /**
     * Maps each returned Subscription into a ServicePlusSubscription with the shared Gson; one
     * request carries all the ids.
     */
    fun requestSubscriptions(subscriptions: List<Long>): Observable<List<ServicePlusSubscription>> {
        return mBackendService!!.getSubscriptions(

            FulfillmentKitUtil.getCommaSeparatedList(subscriptions)
        ).map(Func1<Collection<Subscription>, List<ServicePlusSubscription>> { subscriptions: Collection<Subscription> ->
            subscriptions.map { com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(ServicePlusSubscription::class.java, it, mGson!!) }
        })
    }

    /**
     * Overwrites mib_id.txt in the product's folder under storagePath, but only if that file
     * already exists; a missing file is not created. storagePath ends with a separator, so product
     * p gives <storagePath>p/mib_id.txt.
     */
    fun saveMibId(productId: String, mibId: String) {
        val file = File("$storagePath$productId", "mib_id.txt")

        if (file.exists()) {
            FileOutputStream(file, false).use { writeStream ->
                writeStream.write(mibId.toByteArray())
            }
        }
    }

    /**
     * Updates the field and persists it with apply(), so the value survives a restart and is
     * reloaded in onCreate.
     */
    fun setOAuthEnabled(oAuthEnabled: Boolean) {
        this.mOAuthEnabled = oAuthEnabled
        getSharedPreferences(PREFS_FILE, 0).edit().putBoolean(OAUTH_ENABLED, this.mOAuthEnabled)
            .apply()
    }

    /**
     * The next request uses the new token, because mSessionToken reads LoginPreferences on every
     * access.
     */
    fun setSessionToken(sessionToken: String?) {
        LoginPreferences(this).saveSessionToken(sessionToken)
    }


    /**
     * Persisted with apply() and reloaded in onCreate; a null role removes the stored entry, so
     * requestLibraryUpdate stops asking by role.
     */
    fun setUserRole(userRole: String?) {
        this.mUserRole = userRole
        getSharedPreferences(PREFS_FILE, 0).edit().putString(USER_ROLE, this.mUserRole).apply()
    }

    /**
     * Cold Observable: the base64 payload goes into a one-entry map as given, and the raw Response
     * lets callers check the status.
     */
    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void>> {
        val map: MutableMap<String, Any?> =
            HashMap<String, Any?>(1)
        map["updates"] = base64Updates
        return mBackendService!!.updateAmazonPurchases(map)
    }

    /**
     * Cold Observable that sends the receipt for the given sku; the caller reads success from the
     * returned Response.
     */
    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val map: MutableMap<String, Any?> =
            HashMap<String, Any?>(1)
        map["receipt"] = base64Receipt
        return mBackendService!!.verifyAmazonIssuePurchase(sku, map)
    }

    fun verifyAmazonSubscriptionPurchase(
        sku: String,
        base64Receipt: String
    ): Observable<Response<Void>> {
        val map: MutableMap<String, Any?> =
            HashMap<String, Any?>(1)
        map["receipt"] = base64Receipt
        return mBackendService!!.verifyAmazonSubscriptionPurchase(sku, map)
    }

    /**
     * Blocks on execute(). Returns false before the app config arrives or on an IOException;
     * otherwise true only for HTTP 200 or 201. Exceptions other than IOException are not caught
     * here.
     */
    fun verifyGooglePurchase(
        type: String?,
        signedData: String,
        signature: String
    ): Boolean {
        if (!isAppConfigReceived) {
            return false
        }

        val map: MutableMap<String, Any?> =
            HashMap<String, Any?>(3)
        map["purchase_type"] = type
        map["google_receipt"] = signedData
        map["google_signature"] = signature
        val call: retrofit2.Call<Void?> = mBackendService!!.verifyGooglePurchaseCall(map)

        return try {
            val response: Response<Void?> = call.execute()
            (response.code() == 200 || response.code() == 201)
        } catch (ioe: IOException) {
            false
        }
    }

    /**
     * A listener joins the set before the in-flight check, so a caller arriving mid-request still
     * gets that request's result. Afterwards only the listener passed to the call that started the
     * request is removed. Listeners from calls that found a request already running, and those
     * added with addAppConfigRequestListener, stay in the set and also get later results.
     */
    fun requestAppConfig(listener: AppConfigRequestListener?) {
        if (listener != null) {
            mAppConfigReceivedListeners.add(listener)
        }
        if (isAppConfigRequested) {
            return
        }
        isAppConfigRequested = true

        mBackendService!!.getApplicationConfigCall()
            .enqueue(object : Callback<ApplicationConfig?> {
                override fun onFailure(call: Call<ApplicationConfig?>, t: Throwable) {
                    // The flag is cleared before listeners are alerted, so a listener can retry at
                    // once; a failure sets mAppConfig to null, and every listener then receives
                    // null.
                    isAppConfigRequested = false
                    mAppConfig = null
                    alertAppConfigRequestListeners()
                    if (listener != null) {
                        mAppConfigReceivedListeners.remove(listener)
                    }
                }

                override fun onResponse(
                    call: Call<ApplicationConfig?>, response: Response<ApplicationConfig?>
                ) {
                    isAppConfigRequested = false
                    if (!response.isSuccessful()) {
                        // Non-2xx answers take the failure path, so listeners receive null rather
                        // than a partial config.
                        onFailure(call, IOException("Non success response"))
                        return
                    }
                    mAppConfig = com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(
                        AppConfig::class.java, response.body()!!, mGson!!
                    )
                    // Only a positive value replaces the chunk size, so 0 keeps the previous one.
                    if (mAppConfig!!.max_issue_request_size > 0) {
                        mMaxIssueRequestSize = mAppConfig!!.max_issue_request_size
                    }
                    isAppConfigReceived = true
                    alertAppConfigRequestListeners()
                    if (listener != null) {
                        mAppConfigReceivedListeners.remove(listener)
                    }
                }
            })
    }

    /**
     * Uses the same join-then-deduplicate pattern as requestAppConfig(listener), sending the
     * session token current when the request starts; unlike the app config, success sets no
     * received flag.
     */
    fun requestCheckAccess(listener: CheckAccessRequestListener?) {
        if (listener != null) {
            mCheckAccessReceivedListeners.add(listener)
        }
        if (isCheckAccessRequested) {
            return
        }
        isCheckAccessRequested = true

        mBackendService!!.getAccessRevokedCall(mSessionToken)
            .enqueue(object : Callback<com.alvavex.fulfillmentkit.model.CheckAccess?> {
                override fun onFailure(
                    call: Call<com.alvavex.fulfillmentkit.model.CheckAccess?>,
                    t: Throwable
                ) {
                    isCheckAccessRequested = false
                    mCheckAccess = null
                    alertCheckAccessRequestListeners()
                    if (listener != null) {
                        mCheckAccessReceivedListeners.remove(listener)
                    }
                }

                override fun onResponse(
                    call: Call<com.alvavex.fulfillmentkit.model.CheckAccess?>,
                    response: Response<com.alvavex.fulfillmentkit.model.CheckAccess?>
                ) {
                    isCheckAccessRequested = false
                    if (!response.isSuccessful()) {
                        onFailure(call, IOException("Non success response"))
                        return
                    }
                    mCheckAccess = com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(
                        CheckAccess::class.java, response.body()!!, mGson!!
                    )
                    alertCheckAccessRequestListeners()
                    if (listener != null) {
                        mCheckAccessReceivedListeners.remove(listener)
                    }
                }
            })
    }

    /**
     * Uses the same pattern for folders; a failure sets mFolders to null before listeners are
     * told.
     */
    fun requestFolders(listener: FoldersRequestListener?) {
        if (listener != null) {
            mFoldersReceivedListeners.add(listener)
        }
        if (isFoldersRequested) {
            return
        }
        isFoldersRequested = true
        mBackendService!!.getFoldersCall().enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Folders?> {
            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.Folders?>, t: Throwable) {
                isFoldersRequested = false
                mFolders = null
                alertFoldersRequestListeners()
                if (listener != null) {
                    mFoldersReceivedListeners.remove(listener)
                }
            }

            override fun onResponse(
                call: Call<com.alvavex.fulfillmentkit.model.Folders?>,
                response: Response<com.alvavex.fulfillmentkit.model.Folders?>
            ) {
                isFoldersRequested = false
                if (!response.isSuccessful()) {
                    onFailure(call, IOException("Non success response"))
                    return
                }
                mFolders = FulfillmentHelper.map(
                    Folders::class.java, response.body()!!, mGson!!
                )
                alertFoldersRequestListeners()
                if (listener != null) {
                    mFoldersReceivedListeners.remove(listener)
                }
            }
        })
    }

    /**
     * Splits the ids into chunks of mMaxIssueRequestSize and chains the requests with concatWith,
     * so they run one after another, in chunk order, on an io thread. IssuesSubscriber receives
     * each chunk's list on the main thread. An empty id list fails through the listener.
     */
    fun requestIssues(
        issueIds: List<Long>,
        listener: IssueRequestListener,
        dialog: Dialog? = null,
        progressDialog: androidx.fragment.app.DialogFragment? = null
    ) {
        if (issueIds.isEmpty()) {
            listener.onRequestFail(dialog, progressDialog)
            return
        }

        // split the ids into chunks of at most mMaxIssueRequestSize per request
        val issueIdLists: MutableList<List<Long>> = ArrayList<List<Long>>()

        var i: Int = 0
        while (i < issueIds.size) {
            // Example: 7 ids with a chunk size of 3 give subList(0,3), (3,6) and (6,7); the min
            // keeps the last chunk inside the list. The chunk size must be positive for i to
            // advance.
            val to: Int = i + Math.min(mMaxIssueRequestSize, issueIds.size - i)
            issueIdLists.add(issueIds.subList(i, to))
            i += mMaxIssueRequestSize
        }

        // The first chunk seeds the chain; issueIdLists has at least one entry because issueIds is
        // not empty.
        var issueRequest: Observable<List<ServicePlusIssue>> =
            mBackendService!!.getIssues(
                FulfillmentKitUtil.getCommaSeparatedList(issueIdLists.get(0))
            )
                .map(Func1<Collection<Issue>, List<ServicePlusIssue>> { issues: Collection<Issue> ->
                    com.alvavex.svenbenny.serviceplus.FulfillmentService.mapIssuesToServicePlus(
                        this, issues
                    )
                })

        var j: Int = 1
        while (j < issueIdLists.size) {
            issueRequest = issueRequest.concatWith(
                mBackendService!!.getIssues(
                    FulfillmentKitUtil.getCommaSeparatedList(issueIdLists.get(j))
                ).map(Func1<Collection<Issue>, List<ServicePlusIssue>> { issues: Collection<Issue> ->
                    com.alvavex.svenbenny.serviceplus.FulfillmentService.mapIssuesToServicePlus(
                        this, issues
                    )
                })
            )
            j++
        }

        // Sized for all the ids and handed to IssuesSubscriber together with the listener and
        // dialogs.
        val result: MutableList<ServicePlusIssue?> =
            ArrayList<ServicePlusIssue?>(issueIds.size)
        // Nothing is sent until this subscribe; the returned Subscription is not kept, so the
        // chain cannot be cancelled from here.
        issueRequest.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(IssuesSubscriber(listener, result, dialog, progressDialog))
    }

    /**
     * With allowCache false, passes the issues URL pattern under the current API prefix to
     * FulfillmentKitUtil.removeDataFromHttpCache before requesting the library. The dialog
     * arguments given to the listener are null on every path of this method.
     */
    fun requestLibrary(listener: RequestLibraryListener, allowCache: Boolean) {
        if (isLibraryRequested) {
            return
        }
        isLibraryRequested = true

        if (!allowCache) {
            val httpCache = mOkHttpClient!!.cache
            if (httpCache != null) {
                FulfillmentKitUtil.removeDataFromHttpCache(
                    httpCache,
                    getString(R.string.service_plus_url) + resources!!.getString(R.string.brand_api_version) + "/issues/.*"
                )
            }
        }

        mBackendService!!.getLibraryCall(mSessionToken).enqueue(object :
            Callback<com.alvavex.fulfillmentkit.model.Library?> {
            override fun onFailure(
                call: Call<com.alvavex.fulfillmentkit.model.Library?>,
                t: Throwable
            ) {
                // On failure the listener runs before the flag is cleared, the reverse of the
                // response path.
                listener.onResult(null, null, null)
                isLibraryRequested = false
            }

            override fun onResponse(
                call: Call<com.alvavex.fulfillmentkit.model.Library?>,
                response: Response<com.alvavex.fulfillmentkit.model.Library?>
            ) {
                isLibraryRequested = false
                // A successful response with no body is handled like a failure, and the listener
                // receives null.
                if (response.isSuccessful && response.body() != null) {
                    val library: Library = com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(
                        Library::class.java,
                        response.body()!!, mGson!!
                    )
                    mLibrary = library
                    mLibrary = removeExpiredProducts(library)
                    listener.onResult(mLibrary, null, null)
                } else {
                    listener.onResult(null, null, null)
                }
            }
        })
    }


    /**
     * Sends all ids in one request; RequestSubscriptionsCallback gets this service along with the
     * listener.
     */
    fun requestSubscriptions(
        subscriptions: List<Long>,
        listener: SubscriptionRequestListener
    ) {
        if (subscriptions.isEmpty()) {
            listener.onRequestFail()
            return
        }

        val httpCall =
            mBackendService!!.getSubscriptionsCall(

                FulfillmentKitUtil.getCommaSeparatedList(subscriptions)
            )
        httpCall.enqueue(RequestSubscriptionsCallback(listener, this))
    }

    /**
     * Callback form of the update call: builds the same one-entry map as the Observable version
     * and hands the result to AmazonUpdateCallback, with no app-config check.
     */
    fun updateAmazonPurchases(
        base64Updates: String,
        listener: AmazonUpdateListener
    ) {
        val map: MutableMap<String, Any?> = HashMap<String, Any?>(1)
        map["updates"] = base64Updates

        val httpCall: Call<Void?> = mBackendService!!.updateAmazonPurchasesCall(map)
        httpCall.enqueue(AmazonUpdateCallback(listener))
    }

    /**
     * Callback form of the issue receipt check; the outcome is reported by
     * AmazonIssuePurchaseCallback.
     */
    fun verifyAmazonIssuePurchase(
        sku: String,
        base64Receipt: String,
        listener: AmazonPurchaseIssueListener
    ) {
        val map: MutableMap<String, Any?> = HashMap<String, Any?>(1)
        map["receipt"] = base64Receipt

        val httpCall: Call<Void?> = mBackendService!!.verifyAmazonIssuePurchaseCall(
            sku,
            map
        )
        httpCall.enqueue(AmazonIssuePurchaseCallback(listener))
    }

    /**
     * Takes an AmazonPurchaseIssueListener like the issue variant, but routes the result through
     * AmazonSubscriptionPurchaseCallback.
     */
    fun verifyAmazonSubscriptionPurchase(
        sku: String,
        base64Receipt: String,
        listener: AmazonPurchaseIssueListener
    ) {
        val map: MutableMap<String, Any?> = HashMap<String, Any?>(1)
        map["receipt"] = base64Receipt

        val httpCall: Call<Void?> = mBackendService!!.verifyAmazonSubscriptionPurchaseCall(
            sku,
            map
        )
        httpCall.enqueue(AmazonSubscriptionPurchaseCallback(listener))
    }

    /**
     * Unlike the blocking verifyGooglePurchase, this form is sent even before the app config has
     * arrived.
     */
    fun verifyGooglePurchase(
        type: String,
        signedData: String,
        signature: String,
        listener: VerifyGooglePurchaseListener
    ) {
        val map: MutableMap<String, Any?> = HashMap<String, Any?>(3)
        map["purchase_type"] = type
        map["google_receipt"] = signedData
        map["google_signature"] = signature

        val httpCall: Call<Void?> = mBackendService!!.verifyGooglePurchaseCall(map)
        httpCall.enqueue(GooglePurchaseCallback(listener))
    }

    /**
     * Listeners added here stay registered and are alerted on every later app config result,
     * success or failure, until they are removed.
     */
    fun addAppConfigRequestListener(listener: AppConfigRequestListener) {
        mAppConfigReceivedListeners.add(listener)
    }

    /**
     * Persistent access-check listener, alerted on every later result until removed.
     */
    fun addCheckAccessRequestListener(listener: CheckAccessRequestListener) {
        mCheckAccessReceivedListeners.add(listener)
    }

    /**
     * Persistent folder listener, alerted on every later result until removed.
     */
    fun addFoldersRequestListener(listener: FoldersRequestListener) {
        mFoldersReceivedListeners.add(listener)
    }

    /**
     * Replaces any earlier UI listener, since only one is held.
     */
    fun addUIListener(listener: UpdateUI) {
        this.mUIListeners = listener
    }

    /**
     * Each read builds a new cold Observable; the JVM name avoids a clash with getCategories().
     */
    val categories @JvmName("categoriesOf") get() = getCategories()
    fun getCategories(): Observable<Categories> {
        return mBackendService!!.categories()
    }

    fun getCategoriesNew(): Observable<Categories> {
        return mBackendService!!.categoriesNew()
    }
    /**
     * Each read builds a new cold Observable; the JVM name avoids a clash with getLanguages().
     */
    val languages @JvmName("languagesOf") get() = getLanguages()
    fun getLanguages(): Observable<Languages> {
        return mBackendService!!.languages()
    }

    fun getOAuthEnabled(): Boolean {
        return mOAuthEnabled
    }

    fun getSessionToken(): String? {
        return mSessionToken
    }

    @Deprecated("")
    fun getStoragePath(): String? {
        return storagePath
    }

    fun getUserRole(): String? {
        return mUserRole
    }

    /**
     * Does nothing when no UI listener has been added.
     */
    fun requestUI() {
        if (mUIListeners != null) {
            mUIListeners?.update()
        }
    }

    /**
     * Returned from onBind so that a client can reach the service instance. getService() carries a
     * JVM name because the service property's getter also compiles to getService().
     */
    inner class FulfillmentBinder : Binder() {
        val service: FulfillmentService
            get() = this@FulfillmentService
        @JvmName("serviceOf") fun getService() = service
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. While it is null, saveAuthToken stores nothing
         * and isSubscriptionExpired throws at its !!.
         */
        var service: FulfillmentService? = null
            private set
        @JvmName("serviceOf") fun getService() = service

        const val LOG_TAG = "FulfillmentService"
        private const val ISSUE_PATH = "my_issues"
        private const val CACHE_PATH = "cache"

        /**
         * Type strings for purchases; JvmField exposes them to Java as plain static fields.
         */
        @JvmField
        val PURCHASE = "issue"

        @JvmField
        val SUBSCRIPTION = "subscription"
        /**
         * Preference file that holds the role, OAuth flag, device id and user agent entries; the
         * constants below name its keys.
         */
        private const val PREFS_FILE = "FulfillmentService"
        private const val USER_ROLE = "user_role"
        private const val OAUTH_ENABLED = "oauth_enabled"
        private const val APP_UUID = "app_uuid"


        /**
         * Converts each backend Issue with the service's Gson, keeping the order; the service must
         * be non-null, and callers pass this.
         */
        private fun mapIssuesToServicePlus(
            service: FulfillmentService?,
            issues: Collection<Issue>
        ): ArrayList<ServicePlusIssue> {
            val result: ArrayList<ServicePlusIssue> = ArrayList<ServicePlusIssue>(issues.size)
            for (issue in issues) {
                result.add(com.alvavex.svenbenny.serviceplus.FulfillmentHelper.map(
                    ServicePlusIssue::class.java, issue, service!!.mGson!!
                ))
            }
            return result
        }

        /**
         * Returns the milliseconds from now until a UTC timestamp in the yyyy-MM-dd'T'HH:mm:ss'Z'
         * form; a time one hour in the past gives about -3,600,000. Malformed text throws
         * ParseException, which removeExpiredProducts handles.
         */
        private fun getTimeDifferenceToNow(dateString: String?): Long {
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val expiredDate = dateFormat.parse(dateString)
            return expiredDate!!.time - System.currentTimeMillis()
        }

        /**
         * Edits the library in place. Each expired product whose expiry date is past, or cannot be
         * parsed, is removed from available_issues and entitlements, while products with a future
         * date stay. A library without expiredProducts comes back untouched.
         */
        private fun removeExpiredProducts(library: Library): Library {
            if (library.expiredProducts == null) {
                return library
            }
            for (expiredProduct in library.expiredProducts!!) {
                try {
                    val expiredDate = library.getExpiredProductExpiryDate(expiredProduct)
                    val timeDiff = getTimeDifferenceToNow(expiredDate)
                    if (timeDiff < 0) {
                        library.available_issues!!.remove(expiredProduct)
                        library.entitlements!!.remove(expiredProduct)
                    }
                } catch (ex: ParseException) {
                    library.available_issues!!.remove(expiredProduct)
                    library.entitlements!!.remove(expiredProduct)
                }
            }
            return library
        }
    }
}
