package com.alvavex.svenbenny.applib

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import org.apache.commons.io.IOUtils
import rx.Observable
import rx.subjects.PublishSubject

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener,
        FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    // GSON for reading content
    private lateinit var mGson: Gson

    // Sub path of the grid for a particular grid.json file
    private var gridContentPath: String? = null

    // A cached copy of the currently shown alert dialog
    private var mAlertDialog: AlertDialog? = null

    open fun fragVisibleStatus(): Boolean {

        val fm: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.favorites_title))
        val fm2: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.myaccount_title))
        val fm3: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.help_title))
        val fm4: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.about_title))
        val fm5: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.archive_title))
        val fm6: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.issues_title))
        val fm7: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.rss_feed_title))
        val fm8: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.downloaded_title))
        val fm9: Fragment? = supportFragmentManager.findFragmentByTag(resources.getString(R.string.customer_support_title))

        // Returns true when any of these tagged fragments is visible. The issues fragment is
        // checked first, but the result doesn't depend on the order.
        if (fm6 != null) {
            if (fm6.isVisible) {
                return true
            }
        }
        if (fm != null) {
            if (fm.isVisible) {
                return true
            }
        }

        if (fm2 != null) {
            if (fm2.isVisible) {
                return true
            }
        }
        if (fm3 != null) {
            if (fm3.isVisible) {
                return true
            }
        }
        if (fm4 != null) {
            if (fm4.isVisible) {
                return true
            }
        }
        if (fm5 != null) {
            if (fm5.isVisible) {
                return true
            }
        }
        if (fm7 != null) {
            if (fm7.isVisible) {
                return true
            }
        }
        if (fm8 != null) {
            if (fm8.isVisible) {
                return true
            }
        }
        if (fm9 != null) {
            if (fm9.isVisible) {
                return true
            }
        }


        return false


    }


    /**
     * Get the path of the unpacked demo mib on the file system.
     *
     * Shows a toast if the demo issue is not on the file system.
     *
     * @return The path, or null if the demo issue is missing
     */
    fun getDemoMIBPath(): String? {
        // Path of the demo mib relative to the assets directory
        val demoMibFilePath = demoMibFromAssets

        // Get the destination path
        val destMibPath = this.filesDir.toString() + File.separator + demoMibFilePath

        // Strip off the MIB extension from the destination path
        val unzippedFolder = destMibPath.substring(0, destMibPath.length - 4)

        // The unpacked demo issue has to exist already
        val destFileIssue = File(unzippedFolder)
        if (!destFileIssue.exists()) {
            Toast.makeText(this.applicationContext, R.string.failLoadDemoIssue,
                    Toast.LENGTH_SHORT).show()
            return null
        }
        return destFileIssue.absolutePath
    }

    /**
     * Get the path of the demo mib inside the assets.
     *
     * @return The path to the demo mib, or null if there is none
     */
    val demoMibFromAssets: String?
        get() {
            var demoMibPath: String? = null
            var assets: Array<String>? = null
            try {
                assets = this.assets.list("demo")
            } catch (e: IOException) {
                LogUtils.d(LOG_TAG, e.message)
            }

            // Throws a NullPointerException when listing "demo" failed, because the IOException
            // above leaves assets null.
            val lAssets = Arrays.asList(*assets!!)
            Collections.sort(lAssets, AssetMibComparator(resources))

            var hasDemoMib = false
            for (currentAsset in lAssets) {
                // A match anywhere in the name counts. The flag only records that at least one
                // such asset exists.
                if (currentAsset.contains("demo")) {
                    hasDemoMib = true
                }
            }

            if (hasDemoMib) {
                // The path comes from the first entry after sorting, not from the entry that
                // matched "demo". The sort order decides which asset is used.
                demoMibPath = "demo/" + lAssets[0]
            }

            return demoMibPath
        }

    override fun getFirstPageWithTag(tag: String): String? {
        if (TextUtils.isEmpty(tag)) {
            return null
        }
        // This throws if the loaded content has no grid, unlike getPageInfo, which returns null in
        // that case.
        val grid = GridAppContentSingleton.getInstance().appContent.grid!!
        // Returns the first page in grid iteration order that carries the tag. An empty tag
        // returns null above.
        for ((id, page) in grid) {
            val pageTags = page.tags
            if (pageTags != null && pageTags.contains(tag)) {
                return id
            }
        }

        return null
    }

    override fun getPage(pageId: String): Page? {
        var reader: FileReader? = null
        var page: Page? = null
        try {
            val rootPageDirectory = getPageContentDirectory(pageId)
            reader = FileReader(File(rootPageDirectory, "page.json"))
            // A missing page.json gives null. Malformed JSON is not caught here and propagates
            // from Gson.
            page = mGson.fromJson(reader, Page::class.java)
        } catch (e: FileNotFoundException) {
            LogUtils.e(LOG_TAG, "getPage: Unable to find page.json", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
        return page
    }

    override fun getPageId(linkId: String, sourcePageId: String): String? {
        val sourcePageInfo = getPageInfo(sourcePageId)
        // This is null when the source page, its links or this link id is absent.
        return sourcePageInfo?.links?.get(linkId)
    }

    override fun getPageInfo(pageId: String): PageInfo? {
        return if (GridAppContentSingleton.getInstance().appContent.grid == null) {
            null
        } else GridAppContentSingleton.getInstance().appContent.grid!![pageId]

    }

    /**
     * A subject to emit/store the users consent for data collection
     *
     *
     * This should be `null` under two conditions:
     * 1. We have never prompted for consent
     * 2. The users consent has been obtained and stored in SharedPreferences
     */
    private var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null

    /**
     * Asks the user if they are giving permission to collect data for analytics purposes
     */
    fun getUserConsentForDataCollection(): Observable<Boolean> {
        val sharedPrefs = getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE)

        // Consent is asked only when the brand enables the popup and no opt-in has been stored.
        // Otherwise true is emitted at once, even if the popup is disabled and the user never
        // opted in.
        if (resources.getBoolean(R.bool.brand_consent_popup_enabled) && !sharedPrefs.getBoolean(ALLOW_USER_DATA_COLLECTION_KEY, false)) {

            // Create the user permission popup if it has not been shown to the user yet
            if (mUserConsentForDataCollectionSubject == null) {
                // A PublishSubject gives no replay, so subscribers must attach before the button
                // is pressed or they miss the value.
                mUserConsentForDataCollectionSubject = PublishSubject.create()

                val that = this
                val builder = AlertDialog.Builder(this)
                        .setTitle(resources.getText(R.string.user_data_collection_consent_popup_title))
                        .setMessage(R.string.user_data_collection_consent_popup_text)
                        .setPositiveButton(R.string.user_data_collection_consent_popup_neutral_button
                        ) { _, _ ->
                            // User has opted in -> Store this for future reference
                            sharedPrefs.edit().putBoolean(ALLOW_USER_DATA_COLLECTION_KEY, true).apply()
                            Toast.makeText(that, R.string.user_data_collection_consent_popup_thanks_toast, Toast.LENGTH_LONG).show()
                            // This emits only on opt-in. The dialog can't be cancelled, and
                            // dismissing it without this button emits nothing and never completes
                            // the subject.
                            mUserConsentForDataCollectionSubject!!.onNext(true)
                        }.setCancelable(false)

                // Dismissal clears the cached subject, so the next call builds and shows a fresh
                // dialog. While the dialog stays open, repeated calls share one subject and no
                // second dialog is created.
                builder.setOnDismissListener {
                    // Reset the cached value of the `PublishSubject` when the dialog is dismissed
                    mUserConsentForDataCollectionSubject = null
                    this.mAlertDialog = null
                }

                mAlertDialog = builder.create()
                mAlertDialog!!.show()
            }

            // Return the subject corresponding to the permission status for user data collection
            return mUserConsentForDataCollectionSubject!!

        } else {
            // User consent has already been given -> Create Observable that will emit `true`
            return Observable.just(true)
        }
    }

    override fun hasBackLink(pageId: String): Boolean {
        val pageInfo = getPageInfo(pageId)
        // PDF pages always report a back link without reading page.json. Other pages need a loaded
        // page whose hasBackLink is true.
        if (pageInfo != null && "PDFPage" == pageInfo.pageType) {
            return true
        }

        val page = getPage(pageId)
        return !(page == null || !page.hasBackLink())

    }

    override fun isIssueFavorite(issueID: String): Boolean {

        val serv = FavoritesService.service
        // Reports false whenever the favorites service isn't available.
        return serv?.isIssueFavorite(issueID) ?: false

    }

    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        val serv = FavoritesService.service
        return serv?.isVerticalFavorite(issueID, verticalID) ?: false
    }


    fun loadGridContent(fragmentType: String, gridContentPath: String?, type: String?) {
        // This is recorded before the existence check, so a missing grid.json still changes the
        // stored path.
        this.gridContentPath = gridContentPath
        val destFile = File(gridContentPath, "grid.json")
        if (!destFile.exists()) {
            // If the grid file doesn't exist don't even try to load the content
            return
        }

        val fontfacePrefs = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
        val editor = fontfacePrefs.edit()
        // The stored font directory entries are wiped on every grid load that finds grid.json,
        // before parsing. A failed parse still leaves them cleared.
        editor.clear()
        editor.commit()

        var reader: FileReader? = null
        try {
            reader = FileReader(destFile)
            val gridAppContent = mGson.fromJson(reader, AppContent::class.java)
            // The singleton content is replaced before any navigation, because startPage and the
            // tag and page lookups read from it.
            GridAppContentSingleton.getInstance().appContent = gridAppContent
            // Any type other than the issues or now-reading titles loads the content without
            // navigating.
            if(type == resources.getString(R.string.issues_title)) {
                switchVisibleFragment(fragmentType, 0)
            }

            else if(type == resources.getString(R.string.nowreading_title)) {
                // This throws if appInfo or its startPage is missing for the "now reading" type.
                var sPage = GridAppContentSingleton.getInstance().appContent.appInfo?.startPage!!
                startPage(sPage, 0, null, resources.getString(R.string.nowreading_title))
                GridAppContentSingleton.getInstance().setStartPage(GridAppContentSingleton.getInstance().appContent.appInfo?.startPage!!)

            }


        } catch (e: FileNotFoundException) {
            LogUtils.e(LOG_TAG, "Unable to load content ", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }


    }

    companion object {

        // For logging
        private lateinit var LOG_TAG: String

        // Keys for reading and writing the user data collection permission
        private lateinit var LOCAL_PREFERENCES: String
        private lateinit var ALLOW_USER_DATA_COLLECTION_KEY: String

    }

}
