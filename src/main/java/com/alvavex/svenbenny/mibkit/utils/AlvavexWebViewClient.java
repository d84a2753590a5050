/*
 * Keeps links inside the web view, stores session credentials found in a page URL, and records the
 * last page of an html block in AlvaVexSingletonManager. onPageStarted writes both token parts and
 * the exit flag to LoginPreferences. onPageFinished updates the map under the key built from the
 * block id and the position.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the reader's web views: pages stay in the view, and for an html block (block id
 * and vertical position known) the page it navigated to is remembered so it comes back there.
 * allowAdditionalParameters 1 keeps the session token on the URLs the block loads itself.
 */
public class AlvavexWebViewClient extends WebViewClient {
    protected final Context mContext;
    private final int mAllowAdditionalParameters;
    private final int mPosition;
    private final String mBlockId;

    public AlvavexWebViewClient(Context context, int allowAdditionalParameters, int position, String blockId) {
        mContext = context;
        mAllowAdditionalParameters = allowAdditionalParameters;
        mPosition = position;
        mBlockId = blockId;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading the URL here stops the system from handing the link to
        // another app.
        view.loadUrl(url);
        return true;
    }

    /** A sign-in page ends on a URL carrying session_token and session_token_key: the session is kept and the login exits. */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on opaque URIs such as mailto:, so only hierarchical URIs are
        // read.
        if (!uri.isHierarchical()) return;
        String token = uri.getQueryParameter("session_token");
        String key = uri.getQueryParameter("session_token_key");
        // Both parameters must be present; a URL carrying only one of them changes nothing.
        if (token == null || key == null) return;
        LoginPreferences login = new LoginPreferences(mContext);
        login.saveSessionToken(token);
        login.saveSessionTokenKey(key);
        login.saveExitLogin(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Recording is skipped when allowAdditionalParameters is 1, when there is no block id, or
        // when the position is -1. For example, block "b7" at position 2 stores its URL under
        // "b7-2", replacing the URL stored there before.
        if (mAllowAdditionalParameters != 1 && mBlockId != null && mPosition != -1 && url != null) {
            AlvaVexSingletonManager m = AlvaVexSingletonManager.getInstance();
            m.getUrlList().put(mBlockId + "-" + mPosition, url);
            if (!m.getBlockIdList().contains(mBlockId)) m.getBlockIdList().add(mBlockId);
        }
    }
}
