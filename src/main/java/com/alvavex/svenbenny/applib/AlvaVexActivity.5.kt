package com.alvavex.svenbenny.applib

import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File
import java.lang.ref.WeakReference

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {
    private var disableBackButton = false
    private var isSingleIssue = false
    private var mLoginPreferences: LoginPreferences? = null
    private var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null
    fun loadPreviousMib(allowDemo: Boolean, isSingleIssue: Boolean, isDeleted: Boolean) {
        this.isSingleIssue = isSingleIssue
        val lastMibInfo = getSharedPreferences(ContentFragment.PREFERENCE_FILE, MODE_PRIVATE)

        var mibPath = lastMibInfo.getString(ContentFragment.ISSUE_KEY, null)
        val contentType = lastMibInfo.getString(ContentFragment.CONTENT_TYPE, "mib")
        val contentName = lastMibInfo.getString(ContentFragment.ISSUE_NAME, "Issue")
        val currPage = lastMibInfo.getInt(ContentFragment.VERTICAL_KEY, 0)
        val defaultRole = lastMibInfo.getString(ContentFragment.USER_ROLE, null)
        //if the content type is html or pdf, jump to content fragment
        if (contentType == "pdf" || contentType == "html" || contentType == "grid" || contentType != "video") {
            //mibPath shd not point to /demo/demo
            if (mibPath != null && mibPath.contains("/files/demo/demo")) {
                mibPath = null
            }
            var isHtmlContent = false
            var isGridContent = false
            var isPdfContent = false

            if (mibPath != null && !isDeleted) {
                // When issue.xml exists, all three flags stay false and the path is treated as MIB
                // content.
                if (!File(mibPath + File.separator + "issue.xml").exists()) {
                    val index_html = File(mibPath + File.separator + "index.html")
                    val grid_json = File(mibPath + File.separator + "grid.json")
                    // A page folder named "0" without issue.xml, index.html or grid.json is taken
                    // to be PDF content.
                    val mib_path = File(mibPath + File.separator + "0")
                    if (index_html.exists()) {
                        isHtmlContent = true
                    } else if (grid_json.exists()) {
                        isGridContent = true
                    } else if (mib_path.exists()) {
                        isPdfContent = true
                    } else {
                        // no known content left at the stored path
                        mibPath = null
                    }
                }
            }
            val nowReadingFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title))
            val htmlContentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title))
            val grid_content = supportFragmentManager.findFragmentByTag(resources.getString(R.string.grid_content))
            val pdf_content = supportFragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content))
            deleteVerticalScreenshots()
            // An existing content fragment survived, for example after recreation, so only the
            // back button state is refreshed instead of rebuilding content.
            if (nowReadingFragment != null || htmlContentFragment != null || grid_content != null || pdf_content != null) {  //there is an existing ContentFragment instance
                if (!isSingleIssue) {
                    // Single-issue apps leave the action bar back button untouched.
                    if (disableBackButton) enableActionBackButton(false, null) else enableActionBackButton(true, null)
                }
            } else { //recreate the ContentFragment
                // Demo content is shown only when nothing valid is stored and the caller allows
                // it.
                if (mibPath == null && allowDemo) {
                    //first launch in demo mode
                    showDemoMIB(isSingleIssue)
                } else if (!isDeleted) {
                    var mib_url = lastMibInfo.getString(ContentFragment.URL_KEY, null)
                    val backward = lastMibInfo.getBoolean(ContentFragment.READ_MIB_BACKWARDS_KEY, false)
                    newContentFragmentFromMIB(mibPath, mib_url, isSingleIssue, backward)
                    // The MIB fragment is created first, and the matching HTML, grid or PDF
                    // fragment is then added over it in the same content frame.
                    if (isHtmlContent) {
                        newContentFragmentFromHTML(mibPath)
                    } else if (isGridContent) {
                        // A pending pull-to-refresh is consumed here: the flag is cleared and the
                        // grid is not rebuilt this time, so the next restore rebuilds it.
                        if (GridAppContentSingleton.getInstance().pullToRefresh) {
                            GridAppContentSingleton.getInstance().pullToRefresh = false
                        } else {
                            newContentFragmentFromGrid(mibPath)
                        }
                    } else if (isPdfContent) {
                        newContentFragmentFromPDF(mibPath, contentName, currPage)
                    }
                }
            }
            // content saved for a role the logged-in user doesn't cover sends the user back to the issues list
            if (resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)) {
                // Without a logged-in role, no role check runs and the restored content stays
                // visible.
                if (mLoginPreferences?.oauthUserRole != null) {
                    val entitlementRole = FulfillmentService.getService()?.mAppConfig?.getTestRole()
                    // Saved content carries the role it was opened under. Each user role may
                    // reopen content saved under itself or any role below it in the chain National
                    // Sales Director > Sales Director > IBC > Public. The test role from the app
                    // config sits above all of them. For example, a "Sales Director" user whose
                    // saved role is "National Sales Director" is sent to the issues list, while a
                    // saved role of "IBC" is reopened normally.
                    if (mLoginPreferences?.oauthUserRole == entitlementRole && defaultRole != null
                            && (defaultRole != entitlementRole && defaultRole != "National Sales Director" && defaultRole != "Sales Director" && defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "National Sales Director" && defaultRole != null
                            && (defaultRole != "National Sales Director" && defaultRole != "Sales Director" && defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "Sales Director" && defaultRole != null
                            && (defaultRole != "Sales Director" && defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "IBC"
                            && defaultRole != null && (defaultRole != "IBC" && defaultRole != "Public")) {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    } else if (mLoginPreferences?.oauthUserRole == "Public" && defaultRole != null
                            && defaultRole != "Public") {
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    }
                }
            }
        } else {
            // video content opens in the media player
            val intent = Intent(this, MediaActivity::class.java)
            // Clearing the task means this activity does not remain behind the media player.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtras(MediaActivity.createBundle(mibPath + "/data"))
            startActivity(intent)
        }

    }


    fun newContentFragmentFromGrid(contentPath: String?) {
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val currentIndexFragment: BaseFragment? = fm.findFragmentByTag(resources.getString(R.string.grid_content)) as? BaseFragment
        if (currentIndexFragment != null) {
            fragmentTransaction.remove(currentIndexFragment)
            // mVerticalFragments is created on the first fragment attach. This method assumes at
            // least one attach has already happened, otherwise the !! throws.
            for (fragment in mVerticalFragments!!) {
                val sFragment = fragment.get()
                if (sFragment != null) {
                    fragmentTransaction.remove(sFragment)
                }
            }
            mVerticalFragments!!.clear()
            // Cached page images belong to the removed fragments, so they are dropped along with
            // them.
            ImageLoader.getInstance().clearMemoryCache()
            // This removal is committed only when an old fragment was found. Otherwise the
            // transaction is discarded unused.
            fragmentTransaction.commit()
        }
        deleteVerticalScreenshots()
        supportFragmentManager.popBackStack(resources.getString(R.string.grid_content),
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val mHandler = Handler()
        // The new grid fragment is added one second later, after the removal and back-stack pop
        // above have run. With a null path, the delayed block returns and no fragment is added.
        mHandler.postDelayed({
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val currentContentFragment = ZipReaderFragment.newInstance(contentPath ?: return@postDelayed)
            fragmentTransaction.add(R.id.content_frame, currentContentFragment, resources.getString(R.string.grid_content))
            // The back-stack entry uses the same tag that popBackStack clears, so the next rebuild
            // removes exactly this entry.
            fragmentTransaction.addToBackStack(resources.getString(R.string.grid_content))
            fragmentTransaction.commit()
        }, 1000)

        // The action bar colour changes only when there is content to show.
        if (contentPath != null) {
            if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
            } else {
                mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
            }
        }
    }

    fun newContentFragmentFromHTML(contentPath: String?) {
        var currentIndexFragment: ZipReaderFragment? = null
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        currentIndexFragment = supportFragmentManager.findFragmentByTag(resources
                .getString(R.string.non_mib_content_title)) as? ZipReaderFragment
        if (currentIndexFragment != null) {
            fragmentTransaction.remove(currentIndexFragment)
            for (fragment in mVerticalFragments!!) {
                val sFragment = fragment.get()
                if (sFragment != null) {
                    fragmentTransaction.remove(sFragment)
                }
            }
            mVerticalFragments!!.clear()
            ImageLoader.getInstance().clearMemoryCache()
            fragmentTransaction.commit()
        }
        deleteVerticalScreenshots()
        supportFragmentManager.popBackStack(resources.getString(R.string.non_mib_content_title),
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction = supportFragmentManager.beginTransaction()
        // contentPath must be non-null here, otherwise this throws.
        val currentContentFragment = ZipReaderFragment.newInstance(contentPath!!)
        fragmentTransaction.add(R.id.content_frame,
                currentContentFragment, resources.getString(R.string.non_mib_content_title))
        fragmentTransaction.addToBackStack(resources.getString(R.string.non_mib_content_title))
        fragmentTransaction.commit()
        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
        } else {
            mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
        }
        // HTML content has no pages to scrub, so the scrubber is switched off.
        val event = ScrubberEvent()
        event.mAction = "off"
        onEvent(event)
    }

    fun newContentFragmentFromMIB(mibPath: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        // A position of -1 and null extras mean no starting position or URL is passed on.
        newContentFragmentFromMIB(mibPath, -1, null, null, isSingleIssue, readMibBackwards)
    }

    fun newContentFragmentFromPDF(mibPath: String?, contentName: String?,
                                  pageNo: Int?) {
        var currentIndexFragment: ShowPdfContentFragment? = null
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        currentIndexFragment = supportFragmentManager.findFragmentByTag(resources.getString(
                R.string.pdf_content)) as? ShowPdfContentFragment
        if (currentIndexFragment != null) {
            fragmentTransaction.remove(currentIndexFragment)
            for (fragment in mVerticalFragments!!) {
                val sFragment = fragment.get()
                if (sFragment != null) {
                    fragmentTransaction.remove(sFragment)
                }
            }
            mVerticalFragments!!.clear()
            ImageLoader.getInstance().clearMemoryCache()
            fragmentTransaction.commit()
        }
        deleteVerticalScreenshots()
        supportFragmentManager.popBackStack(resources.getString(R.string.pdf_content),
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val currentContentFragment = ShowPdfContentFragment.newInstance(mibPath, contentName,
                pageNo!!)
        fragmentTransaction.add(R.id.content_frame,
                currentContentFragment, resources.getString(R.string.pdf_content))
        fragmentTransaction.addToBackStack(resources.getString(R.string.pdf_content))
        fragmentTransaction.commit()

        // The action bar colour is applied only when a path was given.
        if (mibPath != null) {
            if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                mActionBarDrawable.setColor(resources.getColor(R.color.brand_action_bar_color))
            } else {
                mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
            }
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // The list is created lazily because fragments may attach before any other code touches
        // it.
        if (mVerticalFragments == null) {
            mVerticalFragments = ArrayList()
        }
        // Only VerticalFragment instances are tracked. They are held weakly, so a fragment that
        // has been collected simply yields null and is skipped when the lists are cleaned up.
        if (VerticalFragment::class.java.isInstance(fragment)) {
            mVerticalFragments!!.add(WeakReference(fragment))
        }
    }

    /**
     * Back always finishes the activity instead of popping the fragment back stack. The rater
     * instance and the pull-to-refresh flag are reset, so the next launch starts fresh.
     */
    override fun onBackPressed() {
        AppRater.Companion.mInstance = null
        PULLTOREFRESH_CALLED = false
        this.finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The drawer toggle has to see configuration changes to keep its indicator in step.
        mDrawerToggle.onConfigurationChanged(newConfig)
    }



    companion object {
        /**
         * Kept in the companion, so the flag is shared by every instance of this activity for the
         * life of the process.
         */
        private var PULLTOREFRESH_CALLED = false
    }
}
