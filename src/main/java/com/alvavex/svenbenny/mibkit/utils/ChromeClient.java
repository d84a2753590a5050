/*
 * Answers a page's window-open requests by giving WebView a temporary child web view. The child's
 * first navigation is loaded into the web view passed to the constructor instead of the child.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient of the html blocks: a page that opens a new window (target=_blank,
 * window.open) gets it loaded in the same web view.
 */
public class ChromeClient extends WebChromeClient {
    private final Activity mActivity;
    private final WebView mWebView;

    public ChromeClient(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The activity is preferred as the context; without one, the requesting view's context is
        // used.
        WebView child = new WebView(mActivity != null ? mActivity : view.getContext());
        child.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                mWebView.loadUrl(url);
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
        // Sending the message completes the handoff of the child view, and returning true tells
        // WebView that a window was created.
        resultMsg.sendToTarget();
        return true;
    }
}
