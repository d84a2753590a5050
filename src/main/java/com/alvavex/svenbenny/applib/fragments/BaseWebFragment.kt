package com.alvavex.svenbenny.applib.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * A screen showing web pages in mWebView; subclasses pick the page client.
 */
abstract class BaseWebFragment : Fragment() {
    protected var mWebView: WebView? = null

    fun inflateView(layoutId: Int, container: ViewGroup, attachToRoot: Boolean): View =
        LayoutInflater.from(container.context).inflate(layoutId, container, attachToRoot)

    open fun createWebViewClient(): WebViewClient = BaseWebViewClient()

    @SuppressLint("SetJavaScriptEnabled")
    open fun initWebView() {
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.settings.domStorageEnabled = true
        mWebView!!.webViewClient = createWebViewClient()
    }

    /** Web pages load in place; other schemes (mailto:, tel:, market:) go to the app that takes them. */
    open class BaseWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(view.context.packageManager) != null) {
                view.context.startActivity(intent)
            }
            return true
        }
    }
}
