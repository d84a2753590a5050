/*
 * Runs a bound Android service that reads the API key, brand id and base URL from manifest
 * metadata, builds an HTTP client and a Retrofit backend from them, and hands backend calls to
 * bound clients as RxJava Observables. Each fetch stores its network result in a file-backed
 * cache. On an IOException it falls back to the cached copy and passes every other error on
 * unchanged. An application config must be obtained, from the network or the cache, before issue
 * requests work, because it sets the batch size used to split issue ids into sequential requests.
 * onCreate must run first, since the methods dereference the backend and cache with !!.
 */
package com.alvavex.fulfillmentkit

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.cache.FulfillmentKitCache
import com.alvavex.fulfillmentkit.cache.FulfillmentKitFileCache
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Banner
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.math.min

import okhttp3.Cache
import okhttp3.OkHttpClient

import org.apache.commons.io.FileUtils

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

class FulfillmentKitService : Service() {
    /**
     * The binder returned from every onBind gives clients this service instance, so they call its
     * methods directly.
     */
    private val mBinder = FulfillmentKitBinder()
    /**
     * Both stay null until onCreate assigns them. Any method called earlier throws
     * NullPointerException through !!.
     */
    private var mCache: FulfillmentKitCache? = null
    private var mFulfillmentKit: FulfillmentKit? = null

    // Max issue request size is sometimes unknown, so set to negative to indicate that it needs to
    // be set by a config request first.
    private var mMaxIssueRequestSize = -1

    /**
     * A NameNotFoundException is only logged, but it leaves the three metadata values null. That
     * then reaches the IllegalStateException below, so the service cannot start without all three
     * entries.
     */
    override fun onCreate() {
        super.onCreate()

        if (sDebug) Log.d(LOG_TAG, "onCreate")

        val packageManager = packageManager

        var key: String? = null
        var brandId: String? = null
        var apiUrl: String? = null
        var versionName = "n/a"
        var versionCode = -1
        try {
            val app = packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)

            val metaData = app.metaData
            if (metaData != null) {
                key = metaData.getString(ALVAVEX_API_KEY)
                brandId = metaData.getString(ALVAVEX_BRAND_ID)
                apiUrl = metaData.getString(ALVAVEX_API_URL)
            }

            val packageInfo = packageManager.getPackageInfo(packageName, 0)

            versionName = packageInfo.versionName
            // API 28 and later read longVersionCode, narrowed to Int. Older releases read the int
            // versionCode field.
            versionCode = if (Build.VERSION.SDK_INT >= 28) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(LOG_TAG, "Unable to get application info", e)
        }

        if (key == null || brandId == null || apiUrl == null) {
            throw IllegalStateException(ALVAVEX_API_KEY + ", " + ALVAVEX_API_URL + ", and " + ALVAVEX_BRAND_ID + " must be in manifest metadata")
        }

        // The resulting user-agent string is attached to every backend request by
        // UserAgentInterceptor.
        val userAgent = FulfillmentKitUtil.getUserAgent(this, brandId, key, versionName, versionCode, FulfillmentKitUtil.getDeviceId(this), "GooglePlay")
        if (sDebug) Log.d(LOG_TAG, "user-agent: $userAgent")

        // The HTTP response cache is limited to 1 MiB in cacheDir, and both reads and connects
        // time out after 30 seconds.
        val httpClient = OkHttpClient.Builder()
                .cache(Cache(cacheDir, 1024 * 1024.toLong()))
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(UserAgentInterceptor(userAgent))
                .build()

