/*
 * All work is posted to the main looper, where one WebView is created on the first call and reused
 * afterwards. evaluateJavascript returns a JSON-encoded value, which is decoded and passed to the
 * callback's onResult, or leads to onError when it decodes to null.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Runs JavaScript in a hidden WebView and hands the value of its last expression back as text
 * (a string result without its JSON quotes).
 */
public class JsEvaluator {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily on the main thread, because a WebView must be built and used there.
     */
    private WebView mWebView;

    public JsEvaluator(Context context) {
        mContext = context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void evaluate(final String js, final JsCallback callback) {
        mHandler.post(() -> {
            if (mWebView == null) {
                mWebView = new WebView(mContext);
                mWebView.getSettings().setJavaScriptEnabled(true);
            }
            mWebView.evaluateJavascript(js, value -> {
                // A script that throws, or gives no value, comes back as "null".
                String result = decode(value);
                // With a null callback the script still runs, but its result is discarded.
                if (callback != null && result != null) {
                    callback.onResult(result);
                } else if (callback != null) {
                    callback.onError("The script gave no result");
                }
            });
        });
    }

    private static String decode(String value) {
        if (value == null || "null".equals(value)) {
            return null;
        }
        JsonElement e = JsonParser.parseString(value);
        // Example: the JSON string "abc" becomes abc without quotes, 42 becomes 42, and an object
        // or array comes back as its JSON text.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
