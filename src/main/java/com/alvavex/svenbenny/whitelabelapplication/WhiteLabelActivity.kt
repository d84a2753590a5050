/*
 * onCreate sends single-issue brands to SingleIssueActivity; for the rest it prepares IssueManager
 * and the drawer and opens the issues screen, the last-read content, a push-message issue or a
 * universal link. switchVisibleFragment swaps screens in by title; reader content first has its
 * path stored by pdfContent, htmlContentPath or gridContentPath. The first binding of the
 * fulfillment service hooks the app config, which drives the rate prompt, the logout type, the
 * initial login and the OAuth checks. IssueManager is started and stopped with the activity and
 * destroyed unless the activity is only being recreated. A productList observer retries a pending
 * issue on every library change.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadLogInUrl
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowFeedbackDialog
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout.LibraryFullPageIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderDownloadedIssues
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryViewFragment
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.CustomerSupportFragment
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LatestStoriesTabLayout
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LibraryTabSectionFragment
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import de.greenrobot.event.EventBus
import java.io.File

/**
 * The launcher: the library shell. Screens are fragments in content_frame, tagged with their title
 * strings; the drawer lists them as (icon, title, index) items.
 */
open class WhiteLabelActivity : AlvaVexActivity() {

    companion object {
        /**
         * Static, so shared by all instances; set in onCreate from the brand's OAuth and OpenID
         * flags.
         */
        private var myAccountEnabled = false

        /** My account needs a signed-in user, so it comes with OAuth or OpenID. */
        @JvmStatic
        fun isMyAccountEnabled() = myAccountEnabled

        /**
         * The only scheme handleViewIntent acts on.
         */
        private const val INTERNAL_SCHEME = "internal"
    }

    /**
     * When any of these flags is true, onCreate does not open the issues screen itself.
     */
    var isSingleIssueApp = false
    var isSingleIssueAppGoogle = false
    var isSingleIssueAppAmazon = false

    /**
     * Renaming the property's JVM getter avoids a clash with the explicit getDemoAvailabe function
     * below, which Java callers use.
     */
    @get:JvmName("demoAvailabeValue")
    var demoAvailabe = false

    fun getDemoAvailabe() = demoAvailabe

    private var mPdfPath: String? = null
    private var mPdfName: String? = null
    private var mPdfPage = 0
    private var mHtmlPath: String? = null
    private var mDynamicLink: Uri? = null
    /**
     * -1 means nothing is pending; openPendingIssue ignores any value of 0 or less, so an id that
     * fails to parse falls back to -1.
     */
    private var mPendingIssueId = -1L

    /**
     * Every library change retries the pending issue; the call returns at once when nothing is
     * pending.
     */
    private val mLibraryObserver = object : DataSetObserver() {
        override fun onChanged() = openPendingIssue()
    }

    /** The app config goes to appConfigReceived once the fulfillment service has it. */
    private val mAppConfigListener: Listeners.AppConfigRequestListener = Listeners.AppConfigRequestListener { appConfig ->
        mFulfillmentBinder?.service?.removeAppConfigRequestListener(mAppConfigListener)
        // The listener is removed before the config is handled, so a second report from the
        // service is not handled twice.
        appConfigReceived(appConfig)
    }

    override var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
        set(binder) {
            // Traces: null to A registers for the config; A to B only stores B; A to null stores
            // null and returns; a later null to C counts as first again.
            val first = field == null
            field = binder
            val service = binder?.service ?: return
            // Only the first non-null binding hooks the config.
            if (!first) return
            // A config already there is handed on after the services bound in onStart have connected.
            if (service.isAppConfigReceived) window.decorView.post { appConfigReceived(service.mAppConfig) }
            else service.addAppConfigRequestListener(mAppConfigListener)
        }

