package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadLogOutUrl
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadLoginUrl
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadTryAgainPageEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLogInEvent

import de.greenrobot.event.EventBus

import java.io.File
import java.util.HashMap
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 *
 * The MyAccountFragment displays and handles the url for myaccount
 *
 */
class MyAccountFragment : BaseWebFragment() {
    /**
     * The button's shown text doubles as state: the click listener and onSaveInstanceState compare
     * it with the try-again and logout strings to decide what to do.
     */
    private var button: TextView? = null

    /**
     * Set in onCreate when open-id subscriptions are on. initWebView only enters its open-id
     * branch while this is true, and clears it just before loading the launch URL, so a later
     * initWebView on the same instance skips that branch.
     */
    private var isLaunchUrlHit: Boolean = false
    /**
     * Filled only in the login branch when promotion data exists; a non-empty value makes that
     * branch show showLoginSuccessAlertDialog.
     */
    private var mpromoMessage: String? = null
    /**
     * When true, loadTryAgainPage resets it to false instead of showing the try-again panel, so it
     * suppresses one such call.
     */
    private var redirect: Boolean = false
    /**
     * Captured in initWebView before the custom agent is installed. onPageFinished restores it
     * after each page, so the custom agent applies only to loads started right after it is set.
     */
    private var mOriginalUserAgent: String? = null
    /**
     * Panel that holds textView and button; its visibility is what onSaveInstanceState checks
     * first.
     */
    private var relativeLayout: RelativeLayout? = null
    private var textView: TextView? = null
    /**
     * Restored from the saved bundle in onCreateView. When true and no session token exists,
     * initWebView shows the error panel again instead of loading the launch URL.
     */
    private var isTryAgainPageActive: Boolean = false
    /**
     * Set by the logout button. In open-id mode, the next URL the client intercepts that no
     * earlier branch handles ends the logout and resets this flag.
     */
    private var isOpenIdLogOutUrlHit: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Register the global event bus
        EventBus.getDefault().register(this)

        // Set once per fragment instance here rather than in onCreateView, so a view rebuilt for
        // the same instance after the launch URL was loaded does not load it again.
        if (resources.getBoolean(R.bool.app_enable_open_id_subscriptions) == true) {
            isLaunchUrlHit = true
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        //Unregister from the global event bus
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Action bar title and options-menu flag are set before inflation; onPrepareOptionsMenu
        // then hides the search item.
        changeActionBar(R.string.myaccount_title)
        //Enable action bar option menu for fragment
        setHasOptionsMenu(true)

        // container!! throws if the fragment is inflated without a parent container.
        val view = this.inflateView(R.layout.myaccount_fragment, container!!, false)

        // mWebView is the base class field; it must be assigned before initWebView runs at the end
        // of this method, which dereferences it.
        mWebView = view.findViewById<View>(R.id.myaccount_webview) as WebView

        relativeLayout = view.findViewById<View>(R.id.relative_layout) as RelativeLayout
        // Being clickable, together with the LinkMovementMethod set just below, lets links inside
        // the HTML message from Html.fromHtml be tapped.
        textView = (view.findViewById<View>(R.id.text_view) as TextView).apply {
            isClickable = true
        }

        textView?.movementMethod = LinkMovementMethod.getInstance()

        button = view.findViewById<View>(R.id.button) as TextView

        // Dispatches on the button's current label. Try-again reloads the launch URL and hides the
        // panel. Logout marks isOpenIdLogOutUrlHit and loads the logout URL. Any other label does
        // nothing.
        button?.setOnClickListener { view ->

            if ((button?.text?.equals(resources.getString(R.string.my_account_try_again_button_text)) == true)) {
                mAppConfig?.getSalesForceOpenIdLaunchUrl()?.let { launchUrl ->
                    mWebView!!.loadUrl(launchUrl)
                }
                relativeLayout?.visibility = View.GONE
            } else if (button?.text?.equals(resources.getString(R.string.my_account_logout_button_text)) == true) {

                // The flag is set before loadUrl so the web client sees it on the first navigation
                // of the logout flow.
                isOpenIdLogOutUrlHit = true
                mAppConfig?.getSalesForceOpenIdLogOutUrl()?.let { logOutUrl ->
                    mWebView!!.loadUrl(logOutUrl)
                }
            }
        }

        // Only open-id mode reads the saved flag; otherwise isTryAgainPageActive keeps its default
        // of false.
        if (getResources().getBoolean(R.bool.app_enable_open_id_subscriptions) == true) {

            if ((savedInstanceState != null) && (savedInstanceState!!.getBoolean(IS_TRY_AGAIN_PAGE_ACTIVE))) {
                isTryAgainPageActive = true
            } else {
                isTryAgainPageActive = false
            }
        }
        // Runs after every view is bound, because initWebView writes into textView, button and
        // relativeLayout.
        initWebView()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val events = AppEvents()
        // The "View menu my_account" analytics event is stored once per activity creation.
        events.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu my_account")
        PushEventInDB.getInstance().insertInDB(activity, events)

    }

