/*
 * Sets up process-wide state before any activity runs. It stores the instance in the companion so
 * other code can reach the Application, initializes the shared preferences helper and hooks the
 * store manager into every activity's lifecycle. It then runs the updater and configures the
 * shared image loader with a disk cache limited by both size and age, which every adapter's
 * displayImage call relies on.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Application
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.utils.MIBKitLimitedDiscCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import java.io.File

/**
 * The application: keeps the instance the library reads, opens the app-wide preferences,
 * registers the store's lifecycle callbacks, runs the one-time migrations and sets up the image loader every screen uses.
 */
class WhiteLabelApplication : Application() {

    companion object {
        lateinit var instance: WhiteLabelApplication

        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes, the upper bound of the image disk cache.
         */
        private const val IMAGE_CACHE_SIZE = 50 * 1024 * 1024
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        private const val IMAGE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else, since instance is lateinit and reading it before this
        // assignment throws.
        instance = this
        // Read by the readers, designd's too, whichever activity starts the process.
        PrefsHelper.init(this)
        registerActivityLifecycleCallbacks(StoreManager.getInstance())
        SvenbennyUpdater.update(this)
        // Default options for displayImage calls that pass none; the adapters pass their own. The
        // loader must be initialized here, before any screen displays an image.
        val options = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()
        ImageLoader.getInstance().init(
            ImageLoaderConfiguration.Builder(this)
                .diskCache(MIBKitLimitedDiscCache(this, File(cacheDir, "images"), IMAGE_CACHE_SIZE, IMAGE_MAX_AGE_MS))
                .defaultDisplayImageOptions(options)
                .build()
        )
        // The location SDK would be started here; BuildConfig.PLOT_PROJECTS_ENABLED is false.
        if (BuildConfig.PLOT_PROJECTS_ENABLED) {
            com.calravik.retail.android.Plot.init(this)
        }
    }
}