    /**
     * Set when onCreate redirects; onStart, onStop and onDestroy then leave IssueManager alone,
     * since it was never set up.
     */
    private var mOpensSingleIssue = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A single-issue brand starts SingleIssueActivity (which sets the flags before this runs) instead of the library.
        if (this !is SingleIssueActivity && (resources.getBoolean(R.bool.is_single_issue_app) ||
                    resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon))) {
            // finish plus return keeps the rest of onCreate from running.
            mOpensSingleIssue = true
            startActivity(Intent(this, SingleIssueActivity::class.java))
            finish()
            return
        }
        myAccountEnabled = resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id)
        // The demo counts as available whenever a demo MIB path exists.
        demoAvailabe = getDemoMIBPath() != null

        // Assumes the IssueManager singleton exists here.
        val issueManager = IssueManager.getInstance()!!
        // The login's expiry is checked before IssueManager asks for the stored role's library: an expired
        // login's role is not asked for (checkOAuth, once the config is there, signs the user out).
        val oAuth = ManageOAuth.getInstance(applicationContext)
        if (myAccountEnabled && oAuth.oAuthUserRole() != null && oAuth.isTimeExpired) oAuth.saveOAuthUserRole("Public")
        // init comes before setActivity, and the observer registered next is unregistered in
        // onDestroy.
        issueManager.init(this)
        issueManager.setActivity(this)
        issueManager.productList.registerObserver(mLibraryObserver)

        // The drawer is built before the first screen is switched in.
        setUpDrawer()
        val singleIssue = isSingleIssueApp || isSingleIssueAppGoogle || isSingleIssueAppAmazon
        // On recreation the fragment manager restores the screen that was shown, so the issues
        // screen is added only on a fresh start.
        if (savedInstanceState == null && !singleIssue) {
            switchVisibleFragment(getString(R.string.issues_title), 0)
        }
        // The content read last comes back as the now-reading screen; a first start has none (no stored folder with content),
        // and a start from a push message's or a universal link's view intent shows what the link names instead.
        val lastRead = getSharedPreferences(ContentFragment.PREFERENCE_FILE, MODE_PRIVATE).getString(ContentFragment.ISSUE_KEY, null)
        // File.list returns null when the path is missing or is not a directory; both cases and an
        // empty folder skip the restore.
        if (savedInstanceState == null && intent?.action != Intent.ACTION_VIEW && lastRead != null && !File(lastRead).list().isNullOrEmpty()) {
            loadPreviousMib(false, singleIssue, false)
        }
        // Runs after the default screen, so a push link can switch to the issues screen again and
        // open its issue.
        handleViewIntent(intent)
        // A universal link's product waits in DeepLinkingSharedPref until the library is listed (IssueManagerIssueListener).
        if (resources.getBoolean(R.bool.brand_enable_universal_link)) FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnCompleteListener { handleTaskComplete(it) }
        // The data-collection consent is asked at the first start when the brand enables it.
        getUserConsentForDataCollection().subscribe()
    }

    /**
     * Each item's index is its position in titles, so the optional entries take the last indices,
     * e.g. with both enabled my account is 7 and auto delete is 8. The header is added as not
     * selectable.
     */
    private fun setUpDrawer() {
        val titles = mutableListOf(R.string.issues_title, R.string.nowreading_title, R.string.archive_title,
            R.string.downloaded_title, R.string.help_title, R.string.about_title, R.string.customer_support_title)
        if (myAccountEnabled) titles.add(R.string.myaccount_title)
        if (resources.getBoolean(R.bool.brand_enable_auto_remove_issue)) titles.add(R.string.auto_delete_title)
        val items = titles.mapIndexed { index, title -> Triple(R.drawable.ic_nav_item, getString(title), index) }
        mHeaderView = TextView(this).apply { text = getString(R.string.app_name) }
        mDrawerList.addHeaderView(mHeaderView, null, false)
        mDrawerListAdapter = DrawerListAdapter(this, R.layout.nav_drawer_item, items.toMutableList())
        mDrawerList.adapter = mDrawerListAdapter
        mDrawerList.onItemClickListener = mNavigationDrawerClickListener
    }

    /**
     * A reused activity gets later push intents here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleViewIntent(intent)
    }

    /** Push messages open internal://issue/<id> or internal://library/open. */
    private fun handleViewIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // Other schemes, such as universal links, are left to the dynamic link handling.
        if (intent.action != Intent.ACTION_VIEW || data.scheme != INTERNAL_SCHEME) return
        switchVisibleFragment(getString(R.string.issues_title), 0)
        if (data.host == "issue") {
            mPendingIssueId = data.lastPathSegment?.toLongOrNull() ?: -1L
            openPendingIssue()
        }
    }

    /** Opens the issue a push message named once the library holds it, when it is downloaded. */
    private fun openPendingIssue() {
        if (mPendingIssueId <= 0) return
        // The search iterates a copy of the library; an id not listed yet stays pending until the
        // observer retries.
        val product = IssueManager.getInstance()!!.productList.firstOrNull { it.id == mPendingIssueId } ?: return
        // Cleared before the download check, so a listed issue that is not downloaded is not tried
        // again.
        mPendingIssueId = -1L
        val dir = product.issueDirectory
        // The presence of issue.xml is taken as a downloaded issue.
        if (dir != null && File(dir, "issue.xml").exists()) {
            EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = dir; mUrl = product.contentUrl })
        }
    }

    /** The link's deep link names its product: ...?product_id=<id>&product_type=<type>. */
    private fun handleTaskComplete(task: Task<PendingDynamicLinkData>) {
        // A failed lookup or a missing link leaves the stored values untouched.
        if (!task.isSuccessful) return
        val link = task.result?.link ?: return
        // getQueryParameter gives null for an absent parameter.
        DeepLinkingSharedPref.getInstance(this).apply { productId = link.getQueryParameter("product_id"); productType = link.getQueryParameter("product_type") }
    }

    fun checkForDynamicLink(productId: String, productType: String?) {
        // A non-numeric id gives -1, so nothing opens.
        mPendingIssueId = productId.toLongOrNull() ?: -1L
        openPendingIssue()
        // Cleared so the same link is not handled again.
        DeepLinkingSharedPref.getInstance(this).apply { this.productId = null; this.productType = null }
        enableDynamicLink(null)
    }

    fun enableDynamicLink(link: Uri?) {
        mDynamicLink = link
    }

    /** With the config come the sign-in URLs: the login is checked (and asked for) then. */
    open fun appConfigReceived(appConfig: AppConfig?) {
        // Without a config, for example offline, none of the login work runs.
        if (appConfig != null) {
            checkRateReviewPop(appConfig)
            LogoutPreferences.saveLogoutType(this, appConfig.logoutType)
            // A brand with the initial page starts on it (the login page) while no session is held.
            if (resources.getBoolean(R.bool.app_enable_initial_page) && mFulfillmentBinder?.service?.sessionToken == null) {
                ManageOAuth.getInstance(applicationContext).showAlvaVexLoginDialog(this, null, 0, false)
            }
        }
        if (appConfig != null && myAccountEnabled) {
            ManageOAuth.getInstance(applicationContext).saveOAuthDetails()
            ManageOAuth.getInstance(applicationContext).checkOAuth(this)
        }
    }

    /** Coming back from the background checks the login again: expiry, fingerprint, role. */
    override fun onResume() {
        super.onResume()
        val oAuth = ManageOAuth.getInstance(applicationContext)
        // Checked again only after a pause flagged in onPause, and only once the config is there.
        // The flag is reset first, so each return from the background triggers one check.
        if (myAccountEnabled && oAuth.isPauseState() && mFulfillmentBinder?.service?.isAppConfigReceived == true) {
            oAuth.savePauseState(false)
            oAuth.checkOAuth(this)
        }
    }

    override fun onStart() {
        super.onStart()
        if (mOpensSingleIssue) return
        IssueManager.getInstance()!!.setActivity(this)
        IssueManager.getInstance()!!.onStart()
    }

    override fun onStop() {
        // IssueManager stops before the superclass does.
        if (!mOpensSingleIssue) IssueManager.getInstance()!!.onStop()
        super.onStop()
    }

    override fun onPause() {
        if (myAccountEnabled) {
            ManageOAuth.getInstance(applicationContext).saveOAuthDetails()
            ManageOAuth.getInstance(applicationContext).savePauseState(true)
            // Records whether this pause comes from a configuration change rather than from
            // leaving the app.
            ManageOAuth.getInstance(applicationContext).saveOrientationState(isChangingConfigurations)
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Runs on every path, including the single-issue redirect.
        mFulfillmentBinder?.service?.removeAppConfigRequestListener(mAppConfigListener)
        if (mOpensSingleIssue) return super.onDestroy()
        IssueManager.getInstance()!!.productList.unregisterObserver(mLibraryObserver)
        // When the activity is only being recreated, IssueManager stays alive for the new
        // instance.
        if (!isChangingConfigurations) IssueManager.getInstance()!!.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Store purchase results are forwarded; with no StoreManager they are ignored.
        StoreManager.getInstance()?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRefresh() {
        AlvaVexActivity.PULLTOREFRESH_CALLED = true
        IssueManager.getInstance()!!.updateProductList(false)
        // The spinner stops at once, not when the new list arrives.
        pullToRefreshView.isRefreshing = false
    }

    /**
     * Kept for the pdf branch of switchVisibleFragment; the OpenPdfContent handler stores them
     * before switching.
     */
    override fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int) {
        mPdfPath = pdfPath
        mPdfName = pdfName
        mPdfPage = pdfPageNo
    }

    override fun htmlContentPath(contentPath: String) {
        mHtmlPath = contentPath
    }

    /** Shows the screen whose title is given; the title string is also the fragment's tag. */
    override fun switchVisibleFragment(name: String, index: Int) {
        when (name) {
            // The now-reading screen is only shown when it exists; it is never created here.
            getString(R.string.nowreading_title) -> showTagged(name)
            getString(R.string.pdf_content) -> newContentFragmentFromPDF(mPdfPath, mPdfName, mPdfPage)
            getString(R.string.non_mib_content_title) -> newContentFragmentFromHTML(mHtmlPath)
            getString(R.string.grid_content) -> newContentFragmentFromGrid(gridContentPath)
            else -> {
                // An existing fragment with this tag is reused, otherwise one is created; an
                // unknown name leaves the screen unchanged.
                val fragment = supportFragmentManager.findFragmentByTag(name) ?: newScreen(name) ?: return
                val transaction = supportFragmentManager.beginTransaction()
                // Every other fragment in content_frame goes, reader fragments included.
                supportFragmentManager.fragments.filter { it.id == R.id.content_frame && it !== fragment }
                    .forEach { transaction.remove(it) }
                if (!fragment.isAdded) transaction.add(R.id.content_frame, fragment, name)
                // The commit happens at once, so the fragment is added before its menu and layout
                // are set; state loss is allowed after onSaveInstanceState.
                transaction.commitNowAllowingStateLoss()
                // Screens start below the app bar and own the menu again once the reader has gone.
                enableLayoutBehaviour()
                fragment.setMenuVisibility(true)
                // Pull to refresh works only on the issues screen.
                enablePullTORefresh(name == getString(R.string.issues_title))
            }
        }
    }

    private fun showTagged(tag: String) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
        supportFragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss()
    }

    /**
     * For the issues screen the new UI wins over the full-page covers, which win over folders,
     * which win over the plain grid.
     */
    private fun newScreen(name: String): Fragment? = when (name) {
        getString(R.string.issues_title) -> when {
            resources.getBoolean(R.bool.brand_enable_new_ui) -> LibraryTabSectionFragment().also {
                // An empty feed URL is passed on as null.
                it.arguments = Bundle().also { b -> b.putString(LatestStoriesTabLayout.RSS_FEED_URL, getString(R.string.rss_feed_url).ifEmpty { null }) }
            }
            resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui) -> LibraryFullPageIssueFragment()
            resources.getBoolean(R.bool.brand_enable_library_folders) -> LibraryViewFragment()
            else -> IssuesFragment()
        }
        getString(R.string.archive_title) -> ArchiveFragment()
        getString(R.string.downloaded_title) -> LibraryFolderDownloadedIssues()
        getString(R.string.myaccount_title) -> MyAccountFragment()
        getString(R.string.help_title) -> HelpFragment()
        getString(R.string.about_title) -> AboutFragment()
        getString(R.string.customer_support_title) -> CustomerSupportFragment()
        // Not among the drawer's titles; reached by name, for example through a
        // SwitchFragmentEvent.
        getString(R.string.rss_feed_title) -> LatestStoriesTabLayout.newInstance(getString(R.string.rss_feed_url))
        else -> null
    }

    override fun onEventMainThread(event: SwitchFragmentEvent) {
        switchVisibleFragment(event.fragmentName, 0)
    }

    fun onEventMainThread(event: DecompressIssueEvent) {
        // With no decompressor the event is ignored.
        mMIBDecompressor?.extractMibToFolder(event.mMIBPath, event.mDecompressPath)
    }

    fun onEventMainThread(event: OpenHtmlContentEvent) {
        htmlContentPath(event.url)
        switchVisibleFragment(event.title, 0)
    }

    fun onEventMainThread(event: OpenPdfContent) {
        pdfContent(event.path, event.fileName, event.position)
        switchVisibleFragment(event.title, 0)
    }

    fun onEventMainThread(event: OpenGridContent) {
        gridContentPath = event.path
        switchVisibleFragment(event.title, 0)
    }

    fun onEventMainThread(event: SubscriptionPopupEvent) {
        // A new dialog fragment is shown for every event.
        SubscriptionsFragment.newInstance().show(supportFragmentManager, SubscriptionsFragment::class.java.simpleName)
    }

    /** The customer support form's send result. */
    fun onEventMainThread(event: ShowFeedbackDialog) {
        AlertDialog.Builder(this).setTitle(R.string.customer_support_title)
            .setMessage(if (event.success) R.string.customer_support_sent else R.string.customer_support_not_sent)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    fun onEventMainThread(event: ShowLogOutEvent) {
        // Only show equal to 1 makes the item visible; any other value hides it.
        mLogOutMenuItem?.isVisible = event.show == 1
    }

    fun onEventMainThread(event: OpenIdLoadLogInUrl) {
        // A false loadUrl is ignored.
        if (event.loadUrl) {
            val oAuth = ManageOAuth.getInstance(applicationContext)
            oAuth.showAlvaVexLoginDialog(this, oAuth.oAuthUrl(), 1, false)
        }
    }
}