    /**
     * Listen when eventbus event is fired: OpenIdLogInEvent
     */
    fun onEventMainThread(openIdLogInEvent: OpenIdLogInEvent) {

        // Only a true logIn shows the logged-in panel; a false value leaves the panel as it is.
        if ((openIdLogInEvent.logIn == true)) {
            textView?.text = resources.getString(R.string.my_account_logged_in_text)
            button?.text = resources.getString(R.string.my_account_logout_button_text)
            relativeLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Listen when eventbus event is fired: OpenIdLoadLoginUrl
     */
    fun onEventMainThread(openIdLoadLoginUrl: OpenIdLoadLoginUrl) {

        // Nothing is loaded when mAppConfig or its launch URL is null.
        if (openIdLoadLoginUrl.loadUrl == true) {
            mAppConfig?.getSalesForceOpenIdLaunchUrl()?.let { launchUrl ->
                mWebView!!.loadUrl(launchUrl)
            }
        }
    }
    /**
     * Listen when eventbus event is fired: OpenIdLoadLogOutUrl
     */
    fun onEventMainThread(openIdLoadLogOutUrl: OpenIdLoadLogOutUrl) {

        // Nothing is loaded when mAppConfig or its logout URL is null.
        if (openIdLoadLogOutUrl.loadUrl == true) {
            mAppConfig?.getSalesForceOpenIdLogOutUrl()?.let { logOutUrl ->
                mWebView!!.loadUrl(logOutUrl)
            }
        }
    }

    /**
     * loadTryAgainPage still checks the open-id flag and the redirect flag before it shows
     * anything.
     */
    fun onEventMainThread(openIdLoadTryAgainPageEvent: OpenIdLoadTryAgainPageEvent) {
        if(openIdLoadTryAgainPageEvent.loadPage==true){
            loadTryAgainPage()
        }
    }

    /**
     * Saves true only when the panel is visible and its button shows the try-again label; any
     * other state in open-id mode writes false. Outside open-id mode nothing is written, and
     * onCreateView then leaves the flag false.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        if (getResources().getBoolean(R.bool.app_enable_open_id_subscriptions) == true) {
            if ((relativeLayout != null) && (relativeLayout!!.getVisibility() == View.VISIBLE)) {
                if ((button != null) && (button!!.getText() != null) && (button!!.getText() == resources.getString(R.string.my_account_try_again_button_text))) {
                    outState.putBoolean(IS_TRY_AGAIN_PAGE_ACTIVE, true)
                    return
                }
            }
            outState.putBoolean(IS_TRY_AGAIN_PAGE_ACTIVE, false)
        }

    }

    /**
     * The base class uses this hook for its client. The inner class can read the fragment's fields
     * (mAppConfig, mWebView, the panel views).
     */
    override fun createWebViewClient(): WebViewClient {

        return MyAccountWebViewClient()
    }

    /**
     * The agent is saved and replaced before the mAppConfig check, so even an early return leaves
     * the custom agent in place until the next onPageFinished.
     */
    override fun initWebView() {
        super.initWebView()

        //Assign original User Agent string to mOriginalUserAgent
        mOriginalUserAgent = mWebView!!.settings.userAgentString

        //Assign alvavex User Agent string
        mWebView!!.settings.userAgentString = FulfillmentService.getService()!!.getUserAgent()

        // This early return also skips the has_been_shown write at the end, so hasBeenShown stays
        // false after it.
        if (mAppConfig == null) {
            return
        }

        val myAccountViewUrl = mAppConfig?.getMyAccountViewUrl()

        if (!getResources().getBoolean(R.bool.app_enable_open_id_subscriptions)) {

            val params = HashMap<String, String?>()

            //Add session_token post entry
            params[SESSION_TOKEN_KEY] = FulfillmentService.getService()!!.getSessionToken()

            // The device id may be null; addPostEntriesToUrl then writes the key with an empty
            // value.
            params[DEVICE_ID] = FulfillmentService.getService()?.getAppDeviceId()
            this.activity?.application?.getString(R.string.brand_id)?.let { brandId ->
                params[BRAND_ID] = brandId
            }


            // checkPromotionData is true when the serialized config has
            // subscription_api.promotion; the promotion code itself must then be non-null because
            // of the !!.
            if ((checkPromotionData() == true)) {
                params[PROMO_CODE] = mAppConfig!!.getPromotionCode()!!
            }

            //Handle special case where user has been taken to login page for the very first time
            if (mAppConfig?.isMyAccountViewInitialLaunch() == true && !hasBeenShown(activity!!)) {

                //Add initial_launch post entry
                params[MyAccountFragment.INITIAL_LAUNCH_KEY] = "1"
            }

            //Add post entries to url
            val finalUrl = addPostEntriesToUrl(myAccountViewUrl, params)
            finalUrl?.let {
                mWebView!!.loadUrl(finalUrl)
            }

        } else if (isLaunchUrlHit == true) {

            // With no session token, the saved try-again state decides between the error panel and
            // loading the launch URL; with a token, the logged-in panel with a logout button is
            // shown.
            if (mFulfillmentBinder!!.service.getSessionToken() == null) {

                if ((isTryAgainPageActive == true)) {
                    // The config's error message is preferred and the contact-us string is the
                    // fallback. On API N and above the flag-taking fromHtml is used; older
                    // versions use the single-argument form.
                    if ((mAppConfig?.getSalesForceOpenIdErrorMessage() != null)) {

                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                            textView?.text = Html.fromHtml(mAppConfig?.getSalesForceOpenIdErrorMessage()
                                    ?: "", Html.FROM_HTML_MODE_COMPACT)
                        } else {
                            textView?.text = Html.fromHtml(mAppConfig?.getSalesForceOpenIdErrorMessage()
                                    ?: "")
                        }
                    } else {
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                            textView?.text = Html.fromHtml(resources.getString(R.string.my_account_contact_us_text), Html.FROM_HTML_MODE_COMPACT)
                        } else {
                            textView?.text = Html.fromHtml(resources.getString(R.string.my_account_contact_us_text))
                        }
                    }
                    button?.text = resources.getString(R.string.my_account_try_again_button_text)
                    relativeLayout?.visibility = View.VISIBLE

                } else {
                    // Cleared before loading, so running initWebView again on this instance does
                    // not reload the launch URL.
                    isLaunchUrlHit = false
                    relativeLayout?.visibility = View.GONE
                    // The launch URL is loaded only when the account view URL is also configured;
                    // otherwise the WebView stays empty with the panel hidden.
                    if (myAccountViewUrl != null) {

                        mAppConfig?.getSalesForceOpenIdLaunchUrl()?.let { launchUrl ->
                            mWebView!!.loadUrl(launchUrl)
                        }
                    }
                }

            } else {
                textView?.text = resources.getString(R.string.my_account_logged_in_text)
                button?.text = resources.getString(R.string.my_account_logout_button_text)
                relativeLayout?.visibility = View.VISIBLE
            }
        }
        // Written in both modes; hasBeenShown reads it on the next call. Mode 0 is
        // Context.MODE_PRIVATE.
        activity!!.getSharedPreferences(PREFS_FILE, 0).edit().putBoolean(HAS_BEEN_SHOWN_KEY, true).apply()
    }

