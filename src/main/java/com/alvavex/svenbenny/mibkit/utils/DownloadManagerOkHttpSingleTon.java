/*
 * Builds one OkHttp client, and a download manager on top of it, on the first getInstance call.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.coolerfall.download.DownloadManager;

import okhttp3.OkHttpClient;

/**
 * One OkHttp download manager for the app, sending the given user agent with every request.
 */
public class DownloadManagerOkHttpSingleTon {
    private static DownloadManagerOkHttpSingleTon sInstance;
    private final DownloadManager mService;

    private DownloadManagerOkHttpSingleTon(final String userAgent, Context context) {
        // The interceptor rebuilds every request with a User-Agent header set to the given value,
        // replacing any header already there.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build()))
                .build();
        mService = new DownloadManager(context, client);
    }

    public static synchronized DownloadManagerOkHttpSingleTon getInstance(String userAgent, Context context) {
        // Only the user agent and context of the first call are used; later arguments are ignored.
        if (sInstance == null) {
            sInstance = new DownloadManagerOkHttpSingleTon(userAgent, context);
        }
        return sInstance;
    }

    public DownloadManager getService() {
        return mService;
    }
}
