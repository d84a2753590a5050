/*
 * Adds an age limit to the Universal Image Loader LRU disk cache, applied on each lookup. When a
 * network is connected or connecting, get deletes a cached file whose last-modified time is older
 * than the maximum age. While offline, stale files are kept, so cached images can still be served.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

import java.io.File;
import java.io.IOException;

public class MIBKitLimitedDiscCache extends LruDiskCache {
    private static final String LOG_TAG = "MIBKitLimitedDiscCache";

    private final Context mContext;

    /**
     * Maximum file age in milliseconds, compared with the current time minus the file's
     * last-modified time.
     */
    private final long mMaxFileAge;

    private boolean isConnectionAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The same File is returned whether or not it was deleted, and after a deletion its exists()
     * reports false. Example: with a max age of 86400000 and a file modified 90000000 ms ago, the
     * file is removed only while a network is up.
     */
    @Override
    public File get(String s) {
        File cachedFile = super.get(s);
        if (cachedFile != null && cachedFile.exists()) {
            long lastModifiedFile = cachedFile.lastModified();
            if (isConnectionAvailable()) {
                if (System.currentTimeMillis() - lastModifiedFile > mMaxFileAge) {
                    if (!cachedFile.delete()) {
                        LogUtils.d(LOG_TAG, "Unable to delete old cache file: " + cachedFile.toString());
                    }
                }
            }
        }
        return cachedFile;
    }

    public MIBKitLimitedDiscCache(Context context, File cacheDir, int maxCacheSize, long maxFileAge) throws IOException {
        this(context, cacheDir, DefaultConfigurationFactory.createFileNameGenerator(), maxCacheSize, maxFileAge);
    }

    public MIBKitLimitedDiscCache(Context context, File cacheDir, FileNameGenerator fileNameGenerator, int maxCacheSize, long maxFileAge) throws IOException {
        super(cacheDir, fileNameGenerator, maxCacheSize);
        mMaxFileAge = maxFileAge;
        // Keeps the application context rather than the one passed in, so the cache does not hold
        // a shorter-lived context.
        mContext = context.getApplicationContext();
    }
}
