/*
 * Runs sign-in in a full-screen, non-cancelable WebView dialog and reacts to the page it lands on.
 * onCreate reads the URL, URL type and welcome-screen flag from the arguments and registers for
 * EventBus events. onCreateView builds the first URL and loads it. Every finished page goes
 * through takeAuthorizationCode, which sets flags in LoginPreferences, and onPageFinished then
 * branches on those flags to dismiss, start OnPageFinishedAsyncTask behind a progress dialog, or
 * report a state mismatch. Later events reload the sign-in or logout URL in the same WebView, and
 * the screen orientation stays fixed between onStart and onStop.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alvavex.svenbenny.applib.events.LoadLogOutUrlEvent
import com.alvavex.svenbenny.applib.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.views.AlvaVexLoginWelcomeScreen
import de.greenrobot.event.EventBus

class AlvaVexLoginDialogInterface : DialogFragment() {
    private var mLoginPreferences: LoginPreferences? = null
    private var loadingProgressBar: ProgressBar? = null
    private var mUrl: String? = null
    /**
     * A value of 1 loads mUrl directly and shows the skip row. Any other value, including the 0
     * that getInt returns for a missing key, loads the initial page instead.
     */
    private var mUrlType: Int? = 0
    private var showWelcomeScreen: Boolean? = null
    private var mWebView: WebView? = null
    private var mAlertDialog: AlertDialog? = null
    /**
     * Set only in onCreateView. The error dialog's retry button and onShowCustomView both read it,
     * so they depend on that method having run.
     */
    private lateinit var mLoginUrl: String
    private var mAlvaVexLoginUrl: AlvaVexLoginUrl? = null
    private var mSingleIssue = false
    private var mSkipText: TextView? = null
    private var mSkipLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the fragment across configuration changes. onDestroyView relies on this flag when
        // it detaches the dialog's dismiss message.
        retainInstance = true
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        // Counts as single-issue if either store's flag is set. This decides which exitLogin
        // branch runs in onPageFinished.
        mSingleIssue = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)

        mLoginPreferences = LoginPreferences(activity)
        // The !! throws if the fragment is not attached to an activity at this point.
        mAlvaVexLoginUrl = AlvaVexLoginUrl(activity?.applicationContext!!)

        mUrl = arguments?.getString(ALVAVEX_LOGIN_URL)
        mUrlType = arguments?.getInt(ALVAVEX_LOGIN_URL_TYPE)
        showWelcomeScreen = arguments?.getBoolean(ALVAVEX_LOGIN_URL_SHOW_WELCOME_SCREEN)

        // Needed for the two onEventMainThread handlers to receive events. The matching unregister
        // is in onDestroy.
        EventBus.getDefault().register(this)
        // Records in the deep-linking preferences that the login page has been shown.
        DeepLinkingSharedPref.getInstance(activity?.applicationContext!!)
            .saveLoginPageShownObj(true)
        if (showWelcomeScreen == true) {
            showWelcomeScreen(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Back presses and outside touches do not close the dialog, so it closes only through
        // dismiss().
        isCancelable = false

        val v = inflater.inflate(R.layout.login_dialog, container, false)

        val getVars = HashMap<String, String>()
        getVars["brand_id"] = resources.getString(R.string.brand_id)
        // The app's device id; the fulfilment service that handed on the config is running.
        getVars["hardware_id"] = FulfillmentService.getService()?.getAppDeviceId().orEmpty()

        val postVars = HashMap<String, String>()

        val isOpenIdConnectEnabled = activity != null
                && activity!!.resources != null
                && activity!!.resources.getBoolean(R.bool.app_enable_open_id)

        if (!isOpenIdConnectEnabled) {
            postVars["lang"] =
                ManageOAuth.getInstance(activity?.applicationContext).localeDevice
        } else {
            // With OpenID, a URL ending in "logout" is loaded without state or nonce. Otherwise a
            // 100-character state and a 50-character nonce are added, and the state is saved so
            // takeAuthorizationCode can compare it with the one the redirect returns.
            if (MIBUtils.lastSegmentFromUrl(mUrl) != "logout") {
                postVars["state"] = MIBUtils.generateRandomString(100)
                postVars["nonce"] = MIBUtils.generateRandomString(50)
                mLoginPreferences?.saveOpenIdOAuthState(postVars["state"])
                mUrl = ManageOAuth.getInstance(activity?.applicationContext).getEntireLoginUrl(mUrl)
            }
        }

        // URL type 1 loads the given URL directly and offers a skip option
        mLoginUrl = if (mUrlType != null && mUrlType == 1) {
            // postVars apply only to type 1 and getVars only to the initial page. A null mUrl
            // gives "", which onShowCustomView treats as having no URL.
            if (mUrl != null) MIBUtils.addPostEntriesToUrl(
                mUrl,
                postVars
            ) else ""
        } else {
            // The initial page is the base login URL plus "initial_page", with brand_id and
            // hardware_id added as entries.
            MIBUtils.addPostEntriesToUrl(
                mAlvaVexLoginUrl!!.loginUrl + LOGIN_INITIAL_PAGE,
                getVars
            )
        }

        mWebView = v.findViewById<View>(R.id.login_dialog_webview) as WebView
        mWebView?.setBackgroundColor(resources.getColor(android.R.color.white))

        loadingProgressBar = v.findViewById<View>(R.id.login_dialog_loading_progress) as ProgressBar

        mSkipLayout = v.findViewById<View>(R.id.skip_layout) as LinearLayout
        mSkipText = v.findViewById<View>(R.id.skip) as TextView

        if (mUrlType != null && mUrlType == 1) {
            mSkipLayout?.visibility = View.VISIBLE
        } else {
            mSkipLayout?.visibility = View.GONE
        }

        // The welcome screen is shown on top of this dialog and receives it as an argument.
        mSkipText?.setOnClickListener { showWelcomeScreen(this) }


        mWebView?.setWebViewClient(object : AlvavexWebViewClient(activity, 0, -1, null) {
            private val PAGE_STARTED = 1
            private val PAGE_REDIRECTED = 2
            // Holds the last navigation event, so the spinner is hidden only when a finish follows
            // a start with no redirect in between.
            private var webViewPreviousState = 0

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPreviousState = PAGE_STARTED
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                webViewPreviousState = PAGE_REDIRECTED
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // For example, start, then redirect, then finish leaves the spinner visible. So
                // does the about:blank page loaded by onReceivedError.
                if (webViewPreviousState == PAGE_STARTED && url != "about:blank") {
                    loadingProgressBar?.visibility = View.GONE
                }
                // Must run before the when block, because it sets the oauthExitLogin and
                // openIdOAuthStateFail flags read below.
                takeAuthorizationCode(url)

                when {
                    // Only the first true flag is handled. exitLogin is checked first and reset to
                    // false here, while oauthExitLogin is not reset in its branch.
                    mLoginPreferences?.exitLogin == true -> {
                        mLoginPreferences?.saveExitLogin(false)
                        if (dialog != null && dialog!!.isShowing) {
                            dismiss()
                        }

                        if (!mSingleIssue) {
                            if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                                // A non-empty session token returns early, which skips the revoke
                                // clean-up below.
                                if (mLoginPreferences?.sessionToken != null &&
                                    mLoginPreferences?.sessionToken!!.length > 0
                                ) {
                                    return
                                }
                                if (mLoginPreferences?.revokeIssues!!) {
                                    mLoginPreferences?.saveRevokeIssues(false)
                                    // Loops over a copy of localProducts rather than the live list
                                    // while each product is deleted.
                                    val copyLocalProducts =
                                        IssueManager.getInstance()?.localProducts?.let { ArrayList(it) }
                                    if (copyLocalProducts != null && copyLocalProducts.size > 0) {
                                        for (product in copyLocalProducts) {
                                            IssueManager.getInstance()?.deleteIssue(product)
                                        }
                                    }
                                }
                            }
                        } else if (resources.getBoolean(R.bool.app_enable_initial_page)
                            && mLoginPreferences != null
                            && mLoginPreferences!!.sessionToken != null
                            && mLoginPreferences!!.sessionToken!!.length > 0
                        ) {
                            val searchPageEvent = SearchPageEvent()
                            searchPageEvent.show = true
                            EventBus.getDefault().post(searchPageEvent)
                        }
                    }
                    mLoginPreferences?.oauthExitLogin == true -> {
                        // The progress dialog and task start only when checkDialogExists reports
                        // no progress dialog. This stops repeated page finishes from starting them
                        // twice.
                        if (!AlvaVexProgressDialog.checkDialogExists(activity)) {
                            val progress = AlvaVexProgressDialog()
                            val bundle = Bundle()
                            bundle.putString(
                                "message",
                                resources.getString(R.string.login_page_success)
                            )
                            progress.arguments = bundle
                            activity?.let { progress.show(it.supportFragmentManager, "AlvaVexProgressDialog") }

                            // The task receives both this fragment and the progress dialog it is
                            // expected to manage.
                            OnPageFinishedAsyncTask(this@AlvaVexLoginDialogInterface, progress).execute()
                        }
                    }
                    mLoginPreferences?.openIdOAuthStateFail == true -> {
                        // The flag is cleared before the toast, so each failed state check
                        // produces one message.
                        mLoginPreferences?.saveOpenIdOAuthStateFail(false)
                        Toast.makeText(
                            activity?.applicationContext,
                            activity?.resources?.getString(R.string.revoke_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String,
            ) {
                // Replaces the failed page with a blank one, then shows a non-cancelable alert.
                // Its only button reloads mLoginUrl, which is the first URL, not one built later
                // by loadLoginUrl.
                mWebView?.loadUrl("about:blank")
                mAlertDialog = AlertDialog.Builder(
                    activity
                ).create()
                mAlertDialog?.setTitle(resources.getString(R.string.no_internet_dialog_error_title))
                mAlertDialog?.setCancelable(false)
                mAlertDialog?.setCanceledOnTouchOutside(false)
                (mAlertDialog?.setMessage(resources.getString(R.string.no_internet_dialog_error_message)))
                mAlertDialog?.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    resources.getString(R.string.no_internet_dialog_error_button)
                ) { di, _ ->
                    mWebView?.loadUrl(mLoginUrl)
                    di.dismiss()
                }
                mAlertDialog?.show()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        })

        mWebView?.setWebChromeClient(object : WebChromeClient() {
            override fun onShowCustomView(
                view: View,
                callback: CustomViewCallback,
            ) {
                super.onShowCustomView(view, callback)
                // Hands the first login URL to an external viewer whenever the page requests a
                // custom (full-screen) view.
                if (mLoginUrl != "") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl)))
                }
            }
        })

        val settings = mWebView?.settings
        // When the resource flag is set, the page starts at 100% scale and is fitted to the screen
        // width.
        if (resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
            mWebView?.setInitialScale(100)
            settings?.useWideViewPort = true
            settings?.loadWithOverviewMode = true
        }

        settings?.javaScriptEnabled = true
        settings?.builtInZoomControls = true
        settings?.displayZoomControls = false
        settings?.setSupportZoom(true)
        settings?.allowFileAccess = true
        settings?.domStorageEnabled = true

        mWebView?.loadUrl(mLoginUrl)

        // isLogOut is a companion field shared by all instances and is not reset here. After 1000
        // ms loadLoginUrl replaces the first page with the OAuth sign-in URL.
        if (isLogOut) {
            Handler(Looper.getMainLooper()).postDelayed({ loadLoginUrl() }, 1000)
        }
        return v
    }

    /**
     * The sign-in page ends on the redirect URI with the code (OpenID also with the state it was
     * sent): the code is kept for the token request, which the page finishing then starts.
     */
    private fun takeAuthorizationCode(url: String) {
        val redirectUri = mLoginPreferences?.oAuthRedirectUri
        val uri = Uri.parse(url)
        val code = if (redirectUri.isNullOrEmpty() || !url.startsWith(redirectUri)) null else uri.getQueryParameter("code")
        // The state check runs only when OpenID is on. A missing state also fails, unless the
        // saved state is null as well.
        val stateFails = code != null && resources.getBoolean(R.bool.app_enable_open_id)
                && uri.getQueryParameter("state") != mLoginPreferences?.openIdOAuthState
        if (stateFails) mLoginPreferences?.saveOpenIdOAuthStateFail(true) else if (code != null) mLoginPreferences?.saveOauthCode(code)
        // This runs on every finished page, so a later page that is not the redirect sets
        // oauthExitLogin back to false.
        mLoginPreferences?.saveOauthExitLogin(code != null && !stateFails)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {

        // With a retained instance, clearing the dialog's dismiss message stops the dialog's
        // destruction on a configuration change from dismissing the fragment itself.
        if (dialog != null && retainInstance) dialog?.setDismissMessage(null)

        super.onDestroyView()
    }

    fun onEventMainThread(loadUrlEvent: LoadUrlAlvaVexLoginDialogEvent) {
        if (loadUrlEvent.loadUrl) {
            // Only a true loadUrl flag reloads the page, and events with false are ignored.
            loadLoginUrl()
        }
    }

    /**
     * Builds the URL the same way onCreateView does for type 1, but always starts from
     * ManageOAuth.oAuthUrl() rather than mUrl. When OpenID is on and that URL ends in "logout", no
     * state or nonce is added.
     */
    private fun loadLoginUrl() {
        val postVars: MutableMap<String, String> = HashMap()
        val isOpenIdConnectEnabled = activity != null
                && activity!!.resources != null
                && activity!!.resources.getBoolean(R.bool.app_enable_open_id)
        var loginUrl: String
        if (!isOpenIdConnectEnabled) {
            postVars["lang"] =
                ManageOAuth.getInstance(activity?.applicationContext).localeDevice
            loginUrl = MIBUtils.addPostEntriesToUrl(
                ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl(),
                postVars
            )
        } else {
            if (MIBUtils.lastSegmentFromUrl(
                    ManageOAuth.getInstance(activity?.applicationContext)
                        .oAuthUrl()
                ) != "logout"
            ) {
                postVars["state"] = MIBUtils.generateRandomString(100)
                postVars["nonce"] = MIBUtils.generateRandomString(50)
                mLoginPreferences?.saveOpenIdOAuthState(postVars["state"])
                loginUrl = MIBUtils.addPostEntriesToUrl(
                    ManageOAuth.getInstance(activity?.applicationContext).getEntireLoginUrl(
                        ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl()
                    ), postVars
                )
            } else {
                loginUrl = MIBUtils.addPostEntriesToUrl(
                    ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl(),
                    postVars
                )
            }
        }
        mWebView?.loadUrl(loginUrl)
    }

    override fun onStart() {
        super.onStart()
        lockScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        unlockScreenOrientation()
    }

    fun onEventMainThread(loadLogOutUrlEvent: LoadLogOutUrlEvent) {
        if (loadLogOutUrlEvent.loadUrl) {
            // The spinner shown here is hidden again only by a page finish that was not
            // redirected. If there is no logout URL, it stays visible.
            loadingProgressBar?.visibility = View.VISIBLE
            loadLogOutUrl()
        }
    }

    private fun loadLogOutUrl() {
        if (mLoginPreferences != null) {
            val openIdLogOutUrl = mLoginPreferences!!.openIdOAuthLogOutUrl
            // A missing logout URL loads nothing and leaves the current page in place.
            if (openIdLogOutUrl != null) {
                mWebView?.loadUrl(openIdLogOutUrl)
            }
        }
    }

    private fun lockScreenOrientation() {
        // Keeps the current orientation. A portrait configuration locks portrait, and any other
        // value, including undefined, locks landscape.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
    }

    private fun unlockScreenOrientation() {
        // Returns control to the sensor on stop, whatever orientation was requested before this
        // dialog locked it.
        activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
    }

    private fun showWelcomeScreen(dialogInterface: DialogFragment) {
        val alvaVexLoginWelcomeScreen =
            AlvaVexLoginWelcomeScreen.newInstance(dialogInterface)
        // Nothing is shown when the fragment has no activity.
        activity?.let {
            alvaVexLoginWelcomeScreen.show(
                it.supportFragmentManager,
                "alvavex_login_welcome_screen"
            )
        }
    }

    companion object {
        const val ALVAVEX_LOGIN_DIALOG = "alvavex_login_dialog"
        /**
         * Argument keys read in onCreate.
         */
        const val ALVAVEX_LOGIN_URL = "alvavex_login_url"
        const val ALVAVEX_LOGIN_URL_TYPE = "alvavex_login_url_type"
        const val ALVAVEX_LOGIN_URL_SHOW_WELCOME_SCREEN = "alvavex_login_url_show_welcome_screen"
        private const val LOGIN_INITIAL_PAGE = "initial_page"
        private var isLogOut = false
        /**
         * Only fragments added directly to the given manager are checked, and a null manager gives
         * false.
         */
        fun checkDialogExists(fragmentManager: FragmentManager?): Boolean {
            if (fragmentManager != null) {
                for (fragment in fragmentManager.fragments) {
                    if (fragment is AlvaVexLoginDialogInterface) return true
                }
            }
            return false
        }

        /**
         * Sets the shared flag that onCreateView reads to decide whether to reload the sign-in URL
         * after one second.
         */
        fun logOut(logOut: Boolean) {
            isLogOut = logOut
        }
    }
}