        // One Gson instance serves both the file cache and Retrofit's converter, so Banner goes
        // through BannerTypeAdapter in both. nullSafe lets JSON null map to null without calling
        // the adapter.
        val gson = GsonBuilder()
                .registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe())
                .create()

        val fulfillmentKitRoot = File(cacheDir, "FulfillmentKit/")
        try {
            // A failure to create the directory is only logged. The file cache is still built on
            // that path.
            FileUtils.forceMkdir(fulfillmentKitRoot)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Unable to create cache directory", e)
        }
        mCache = FulfillmentKitFileCache(fulfillmentKitRoot, gson)

        // Retrofit rejects a base URL that does not end in '/', so the metadata URL must end with
        // one.
        val retrofit = Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        mFulfillmentKit = FulfillmentKit(retrofit.create(BackendService::class.java))
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * The purchase-verification and notification calls pass straight through, with no caching or
     * fallback.
     */
    fun verifyGooglePurchase(type: String, signedData: String, signature: String): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.verifyGooglePurchase(type, signedData, signature)
    }

    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.verifyAmazonIssuePurchase(sku, base64Receipt)
    }

    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.verifyAmazonSubscriptionPurchase(sku, base64Receipt)
    }

    fun requestLibrary(): Observable<Library> {
        return mFulfillmentKit!!.requestLibrary()
                .doOnNext { library -> storeLibrary(library) }
                .onErrorResumeNext { throwable ->
                    if (sDebug) Log.d(LOG_TAG, "Unable to get library from network, using cache", throwable)
                    // doOnNext sits before onErrorResumeNext, so only network results are stored
                    // and a cached fallback is never written back. Only IOException, a transport
                    // failure, switches to the cache.
                    if (throwable is IOException) {
                        mCache!!.library
                    } else {
                        rx.Observable.error(throwable)
                    }
                }
    }

    fun requestSubscriptions(ids: Collection<Long?>): Observable<Collection<Subscription?>?> {
        return mFulfillmentKit!!.requestSubscriptions(ids)
                .doOnNext { subscriptions -> storeSubscriptions(subscriptions) }
                .onErrorResumeNext { throwable ->
                    if (sDebug) Log.d(LOG_TAG, "Unable to get issues from network, using cache", throwable)
                    if (throwable is IOException) {
                        mCache!!.getSubscriptions(ids)
                    } else {
                        rx.Observable.error(throwable)
                    }
                }
    }

    val categories: Observable<Categories>
        get() = mFulfillmentKit!!.getCategories()
                .doOnNext { categories -> storeCategories(categories) }
                .onErrorResumeNext { throwable ->
                    if (sDebug) Log.d(LOG_TAG, "Unable to get library from network, using cache", throwable)
                    if (throwable is IOException) {
                        mCache!!.categories
                    } else {
                        rx.Observable.error(throwable)
                    }
                }

    fun requestApplicationConfig(): Observable<ApplicationConfig> {
        return mFulfillmentKit!!.requestApplicationConfig().cache(1)
                .doOnNext { applicationConfig -> storeApplicationConfig(applicationConfig) }
                .onErrorResumeNext { throwable ->
                    if (sDebug) Log.d(LOG_TAG, "Unable to get config from network, using cache", throwable)
                    if (throwable is IOException) {
                        // A cached config bypasses storeApplicationConfig, which is attached
                        // upstream, so the batch size has to be set here. Without this, offline
                        // issue requests would keep failing.
                        mCache!!.applicationConfig.doOnNext { applicationConfig -> mMaxIssueRequestSize = applicationConfig.max_issue_request_size }
                    } else {
                        rx.Observable.error(throwable)
                    }
                }
    }

    fun requestIssues(ids: Collection<Long?>): Observable<Collection<Issue?>?> {
        // Copies the ids into an ArrayList so the List overload can index and take subList views.
        return requestIssues(ArrayList(ids))
    }

    fun requestIssues(ids: List<Long?>): Observable<Collection<Issue?>?> {
        // Requests are refused until a config, fetched from the network (storeApplicationConfig)
        // or served from the cache, has set the size.
        if (mMaxIssueRequestSize <= 0) {
            return rx.Observable.error(IllegalStateException("Invalid max_issue_request_size"))
        }

        // No ids completes the stream without emitting anything, rather than emitting an empty
        // collection.
        if (ids.size == 0) {
            return rx.Observable.empty()
        }

        // Split up the list of ids
        val partitionedIds: MutableList<List<Long?>> = ArrayList(ids.size / mMaxIssueRequestSize + 1)
        var offset = 0
        while (offset < ids.size) {
            // Each chunk holds the batch size or whatever remains. For example, 250 ids with a
            // size of 100 give the ranges 0–100, 100–200 and 200–250, where the last uses min(100,
            // 50) = 50. These are subList views over ids.
            partitionedIds.add(ids.subList(offset, offset + min(mMaxIssueRequestSize, ids.size - offset)))
            offset += mMaxIssueRequestSize
        }

        // Stores each partition's issues as soon as its network response arrives.
        val cacheIssues = Action1<Collection<Issue?>?> { issues -> storeIssues(issues) }
        // Takes the partition as a parameter, so a fallback returns only the cached issues for the
        // ids in the failed request.
        fun returnCached(partition: List<Long?>) = Func1<Throwable?, Observable<Collection<Issue?>?>> { throwable ->
            if (sDebug) Log.d(LOG_TAG, "Unable to get issues from network, using cache", throwable)
            if (throwable is IOException) {
                // Falls back to the cached issues of the partition that failed.
                mCache!!.getIssues(partition)
            } else {
                rx.Observable.error(throwable)
            }
        }

        // Request each partition and concatenate the results in order
        var finalObservable: Observable<Collection<Issue?>?> = mFulfillmentKit!!.requestIssues(partitionedIds[0])
                .doOnNext(cacheIssues)
                .onErrorResumeNext(returnCached(partitionedIds[0]))
        // concatWith subscribes to the next partition only after the previous one completes.
        // Requests therefore run one at a time, and results keep partition order. A non-IO error
        // ends the whole stream, and later partitions are never requested.
        for (i in 1 until partitionedIds.size) {
            val ids2 = partitionedIds[i]
            finalObservable = finalObservable.concatWith(mFulfillmentKit!!.requestIssues(ids2)
                    .doOnNext(cacheIssues)
                    .onErrorResumeNext(returnCached(ids2)))
        }
        return finalObservable
    }

    fun notifyDownloadComplete(issueId: Long, mibId: Int): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.notifyDownloadComplete(issueId, mibId)
    }

    fun updateRegistrationId(registrationId: String): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.updateRegistrationId(registrationId)
    }

    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.updateAmazonPurchases(base64Updates)
    }

    fun cancelGoogleSubscription(id: String): Observable<Response<Void?>?> {
        return mFulfillmentKit!!.cancelGoogleSubscription(id)
    }

    fun getCache(): FulfillmentKitCache? {
        return mCache
    }

    fun setCache(cache: FulfillmentKitCache?) {
        // A different cache replacing the current one clears the old one first. Passing the same
        // instance keeps its contents.
        if (mCache != null && mCache !== cache) {
            mCache!!.clear()
        }

        mCache = cache
    }

    private fun storeCategories(categories: Categories?) {
        mCache!!.putCategories(categories)
    }

    private fun storeApplicationConfig(applicationConfig: ApplicationConfig) {
        // The batch size is updated from every network config, before the config is written to the
        // cache.
        mMaxIssueRequestSize = applicationConfig.max_issue_request_size
        mCache!!.putApplicationConfig(applicationConfig)
    }

    private fun storeLibrary(library: Library?) {
        mCache!!.putLibrary(library)
    }

    private fun storeIssues(issues: Collection<Issue?>?) {
        mCache!!.putIssues(issues)
    }

    private fun storeSubscriptions(subscriptions: Collection<Subscription?>?) {
        mCache!!.putSubscriptions(subscriptions)
    }

    /**
     * Exposes the enclosing service instance to whoever holds the binder.
     */
    inner class FulfillmentKitBinder : Binder() {
        val service: FulfillmentKitService
            get() = this@FulfillmentKitService
    }

    companion object {
        val LOG_TAG = "FulfillmentKitService"
        private val ALVAVEX_API_KEY = "alvavex_api_key"
        private val ALVAVEX_BRAND_ID = "alvavex_brand_id"
        private val ALVAVEX_API_URL = "alvavex_api_url"
        /**
         * Held in the companion, so it applies to every instance. It gates only the debug logs,
         * while Log.e calls always run.
         */
        private var sDebug = false
        fun setDebug(debug: Boolean) {
            sDebug = debug
        }
    }
}
