/*
 * Base for web screens: onAttach takes the fulfillment binder from the host, and mAppConfig reads
 * the config through it on every access. initWebView needs mWebView assigned first and installs
 * whatever createWebViewClient returns, so subclasses change link handling by overriding that.
 */
package com.alvavex.svenbenny.applib.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * A screen showing web pages in mWebView; subclasses pick the page client.
 */
abstract class BaseWebFragment : BaseFragment() {
    protected var mWebView: WebView? = null

    /** The host's connection to the fulfilment service, and the app config it holds. */
    protected var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * Recomputed on each read; null while the binder, its service or the config is null.
     */
    protected val mAppConfig: AppConfig? get() = mFulfillmentBinder?.service?.mAppConfig

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts other than AlvaVexActivity leave the binder null.
        mFulfillmentBinder = (context as? AlvaVexActivity)?.mFulfillmentBinder
    }

    /** Web pages are not pulled to refresh. */
    override fun showPullToRefresh(show: Boolean) {}

    open fun createWebViewClient(): WebViewClient = BaseWebViewClient()

    @SuppressLint("SetJavaScriptEnabled")
    open fun initWebView() {
        // Assign mWebView before calling this; the !! throws otherwise.
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.settings.domStorageEnabled = true
        mWebView!!.webViewClient = createWebViewClient()
    }

    /** Web pages load in place; other schemes (mailto:, tel:, market:) go to the app that takes them. */
    open class BaseWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // false lets the WebView load http and https pages itself.
                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(view.context.packageManager) != null) {
                view.context.startActivity(intent)
            }
            // Other schemes are always consumed, so a link that no app can open does nothing.
            return true
        }
    }
}
