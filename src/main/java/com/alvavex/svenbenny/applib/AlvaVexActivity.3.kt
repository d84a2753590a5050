package com.alvavex.svenbenny.applib

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.google.android.material.appbar.AppBarLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.enableNewUI
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import rx.subjects.PublishSubject

abstract class AlvaVexActivity : AppCompatActivity() , AlvaVexShareActionProvider.OnShareTargetSelectedListener
    , FavoriteCallbacks , SwipeRefreshLayout.OnRefreshListener , SemblePageNavigator, ExternalLinkHandler {


    companion object{

        private var PULLTOREFRESH_CALLED = false
        internal var mAdColonyListener : AdColonyInterstitialListener? = null


        private lateinit var ALLOW_USER_DATA_COLLECTION_KEY : String

        /**
         * Consent is persisted first, then the subject emits true and completes, so subscribers
         * see a single value and later emissions on it are ignored.
         */
        private fun onUserConsentForDataCollection(
            preferences: SharedPreferences,
            activity: AlvaVexActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            preferences.edit().putBoolean(ALLOW_USER_DATA_COLLECTION_KEY, true).apply()
            activity.mUserConsentForDataCollectionSubject!!.onNext(true)
            activity.mUserConsentForDataCollectionSubject!!.onCompleted()
        }


        private fun onNavigationIconClicked(activity: AlvaVexActivity, view: View ){
            activity.switchVisibleFragment(activity.resources.getString(R.string.issues_title),0)

            activity.pauseInlineVideo()
            SlideShowObjectStateHandler.getInstance().clear()
            ClickableAreaSingleton.getInstance().clearBlock()
            PrefsHelper.writeUrl("html_zip_content_url", null)
        }

        private fun onToolBarBackClick(  activity: AlvaVexActivity, view:View){
            // While the back button is visible the click returns to the issue list and clears
            // slideshow, clickable-area and HTML zip state; otherwise the same click toggles the
            // start drawer.
            if(activity.isToolbarBackButtonVisible) {//Back button
                activity.switchVisibleFragment(activity.resources.getString(R.string.issues_title),0)
                activity.pauseInlineVideo()
                activity.isToolbarBackButtonVisible = false
                SlideShowObjectStateHandler.getInstance().clear()
                ClickableAreaSingleton.getInstance().clearBlock()
                PrefsHelper.writeUrl("html_zip_content_url", null)
            } else {
                if(activity.mDrawerLayout.isDrawerOpen(Gravity.START)){
                    activity.mDrawerLayout.closeDrawer(Gravity.START)
                }else{
                    activity.mDrawerLayout.openDrawer(Gravity.START)
                }
            }
        }

    }


    private var mToolbar: Toolbar? = null
    private var toolbarTitle : TextView? = null
    private var mDrawerListAdapter : DrawerListAdapter ? = null
    private var mUserConsentForDataCollectionSubject : PublishSubject<Boolean> ? = null
    private var mShareIntent: Intent? = null
    private var mUris: ArrayList<Uri>? = null

    private var oncreateCalled = false

    private var isSingleIssue = false
    private var isToolbarBackButtonVisible = false

    private var mCurrentVertical = -1

    private fun hideLeftDrawerItemsForFullPageIssueLayout() {
        // The upper bound stops one short of the adapter count, so the last item is never checked;
        // removing inside the loop shifts later items down by one, so an item right after a
        // removed one is skipped.
        for (i in 0 until mDrawerListAdapter?.count!! - 1) {
            if (mDrawerListAdapter?.getItem(i)?.second == resources.getString(R.string.favorites_title) || mDrawerListAdapter?.getItem(i)?.second == resources.getString(R.string.downloaded_title)) {
                mDrawerListAdapter?.remove(mDrawerListAdapter?.getItem(i) as Triple<Int, String, Int>?)
            }
        }
    }

    internal fun initAdColonyInterstitialAd(adColonyAppId : String?, adColonyZoneId : String?) {
        // Both ids must be non-null here; a null id throws before AdColony is configured and the
        // listener stays unset.
        AdColony.configure(this@AlvaVexActivity, adColonyAppId!!, adColonyZoneId!!)
        mAdColonyListener = object : AdColonyInterstitialListener() {
            override fun onRequestFilled(ad: AdColonyInterstitial) {
                ad.show()
            }

            // When an interstitial expires before showing, a new request is made for the same zone
            // with this same listener, so the cycle repeats until a fill is shown.
            override fun onExpiring(ad: AdColonyInterstitial) {
                // Request a fresh interstitial for the same zone
                AdColony.requestInterstitial(adColonyZoneId, this)
            }
        }
    }

    // True only when the issue folder holds at least one subdirectory; a missing or unreadable
    // folder yields false because listFiles returns null.
    private fun issuePathExists(issueDir: File): Boolean {
        val files = issueDir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file != null && file.isDirectory) {
                    return true
                }
            }
        }
        return false
    }

    private fun pauseInlineVideo(){
        // Posted on the default EventBus so any inline video player listening pauses before the
        // view is switched.
        val event = InlineVideoEvent()
        event.mPause = true
        EventBus.getDefault().post(event)
    }

    private fun pdfContentShareIntent(){
        mUris = ArrayList()
        val currentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content))
        val fragment = currentFragment as? ShowPdfContentFragment
        val bundle = Bundle()
        if (fragment != null && fragment.isVisible()){
            val directory = File(fragment.pdfPath + File.separator + "screenshots")
            // The screenshots folder is reused if present, else created; if creation fails nothing
            // is shared and the share intent keeps its previous extras.
            if (directory.exists() || directory.mkdirs()) {
                // The thumbnail file is named by the current vertical index, e.g. vertical 3 reads
                // "<pdfPath>/thumbnails/3".
                val f = fragment.pdfPath + "/thumbnails/" + mCurrentVertical
                val bm = ImageLoader.getInstance().loadImageSync("file://" + f)
                val file = fragment.saveScreenShotToShare(bm, directory, mCurrentVertical)

                val uriForFile: Uri

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uriForFile = FileProvider.getUriForFile(this,
                            packageName + ".provider", file)
                } else {
                    uriForFile = Uri.fromFile(file)
                }
                mUris!!.add(uriForFile)
                bundle.putString(Intent.EXTRA_SUBJECT, fragment.pdfName)

                if (MIBUtils.isKindle()) {
                    bundle.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName)
                } else {
                    bundle.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName)
                }
                bundle.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
                // replaceExtras drops every extra from an earlier share, so subject, text and
                // stream always describe the current page only.
                mShareIntent!!.replaceExtras(bundle)
            }
        }

    }

    private fun deleteVerticalScreenshots() {
        val cacheDir = this.externalCacheDir
        // Every file directly in the external cache is deleted, not only screenshots; a missing
        // cache dir is skipped.
        if (cacheDir != null && cacheDir.exists() && cacheDir.listFiles().size > 0) {
            for (file in cacheDir.listFiles()) {
                file.delete()
            }
        }
    }

    @Throws(IOException::class)
    fun copyMIBFromAssets(sourceMIB: String) {

        var `is`: InputStream? = null
        var os: FileOutputStream? = null
        try {
            `is` = assets.open(sourceMIB)

            // The asset path is mirrored under filesDir, so nested asset paths need their parent
            // folders created first.
            val targetFile = File(filesDir, sourceMIB)
            FileUtils.forceMkdir(targetFile.parentFile)

            os = FileOutputStream(targetFile)

            IOUtils.copy(`is`, os)
        } finally {
            IOUtils.closeQuietly(`is`)
            IOUtils.closeQuietly(os)
        }
    }

    private fun showDemoMIB(isSingleIssue: Boolean) {
        this.isSingleIssue = isSingleIssue
        val blockId : String? = null
        val shouldReversePlay = false
        val url : String? = null
        val start = 0

        getDemoMibFromAssets()
        this.newContentFragmentFromMIB(
                null,
                start,
                null,
                blockId,
                url,
                isSingleIssue = isSingleIssue,
                readMibBackwards = shouldReversePlay)
    }

    fun disableLayoutBehaviour(){
        (pullToRefreshView.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior = null
    }

    fun enableLayoutBehaviour(){
        (pullToRefreshView.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior = AppBarLayout.ScrollingViewBehavior()
    }

    fun enableActionBackButton(enableBackButton: Boolean, name: String?){
        isToolbarBackButtonVisible = enableBackButton

        // A single-issue app has no issue list to go back to, so only the old UI refreshes its
        // navigation icon and the back flag is forced off.
        if(isSingleIssue!=true){

            if(enableBackButton){

                this.toolbarTitle!!.visibility = View.GONE
                supportActionBar!!.setDisplayShowTitleEnabled(false)

                // The old UI replaces the drawer icon with a custom "issues" text view that acts
                // as the back control; the new UI keeps the toolbar and routes back through
                // handleToolBarBackClick.
                if(!enableNewUI(applicationContext)) {

                    this.mToolbar!!.setNavigationIcon(null)

                    this.mDrawerToggle.isDrawerIndicatorEnabled = false

                    this.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    this.supportActionBar!!.setDisplayShowHomeEnabled(false)

                    val params = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
                    val v = layoutInflater.inflate(R.layout.now_reading_text, null)
                    val t = v.findViewById<View>(R.id.now_reading_issues_title) as TextView
                    t.setText(R.string.issues_title)

                    t.setOnClickListener { view -> onNavigationIconClicked(this, view) }

                    supportActionBar!!.setCustomView(v, params)
                    supportActionBar!!.setDisplayShowCustomEnabled(true)

                }else{
                    mDrawerToggle.isDrawerIndicatorEnabled = false

                    this.supportActionBar!!.setDisplayShowCustomEnabled(false)

                    handleToolBarBackClick()

                }
                // The drawer is locked while reading an issue and unlocked again when returning to
                // the list.
                setDrawerState(false)

            }else{
                this.toolbarTitle!!.visibility = View.VISIBLE

                if(!enableNewUI(applicationContext)) {

                    this.supportActionBar!!.setDisplayShowCustomEnabled(false)

                    showNavigationIconWithAppIcon(name)

                }else{
                    this.mDrawerToggle.drawerArrowDrawable.color = ContextCompat.getColor(this, R.color.brand_color)
                    this.mDrawerToggle.isDrawerIndicatorEnabled = true
                }

                setDrawerState(true)

                handleToolBarBackClick()


            }
        }else{
            if(!enableNewUI(applicationContext)) {
                isToolbarBackButtonVisible = false
                showNavigationIconWithAppIcon(name)
                handleToolBarBackClick()
            }
        }

    }

    fun actionBarForRemoveIssues() {

        if(!enableNewUI(applicationContext)) {
            mToolbar!!.setNavigationIcon(R.drawable.ic_action_back)
        }

        this.toolbarTitle!!.visibility = View.GONE

        val actionBar = this.supportActionBar


        // The drawer indicator is turned off before enabling home-as-up so the toolbar shows the
        // back arrow instead of the hamburger.
        this.mDrawerToggle.isDrawerIndicatorEnabled = false

        actionBar!!.setDisplayHomeAsUpEnabled(true)

        isToolbarBackButtonVisible = true
        handleToolBarBackClick()

        setDrawerState(false)


    }

    fun checkRateReviewPop(config: AppConfig){
        val ar = AppRater.getInstance(this)
        // The launch count is bumped at most once per onCreate: the flag is cleared here, and a
        // pull-to-refresh run skips the bump so a refresh does not count as a new app launch.
        if(config!!.isRateReviewEnabled() && oncreateCalled && !PULLTOREFRESH_CALLED) {
            this.oncreateCalled = false
            ar.incrementAppLaunchCount()
        }
        // Thresholds are pushed to the rater on every call, even when no launch was counted, so
        // the popup check always uses the latest config values.
        if(config!!.isRateReviewEnabled()){
            ar.setValues(config!!.rateReviewMinDays,
                    config!!.rateReviewAppUseCount,
                    config!!.rateReviewAppEventCount)
            ar.rateUsPopCheck()
        }
    }


}