    inner class MyAccountWebViewClient : BaseWebFragment.BaseWebViewClient() {

        /**
         * Checks run in order: submit, login, logout, close, open-id redirect, open-id logout
         * completion, then the base class. The logout branch has no return, so it falls through to
         * the later checks.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {

            if (urlString.startsWith(SUBMIT_URL)) {

                if (mAppConfig == null)
                    return false

                val promoCodeMatcher = sPromoCodePattern.matcher(urlString)

                if (!promoCodeMatcher.matches())
                    return false

                val promoCode = promoCodeMatcher.group(1)

                //Build post entries
                val params = HashMap<String, String>()
                // A stored session token is required here; the !! throws without one.
                params[SESSION_TOKEN_KEY] = FulfillmentService.getService()!!.getSessionToken()!!
                FulfillmentService.getService()?.getAppDeviceId()?.let { deviceId ->
                    params[DEVICE_ID] = deviceId
                }
                params[BRAND_ID] = getString(R.string.brand_id)
                params[PR_CODE] = promoCode

                if ((checkPromotionData() == true)) {
                    params[PROMO_CODE] = mAppConfig!!.getPromotionCode()!!
                }

                //Update the user agent before loading the subscriber center url
                mWebView!!.settings.userAgentString = FulfillmentService.getService()!!.getUserAgent()

                val myAccountViewUrl = mAppConfig!!.getMyAccountViewUrl()

                //Add post entries with promo code
                val finalUrl = addPostEntriesToUrl(myAccountViewUrl, params)

                finalUrl?.let {
                    mWebView!!.loadUrl(finalUrl)
                }

                return true

            } else if (urlString.startsWith(LOGIN_URL)) {

                if (mAppConfig == null)
                    return false

                val sessionTokenMatcher = sSessionTokenPattern.matcher(urlString)

                if (!sessionTokenMatcher.matches())
                    return false

                //Pull out the session token
                val sessionToken = sessionTokenMatcher.group(1)

                //Build post entries
                val params = HashMap<String, String>()
                params[SESSION_TOKEN_KEY] = sessionToken
                FulfillmentService.getService()?.getAppDeviceId()?.let { deviceId ->
                    params[DEVICE_ID] = deviceId
                }
                this@MyAccountFragment.activity?.application?.getString(R.string.brand_id)?.let { brandId ->
                    params[BRAND_ID] = brandId
                }

                // Besides adding the code, this keeps the promotion message for the dialog shown
                // at the end of the login branch.
                if ((checkPromotionData() == true)) {
                    params[PROMO_CODE] = mAppConfig!!.getPromotionCode()!!
                    mpromoMessage = mAppConfig!!.getPromotionMessage()
                }

                //Update the user agent before loading the subscriber center url
                mWebView!!.settings.userAgentString = FulfillmentService.getService()!!.getUserAgent()

                val myAccountViewUrl = mAppConfig!!.getMyAccountViewUrl()

                //Add session_token post entry and load the my account view
                val finalUrl = addPostEntriesToUrl(myAccountViewUrl, params)

                finalUrl?.let {
                    mWebView!!.loadUrl(finalUrl)
                }

                // The token is stored after the account view load has started, so product-list
                // refreshes below run with the new token in place.
                mFulfillmentBinder!!.service.setSessionToken(sessionToken)

                val issueManager = IssueManager.getInstance()!!

                val productInfos = issueManager.getProductList()

                // When previews are enabled, each product that has an interactable preview, is not
                // entitled, has a preview index above 0 and has an existing issue directory is
                // reset to ready-to-download and deleted.
                for (productInfo in productInfos) {
                    if (mFulfillmentBinder!!.service.getMAppConfig() != null) {
                        if (mFulfillmentBinder!!.service.getMAppConfig()!!.getPreview_enabled()) {
                            if (productInfo.getInteractablePreviewEnable() &&
                                    !productInfo.isEntitled && productInfo
                                            .getVerticalPreviewToIndex() > 0) {
                                val issueDir = productInfo.getIssueDirectory()
                                val preDir = File(issueDir)
                                if (preDir.exists()) {
                                    productInfo.setState(ProductInfo.STATE_READY_TO_DOWNLOAD)
                                    IssueManager.getInstance()!!.deleteIssue(productInfo)
                                }
                            }
                        }
                    }
                }
                // The cached products are cleared, then rebuilt: plainly when both OAuth and
                // OpenID flags are off, otherwise by the OAuth user role when one exists, and
                // plainly when it does not.
                IssueManager.getInstance()!!.clearProducts()
                var noProductListInDB = false
                // The !! throws if the fragment is detached and activity is null.
                if (activity?.resources?.getBoolean(R.bool.app_enable_oauth)!! == false && activity?.resources
                                ?.getBoolean(R.bool.app_enable_open_id)!! == false) {
                    IssueManager.getInstance()!!.updateProductList(false)
                    noProductListInDB = true
                }

                if (!noProductListInDB) {
                    if (ManageOAuth.getInstance(activity?.applicationContext)!!.oAuthUserRole() != null) {
                        IssueManager.getInstance()!!.updateProductListWithRole(ManageOAuth.getInstance(activity?.applicationContext)!!.oAuthUserRole(), null, null)
                    } else {
                        IssueManager.getInstance()!!.updateProductList(false)
                    }
                }

                //Switch to issue view after login
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))

                // mpromoMessage is only set when promotion data exists, and can still be null or
                // empty from the config; then no dialog is shown.
                if ((mpromoMessage != null) && (mpromoMessage!!.length > 0)) {
                    showLoginSuccessAlertDialog()
                }
                // The "Login" analytics event is stored after the switch to the issues view has
                // been posted.
                val events = AppEvents()
                events.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Login")
                PushEventInDB.getInstance().insertInDB(activity, events)
                return true

            } else if (urlString.startsWith(LOGOUT_URL)) {

                //Clear session token
                mFulfillmentBinder!!.service.setSessionToken(null)

                val issueManager = IssueManager.getInstance()!!

                val productInfos = issueManager.getProductList()

                for (productInfo in productInfos) {
                    if (productInfo.getType() == 0 && productInfo.getState() == ProductInfo.STATE_READY_TO_DOWNLOAD) {
                        productInfo.setState(ProductInfo.STATE_READY_TO_PURCHASE)
                    }
                }
                IssueManager.getInstance()!!.clearProducts()

                var noProductListInDB = false
                if (activity?.resources?.getBoolean(R.bool.app_enable_oauth)!! == false && activity?.resources
                                ?.getBoolean(R.bool.app_enable_open_id)!! == false) {
                    IssueManager.getInstance()!!.updateProductList(false)
                    noProductListInDB = true
                }
                if (!noProductListInDB) {
                    if (ManageOAuth.getInstance(activity?.applicationContext)!!.oAuthUserRole() != null) {
                        IssueManager.getInstance()!!.updateProductListWithRole(ManageOAuth.getInstance(activity?.applicationContext)!!.oAuthUserRole(), null, null)
                    } else {
                        IssueManager.getInstance()!!.updateProductList(false)
                    }
                }

                // update the webview user agent
                mWebView!!.settings.userAgentString = FulfillmentService.getService()!!.getUserAgent()

                val events = AppEvents()
                events.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Logout")
                PushEventInDB.getInstance().insertInDB(activity, events)

                //Switch to issue view after logout
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))

            }

            // Close only switches back to the issues view; no session or product state changes.
            if (urlString.startsWith(CLOSE_URL)) {
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                return true

            }

            // In open-id mode, a URL starting with the configured redirect URI ends the login: a
            // progress dialog is shown, the product list is rebuilt off the main thread, then the
            // dialog is closed and the issues view is opened.
            if (activity?.resources != null && activity?.resources?.getBoolean(R.bool.app_enable_open_id_subscriptions) == true) {
                if (mAppConfig?.getSalesForceOpenIdRedirectUri() != null && urlString.startsWith(mAppConfig?.getSalesForceOpenIdRedirectUri() ?: "")) {


                    val alvavexProgressDialog = AlvaVexProgressDialog()
                    val bundle = Bundle()
                    bundle.putString("message", resources.getString(R.string.login_page_success))
                    // Resolved here on the main thread, so onPostExecute posts a captured string
                    // and does not touch resources.
                    val issuesTitle = resources.getString(R.string.issues_title)

                    alvavexProgressDialog.arguments = bundle
                    // The dialog is shown only when an activity is attached; the background task
                    // runs either way.
                    if (activity != null && (activity as FragmentActivity).supportFragmentManager != null)
                    alvavexProgressDialog.show((activity as FragmentActivity).supportFragmentManager,
                            "AlvaVexProgressDialog")

                    val authCode = Uri.parse(urlString).getQueryParameter("code")

                    val asyncTask = object : AsyncTask<Void, Void, Void>() {

                        // Runs off the main thread: type 0 ready-to-download products become
                        // ready-to-purchase, then the list is cleared and rebuilt with
                        // updateProductList(false).
                        override fun doInBackground(vararg params: Void?): Void? {
                            val issueManager = IssueManager.getInstance()!!

                            val productInfos = issueManager.getProductList()

                            for (productInfo in productInfos) {
                                if (productInfo.getType() == 0 && productInfo.getState() == ProductInfo.STATE_READY_TO_DOWNLOAD) {
                                    productInfo.setState(ProductInfo.STATE_READY_TO_PURCHASE)
                                }
                            }
                            IssueManager.getInstance()!!.clearProducts()
                            IssueManager.getInstance()!!.updateProductList(false)
                            return null
                        }

                        override fun onPostExecute(result: Void?) {
                            // dismissAllowingStateLoss does not throw if the activity has already
                            // saved its state.
                            if ((alvavexProgressDialog.dialog != null) && (alvavexProgressDialog.dialog!!.isShowing())) {
                                if (!alvavexProgressDialog.isHidden())
                                    alvavexProgressDialog.dismissAllowingStateLoss()
                            }
                            EventBus.getDefault().post(SwitchFragmentEvent(issuesTitle))

                        }
                    }.execute()
                // Returns true whether or not the dialog could be shown, so the WebView never
                // loads the redirect URI.
                return true
                }
            }

            // Any URL that reaches this point while the logout flag is set ends the logout: token
            // cleared, products reset and rebuilt, panel hidden, flag reset. Unlike the LOGOUT_URL
            // branch, this rebuild does not look at the OAuth role.
            if (activity?.resources != null && activity?.resources?.getBoolean(R.bool.app_enable_open_id_subscriptions) == true && isOpenIdLogOutUrlHit) {
                //Clear session token
                mFulfillmentBinder!!.service.setSessionToken(null)

                val issueManager = IssueManager.getInstance()!!

                val productInfos = issueManager.getProductList()

                for (productInfo in productInfos) {
                    if (productInfo.getType() == 0 && productInfo.getState() == ProductInfo.STATE_READY_TO_DOWNLOAD) {
                        productInfo.setState(ProductInfo.STATE_READY_TO_PURCHASE)
                    }
                }
                IssueManager.getInstance()!!.clearProducts()

                IssueManager.getInstance()!!.updateProductList(false)


                //Switch to issue view after logout
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))

                relativeLayout?.visibility = View.GONE
                isOpenIdLogOutUrlHit = false
                return true
            }
            // Every URL not handled above goes to the base client's own handling.
            return super.shouldOverrideUrlLoading(view, urlString)
        }

        override fun onPageFinished(view: WebView?, url: String?) {

            super.onPageFinished(view, url)

            //Set the user agent back to the original
            mWebView!!.settings.setUserAgentString(mOriginalUserAgent)
        }

    }

    /**
     * No-op outside open-id mode. Otherwise it shows the error panel with a try-again button,
     * unless redirect is set, in which case only that flag is cleared.
     */
    private fun loadTryAgainPage() {
        if (activity?.resources?.getBoolean(R.bool.app_enable_open_id_subscriptions) != true) {
            return
        }
        if (!redirect) {
            // Same message choice as initWebView: the config error message if present, else the
            // contact-us string, parsed with the API-dependent fromHtml.
            if ((mAppConfig?.getSalesForceOpenIdErrorMessage() != null)) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    textView?.text = Html.fromHtml(mAppConfig?.getSalesForceOpenIdErrorMessage()
                            ?: "", Html.FROM_HTML_MODE_COMPACT)
                } else {
                    textView?.text = Html.fromHtml(mAppConfig?.getSalesForceOpenIdErrorMessage()
                            ?: "")
                }
            } else {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    textView?.text = Html.fromHtml(resources.getString(R.string.my_account_contact_us_text), Html.FROM_HTML_MODE_COMPACT)
                } else {
                    textView?.text = Html.fromHtml(resources.getString(R.string.my_account_contact_us_text))
                }
            }
            button?.text = resources.getString(R.string.my_account_try_again_button_text)
            relativeLayout?.visibility = View.VISIBLE

        } else {
            redirect = false
        }
    }

    /**
     * The search item is both hidden and disabled, and only if the menu contains it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        //Remove searchview from action bar in alvavex views
        val menuItem = menu.findItem(R.id.search)

        menuItem?.let {
            it.isVisible = false

            it.isEnabled = false
        }
    }

    companion object {

        private val LOG_TAG = "MyAccountFragment"

        /**
         * Login link prefix; everything after it is taken as the session token.
         */
        private val LOGIN_URL = "alvavex://myaccountview/login/"

        /**
         * Submit link prefix; everything after it is taken as the promo code.
         */
        private val SUBMIT_URL = "alvavex://myaccountview/submit/"

        private val LOGOUT_URL = "alvavex://myaccountview/logout"

        private val CLOSE_URL = "alvavex://myaccountview/close"

        /**
         * These keys become query parameter names in addPostEntriesToUrl.
         */
        private val SESSION_TOKEN_KEY = "session_token"

        private val INITIAL_LAUNCH_KEY = "initial_launch"

        private val DEVICE_ID = "hardware_id"
        private val PROMO_CODE = "promo_code"

        private val BRAND_ID = "brand_id"

        private val PR_CODE = "code"

        /**
         * SharedPreferences file that holds the has_been_shown flag.
         */
        private val PREFS_FILE = "MyAccountFragment"

        private val HAS_BEEN_SHOWN_KEY = "has_been_shown"

        private val IS_TRY_AGAIN_PAGE_ACTIVE = "is_try_again_page_active"

        /**
         * Both patterns are built in the init block below. The prefixes hold no regex
         * metacharacters, so they match literally.
         */
        private val sSessionTokenPattern: Pattern

        private val sPromoCodePattern: Pattern

        /**
         * Returns false until initWebView has run past its mAppConfig check at least once.
         */
        fun hasBeenShown(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_FILE, 0).getBoolean(HAS_BEEN_SHOWN_KEY, false)
        }

        init {

            sSessionTokenPattern = Pattern.compile("^" + MyAccountFragment.LOGIN_URL + "(.+)$")

            sPromoCodePattern = Pattern.compile("^" + MyAccountFragment.SUBMIT_URL + "(.+)$")
        }
    }

    private fun addPostEntriesToUrl(url: String?, params: Map<String, String?>): String? {

        var url = url

        //Return if no posts were provided
        if (params.isEmpty()) {
            return url
        }

        //Return null if the url string argument is null
        if (url == null) {
            return null
        }

        //Check to see if a query is included in the url
        var delimiter: String
        // "&" continues an existing query; "?" starts one for a URL without a '?'.
        if (url.contains("?") == true && !url.endsWith("&")) {
            delimiter = "&"
        } else {
            delimiter = "?"
        }

        //Build a key/value parameter out of the map
        for (key in params.keys) {
            var value: Any? = params[key]
            //Separate parameters with &
            if (!delimiter.endsWith("&") && !delimiter.endsWith("?")) {
                delimiter += "&"
            }

            //Write the single query parameter and append it to the delimiter
            if (value == null) {
                value = ""
            }
            delimiter += key + "=" + value

        }

        //Append the parameters to the query
        url = url + delimiter

        //Return the appended query
        return url
    }

    /**
     * Serializes mAppConfig with Gson and checks subscription_api.promotion in that JSON, so the
     * result depends on Gson's field names. A null config serializes to "null", which JSONObject
     * rejects, so the exception is logged and false is returned.
     */
    private fun checkPromotionData(): Boolean {
        val gson = Gson()
        val jsonObject = gson.toJson(mAppConfig)

        try {
            val json = JSONObject(jsonObject)
            if (json.has("subscription_api")) {
                if (json.getJSONObject("subscription_api").has("promotion")) {
                    return true
                }
            }
        } catch (e: JSONException) {
            LogUtils.e(LOG_TAG, e.message)
        }

        return false
    }

    /**
     * Shows mpromoMessage under the brand app name with one OK button that only dismisses.
     * activity!! throws if the fragment is detached.
     */
    private fun showLoginSuccessAlertDialog() {

        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)

        builder.setTitle(resources.getString(R.string.brand_app_name))
        builder.setMessage(mpromoMessage)

        val positiveText = getString(android.R.string.ok)
        builder.setPositiveButton(positiveText,
                DialogInterface.OnClickListener { dialog, which ->
                    // positive button logic
                    dialog.dismiss()

                })

        val dialog = builder.create()
        // display dialog
        dialog.show()
    }


}
