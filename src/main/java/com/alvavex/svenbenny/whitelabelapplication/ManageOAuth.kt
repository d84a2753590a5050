/*
 * Handles sign-in for the app through one shared instance. It exchanges authorization codes for
 * tokens against either an OpenID provider or a MAC-signed OAuth server, chosen by the
 * app_enable_open_id resource flag, and stores the tokens, the session expiry and the role data.
 * It also maps a career-level code to the access tier used to filter products. checkOAuth is the
 * launch entry point: it shows the login dialog when no token is stored, logs the user out when
 * the session has expired, and otherwise may show a fingerprint dialog or call getAuthHeader.
 * getAuthHeader leads, on background tasks, to getUserInfo (OpenID only) and then to getUserRole,
 * which reloads products through IssueManager and posts EventBus events. A 401 "Unauthorized"
 * answer triggers a token refresh that loops back into getAuthHeader. State is spread over this
 * class's private preferences file, LoginPreferences, SharedPrefManager and fields of
 * FulfillmentService.service, and every network call uses a blocking execute().
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthUser
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUser
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUserInfo
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdUserInfo
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.service.ApiService
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.svenbenny.applib.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.AlvaVexAlertDialogFragment
import com.alvavex.svenbenny.applib.util.CoroutineTask
import com.alvavex.svenbenny.applib.util.AlvaVexAlertDialogType
import com.alvavex.svenbenny.mibkit.jsevaluator.JsEvaluator
import com.alvavex.svenbenny.mibkit.jsevaluator.JsFileHandler
import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadLogInUrl
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadLogOutUrl
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLoadTryAgainPageEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenIdLogInEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateCategoryLanguageEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.FingerPrintAuthenticationDialog
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.Stage

import de.greenrobot.event.EventBus

import java.io.IOException
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException

import retrofit2.Response

/**
 * Only one instance exists, built by the companion's getInstance, because the constructor is
 * private. Most preference readers dereference the preferences object with !!, so they throw a
 * NullPointerException if the first getInstance call passed a null context.
 */
class ManageOAuth {
    /**
     * JavaScript source that getAuthHeader rebuilds on each non-OpenID call. It is reset, extended
     * by runScript and then closed with an expression whose value JsEvaluator hands back as the
     * authorization header.
     */
    private var script: String? = null

    /**
     * Set once from the first getInstance call and never replaced. When it is null, preference
     * writers do nothing, because their editor is null. Readers that use !! throw instead.
     */
    private val context: Context?

    /**
     * cipher for the key that is invalidated when a new fingerprint is enrolled
     */
    private var defaultCipher: Cipher? = null

    /**
     * Created together with defaultCipher in initializeFingerPrintAuth, with the same
     * AES/CBC/PKCS7 transformation. It stays null until that method runs.
     */
    private var cipherNotInvalidated: Cipher? = null

    /** The keystore where the fingerprint key will be put in.  */
    private var keyStore: KeyStore? = null

    /** KeyGenerator to generate the fingerprint key.  */
    private var keyGenerator: KeyGenerator? = null

    /**
     * Reachable only through getInstance, which also builds the companion's LoginPreferences from
     * the same context, so both stores belong to the first caller's context.
     */
    private constructor(context: Context?) {
        this.context = context
    }

    /**
     * Get the country code from oAuthUrl
     *
     * @return country code
     */
    fun getCountryCode(): String? {
        // get absoluteUrl from oAuthUrl
        if (oAuthUrl() != null) {
            // Parses the saved URL with java.net.URL, so a malformed value throws
            // MalformedURLException. For the path "/us/login/start", dropping the leading slash
            // gives "us/login/start", and the first "/"-separated piece is "us". The path must not
            // be empty, because substring(1) on an empty string throws.
            val path = URL(oAuthUrl()).path
            //remove front slash
            val countryCode = path.substring(1)
            // split it by '/', country code is at first index
            return countryCode.split("/")[0]
        }
        // Returned when saveOAuthDetails has not stored a URL yet. getLocaleDevice treats this as
        // "no country" and falls back to "en".
        return null
    }

    /**
     * convert the country code to uppercase
     *
     * @param countryCode
     * @return uppercase
     */
    private fun countryCodeCapitalize(countryCode: String?): String? {
        if (countryCode != null) {
            // Upper-cases with the device's default locale, so "us" becomes "US". getUserRole
            // passes the result as the first argument of oAuthUserDetails on the non-OpenID path.
            return countryCode.uppercase(Locale.getDefault())
        }
        // A null country code passes straight through as null.
        return null
    }

    private fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Builds the device label sent in the user report. If the model already starts with the
        // manufacturer (compared lower-case in the root locale), only the model is used: "acme"
        // and "acme X1" give "Acme X1". Otherwise both are joined: "acme" and "Z5" give "Acme Z5".
        return if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    private fun getDeviceOsDetails(): String {
        // The OS part of the user report is a fixed prefix followed by the release string from
        // Build.VERSION.RELEASE.
        return "android : " + Build.VERSION.RELEASE
    }

    private fun capitalize(s: String?): String {
        // Null or empty input returns "" so that reading s[0] can never throw.
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character is changed: "acme x1" becomes "Acme x1". A string whose first
        // character is already upper case is returned unchanged.
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    private fun urlPathWithOutBase(fullUrl: String?): String {
        if (fullUrl != null) {
            // Keeps only the path of a full URL, so it can be given as a relative endpoint to a
            // service whose base URL is set separately. URL.path excludes the query string, so any
            // query is dropped. Null input yields "".
            return URL(fullUrl).path
        }
        return ""
    }

    private fun urlWithBase(fullUrl: String?): String {
        if (fullUrl != null) {
            val url = URL(fullUrl)
            // Keeps the scheme and authority (host plus any explicit port) and drops the path and
            // query. getUserRole uses it as the service base for the OpenID role request, with
            // userRoleUrlWithOutBase supplying the rest. Null input yields "".
            return url.protocol + "://" + url.authority
        }
        return ""
    }

    private fun userRoleUrlWithOutBase(fullUrl: String?, authorizedConsultantKey: String?): String {
        if (fullUrl != null) {
            // Appends the consultant key and a fixed field-list segment to the URL's path. The
            // path "/partners/consultant" with key "K1" gives
            // "/partners/consultant/K1/CareerLevel,Names,KeyInformation". getUserRole later reads
            // careerLevel and keyInformation from this request's answer.
            return URL(fullUrl).path + "/" + authorizedConsultantKey + "/CareerLevel,Names,KeyInformation"
        }
        return ""
    }

    fun getOpenIdAccessCode(
        activity: FragmentActivity,
        code: String,
        progressDialog: AlvaVexProgressDialog?,
        fulfillmentBinder: FulfillmentService.FulfillmentBinder
    ) {
        // Uses the salesForceOpenId* configuration, which is separate from the openId* set used by
        // saveOAuthAccessToken, and sends the client secret, username and password along with the
        // code. If the base URL is missing, response stays null and neither branch runs.
        val baseUrl = FulfillmentService.service?.mAppConfig?.salesForceOpenIdBaseUrl
        val response: Response<OpenIdOAuth?>? = baseUrl?.let {
            val apiService: ApiService = ApiUtils.getAPIService(
                it, null
            )
            // execute() performs the request on the calling thread, so this method must be called
            // from a background thread.
            apiService.openIdOAuthToken(
                urlPathWithOutBase(FulfillmentService.service?.mAppConfig?.salesForceOpenIdTokenUrl),
                "authorization_code",
                code,
                FulfillmentService.service?.mAppConfig?.salesForceOpenIdClientId,
                FulfillmentService.service?.mAppConfig?.salesForceOpenIdRedirectUri,
                FulfillmentService.service?.mAppConfig?.salesForceOpenIdClientSecret,
                FulfillmentService.service?.mAppConfig?.salesForceOpenIdUsername,
                FulfillmentService.service?.mAppConfig?.salesForceOpenIdPassword
            ).execute()
        }
        if (response != null) {
            if (response.isSuccessful) {
                // Copies each token field from the body into a new record, calling body() once per
                // field. Unlike saveOAuthAccessToken, this path does not set a session expiry.
                val auth = OpenIdOAuth(
                    response.body()?.access_token,
                    response.body()?.refresh_token,
                    response.body()?.id_token,
                    response.body()?.scope,
                    response.body()?.token_type,
                    response.body()?.issued_at,
                )
                context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(auth) }
                val headerVal = "Bearer " + response.body()?.access_token
                // The user-info request is also blocking, so it is moved into a CoroutineTask
                // background worker. The task's result is always null, which is why onPostExecute
                // does nothing.
                object : CoroutineTask<Void, Void, String>() {
                    override fun doInBackground(vararg params: Void): String? {
                        getOpenIdUserInfo(activity, headerVal, progressDialog, fulfillmentBinder)
                        return null
                    }

                    override fun onPreExecute() {}
                    override fun onPostExecute(s: String?) {}
                }.execute()
            } else {
                // A failed token exchange dismisses the progress dialog and posts the logout-URL
                // event at once. It then posts the try-again event immediately and the login-URL
                // event from a Timer thread 1000 ms later. Subscribers therefore receive logout,
                // then try-again, then login.
                progressDialog?.dismiss()
                EventBus.getDefault().post(OpenIdLoadLogOutUrl(true))
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        EventBus.getDefault().post(OpenIdLoadLogInUrl(true))
                    }
                }, 1000)
                EventBus.getDefault().post(OpenIdLoadTryAgainPageEvent(true))
            }
        }
    }

    private fun getOpenIdUserInfo(
        activity: FragmentActivity,
        headerVal: String,
        progressDialog: AlvaVexProgressDialog?,
        fulfillmentBinder: FulfillmentService.FulfillmentBinder
    ) {
        // Requests user info with the bearer header built by getOpenIdAccessCode, against the same
        // salesForceOpenId base URL. This call is also blocking.
        val baseUrl = FulfillmentService.service?.mAppConfig?.salesForceOpenIdBaseUrl
        val response: Response<OpenIdUserInfo?>? = baseUrl?.let {
            val apiService: ApiService = ApiUtils.getAPIService(
                it, headerVal
            )
            apiService.openIdUserInfo(urlPathWithOutBase(FulfillmentService.service?.mAppConfig?.salesForceOpenIdUserInfoUrl)).execute()
        }
        if (response != null) {
            if (response.isSuccessful) {
                // Access is granted only when ICANAccess is exactly the string "true". Any other
                // value, including a missing attribute, falls through to the brand checks below.
                if (response.body()?.custom_attributes?.ICANAccess == "true") {
                    // On success the session token becomes the user_id. Products are cleared
                    // before updateProductList(false) reloads them, and only then are the login
                    // and issues-screen events posted.
                    fulfillmentBinder.service.setSessionToken(response.body()?.user_id)
                    progressDialog?.dismiss()
                    IssueManager.getInstance()?.clearProducts()
                    IssueManager.getInstance()?.updateProductList(false)
                    EventBus.getDefault().post(OpenIdLogInEvent(true))
                    EventBus.getDefault().post(
                        SwitchFragmentEvent(activity.resources.getString(R.string.issues_title))
                    )
                } else {
                    // For the two brand_id values named here, a CMAccess attribute of "true" also
                    // grants access. It runs the same success steps, and the return stops the
                    // fall-through into the denial steps below.
                    if (activity.resources.getString(R.string.brand_id) == "ceramics-monthly-test" || activity.resources.getString(R.string.brand_id) == "ceramics-monthly") {
                        if (response.body()?.custom_attributes?.CMAccess == "true") {
                            fulfillmentBinder.service.setSessionToken(response.body()?.user_id)
                            progressDialog?.dismiss()
                            IssueManager.getInstance()?.clearProducts()
                            IssueManager.getInstance()?.updateProductList(false)
                            EventBus.getDefault().post(OpenIdLogInEvent(true))
                            EventBus.getDefault().post(
                                SwitchFragmentEvent(activity.resources.getString(R.string.issues_title))
                            )
                            return
                        }
                    }
                    // Same check for the second pair of brand_id values, using the PMAccess
                    // attribute.
                    if (activity.resources.getString(R.string.brand_id) == "pottery-making-illustrated-1" || activity.resources.getString(R.string.brand_id) == "pottery-making-illustrated-test") {
                        if (response.body()?.custom_attributes?.PMAccess == "true") {
                            fulfillmentBinder.service.setSessionToken(response.body()?.user_id)
                            progressDialog?.dismiss()
                            IssueManager.getInstance()?.clearProducts()
                            IssueManager.getInstance()?.updateProductList(false)
                            EventBus.getDefault().post(OpenIdLogInEvent(true))
                            EventBus.getDefault().post(
                                SwitchFragmentEvent(activity.resources.getString(R.string.issues_title))
                            )
                            return
                        }
                    }
                    // Access denied: the same sequence as a failed token exchange, that is logout,
                    // try-again, then login after 1000 ms.
                    progressDialog?.dismiss()
                    EventBus.getDefault().post(OpenIdLoadLogOutUrl(true))
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            EventBus.getDefault().post(OpenIdLoadLogInUrl(true))
                        }
                    }, 1000)
                    EventBus.getDefault().post(OpenIdLoadTryAgainPageEvent(true))
                }
            } else {
                // A non-successful HTTP answer from the user-info endpoint is handled exactly like
                // denied access.
                progressDialog?.dismiss()
                EventBus.getDefault().post(OpenIdLoadLogOutUrl(true))
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        EventBus.getDefault().post(OpenIdLoadLogInUrl(true))
                    }
                }, 1000)
                EventBus.getDefault().post(OpenIdLoadTryAgainPageEvent(true))
            }
        }
    }

    /**
     * save the session expiry time in preference
     */
    private fun saveSessionExpireTime() {

        // Adds 360 hours (15 days) to the current time. The value is then formatted and parsed
        // back in UTC with a pattern that has no milliseconds field, so the stored epoch millis
        // always falls on a whole second. For example, 10:00:00.789 fifteen days ahead is stored
        // as 10:00:00.000.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val cal: Calendar = Calendar.getInstance()
        cal.add(Calendar.HOUR, 360)
        val utcTime = dateFormat.format(cal.time)
        val date: Date = dateFormat.parse(utcTime)
        loginPreferences?.saveOAuthExpiryTime(date.time)
    }

    /**
     * check if oauth access has expired or not
     *
     * @return is oauth access expired or not
     */
    internal val isTimeExpired: Boolean
        get() {
            // Reads "now" through the same format-and-parse round trip, so both times have
            // whole-second precision. Expiry minus now below zero means expired: expiry 12:00:00
            // and now 12:00:01 gives -1000, which is expired, while equal times give 0, which is
            // not. With no LoginPreferences or no stored expiry, the difference is null and the
            // session counts as valid.
            var isTimeExpired = false
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val utcTime = dateFormat.format(Calendar.getInstance().time)
            val date: Date = dateFormat.parse(utcTime)

            // get time difference
            val expiryTime = loginPreferences?.oAuthExpiryTime?.minus(date.time)

            // check if time difference is less then 0 then it has expired
            if (expiryTime != null && expiryTime < 0) {
                isTimeExpired = true
            }
            return isTimeExpired
        }

    /**
     * Check for OAuth configured or not, if OAuth_Url is saved in Preferences then OAuth is configured.
     *
     * @return oauth url
     */
    fun oAuthUrl(): String? {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Requires a non-null context, since !! throws otherwise. Returns null when
        // saveOAuthDetails has not run or clearUrlAndUserRoleDetails has removed the key.
        if (sharedPreferences!!.contains(PREFS_OAUTH_URL)) {
            val oAuthUrl: String? = sharedPreferences.getString(PREFS_OAUTH_URL, null)
            return oAuthUrl
        } else return null
    }

    /**
     * get the oauth base url
     *
     * @return oauth base ulr
     */
    fun oAuthBaseUrl(): String? {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // The base URL whose host runScript signs into the MAC string. Its null and missing-key
        // behaviour is the same as oAuthUrl.
        if (sharedPreferences!!.contains(PREFS_OAUTH_BASE_URL)) {
            return sharedPreferences.getString(PREFS_OAUTH_BASE_URL, null)
        } else return null
    }

    /**
     * save the oauth details
     */
    fun saveOAuthDetails() {
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // getCountryCode and oAuthBaseUrl see the new values immediately. The OpenID branch writes
        // to both this file and LoginPreferences. The other branch writes the URLs here and only
        // the redirect URI to LoginPreferences.
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        if (context != null) {
            if (context.resources.getBoolean(R.bool.app_enable_open_id)) {
                // With OpenID on, the launch URL is stored under PREFS_OAUTH_URL, so
                // getCountryCode then parses the OpenID launch URL's path.
                editor?.putString(PREFS_OAUTH_URL, FulfillmentService.service?.mAppConfig?.openIdLaunchUrl)
                editor?.putString(PREFS_OAUTH_BASE_URL, FulfillmentService.service?.mAppConfig?.openIdBaseUrl)

                loginPreferences?.saveOpenIdOAuthUrl(FulfillmentService.service?.mAppConfig?.openIdLaunchUrl)
                loginPreferences?.saveOpenIdOAuthBaseUrl(FulfillmentService.service?.mAppConfig?.openIdBaseUrl)
                loginPreferences?.saveOAuthRedirectUri(FulfillmentService.service?.mAppConfig?.openIdRedirectUri)
                loginPreferences?.saveOpenIdOAuthLogOutUrl(FulfillmentService.service?.mAppConfig?.openIdLogOutUrl)

                // Stores the flag's own value, which is always true inside this branch.
                loginPreferences?.saveOpenIdOAuthEnabled(context.resources.getBoolean(R.bool.app_enable_open_id))
            } else {
                editor?.putString(PREFS_OAUTH_URL, FulfillmentService.service?.mAppConfig?.entireUrl)
                editor?.putString(PREFS_OAUTH_BASE_URL, FulfillmentService.service?.mAppConfig?.baseUrl)

                loginPreferences?.saveOAuthRedirectUri(FulfillmentService.service?.mAppConfig?.redirectUri)
            }
            editor?.apply()

            if (FulfillmentService.service != null) {
                // isOAuthEnabled becomes true when either flag is set. It is written only when the
                // service instance already exists.
                FulfillmentService.service!!.isOAuthEnabled = context.resources.getBoolean(R.bool.app_enable_oauth) || context.resources.getBoolean(R.bool.app_enable_open_id)
            }
        }
    }

    /**
     * clear the url and user role details
     */
    fun clearUrlAndUserRoleDetails() {
        // Removes the two URLs and the stored role and consultant id, skipping keys that are
        // absent. The fingerprint, pause and orientation flags are left alone; clearOAuthDetails
        // removes those.
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        if (sharedPreferences!!.contains(PREFS_OAUTH_URL)) {
            editor?.remove(PREFS_OAUTH_URL)
            editor?.apply()
        }
        if (sharedPreferences.contains(PREFS_OAUTH_BASE_URL)) {
            editor?.remove(PREFS_OAUTH_BASE_URL)
            editor?.apply()
        }
        if (sharedPreferences.contains(PREFS_OAUTH_USER_ROLE)) {
            editor?.remove(PREFS_OAUTH_USER_ROLE)
            editor?.apply()
        }
        if (sharedPreferences.contains(PREFS_OAUTH_CONSULTANT_ID)) {
            editor?.remove(PREFS_OAUTH_CONSULTANT_ID)
            editor?.apply()
        }
    }

    /**
     * clear the oauth details
     */
    fun clearOAuthDetails() {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        // commit() writes synchronously, so a later read from another instance of these
        // preferences sees the removals. Removing "send_user_report" restores its default of true
        // in getUserRole, so the next successful role lookup sends a report. The URLs and the
        // consultant id are kept.
        if (sharedPreferences?.contains("send_user_report") ?: false) {
            editor?.remove("send_user_report")
            editor?.commit()
        }
        if (sharedPreferences!!.contains(PREFS_FINGERPRINT_ENABLED)) {
            editor?.remove(PREFS_FINGERPRINT_ENABLED)
            editor?.commit()
        }
        if (sharedPreferences.contains(PREFS_PAUSE_STATE)) {
            editor?.remove(PREFS_PAUSE_STATE)
            editor?.commit()
        }
        if (sharedPreferences.contains(PREFS_ORIENTATION_STATE)) {
            editor?.remove(PREFS_ORIENTATION_STATE)
            editor?.commit()
        }
        // clear oauth role
        saveOAuthUserRole("Public")
        // The stored role and the service's role both become "Public". saveOAuthUserRole maps
        // "Public" through getUserRole, which returns "Public" unless that string appears among
        // testRoleCodes.
        FulfillmentService.service?.userRole = "Public"
    }

    /**
     * get the entire login url
     *
     * @param url
     * @return entire login url
     */
    fun getEntireLoginUrl(url: String?): String {
        var loginUrl: String = ""
        // Only URLs containing "?" are rewritten. Null input, or a URL without a query, returns
        // "".
        if (url != null && url.contains("?")) {
            val splitValue = url.split("?").toTypedArray()
            // A device language of "fr" inserts "/expid_2" before the query, and any other
            // language inserts "/expid_1". For example, "…/authorize?x=1" becomes
            // "…/authorize/expid_1?x=1".
            if (Locale.getDefault().language == "fr") loginUrl = splitValue[0] + "/expid_2"
            else loginUrl = splitValue[0] + "/expid_1"
            // split breaks on every "?", but only the first two pieces are kept: "a?b?c" gives
            // "a/expid_1?b", and "a?" gives "a/expid_1?". The size is always at least two here,
            // because the URL contains "?".
            if (splitValue.size > 1) loginUrl += "?" + splitValue[1]
        }
        return loginUrl
    }

    /**
     * get the locale of the device for the oauth country code
     *
     * @return locale
     */
    val localeDevice: String @JvmName("localeDeviceValue") get() = getLocaleDevice()

    fun getLocaleDevice(): String {
        // Defaults to "en". Country "us" returns "es" when the device language is Spanish, and
        // "ca" gives "fr" when it is French. Any other country, or no saved URL, gives "en". The
        // localeDevice property delegates here and carries a JvmName, because its generated getter
        // would otherwise clash with this function's name.
        var locale = "en"
        if (getCountryCode() != null) {
            when (getCountryCode()) {
                "us" -> return if (Locale.getDefault().language == "es") "es" else locale
                "ca" -> if (Locale.getDefault().language == "fr") locale = "fr"
            }
        }
        return locale
    }

    /**
     * check for registered user by API
     */
    fun saveOAuthAccessToken(activity: FragmentActivity, dialog: Dialog?, progressDialog: AlvaVexProgressDialog?) {
        // The app_enable_open_id flag selects the server. Both branches use the authorization code
        // kept in LoginPreferences and block on execute(), so this method runs off the main
        // thread. The OpenID exchange sends no client secret; the other branch sends the country
        // code and the client secret.
        if (activity.resources.getBoolean(R.bool.app_enable_open_id)) {
            val baseUrl = FulfillmentService.service?.mAppConfig?.openIdBaseUrl
            val response: Response<OpenIdOAuth?>? = baseUrl?.let {
                val apiService: ApiService = ApiUtils.getAPIService(
                    it, null
                )
                apiService.openIdOAuthToken(
                    urlPathWithOutBase(
                        FulfillmentService.service?.mAppConfig?.openIdTokenUrl
                    ),
                    "authorization_code",
                    loginPreferences?.oauthCode,
                    FulfillmentService.service?.mAppConfig?.openIdClientId,
                    FulfillmentService.service?.mAppConfig?.openIdRedirectUri,
                    null,
                    null,
                    null
                ).execute()
            }
            // A missing base URL leaves response null, and nothing further happens.
            if (response != null) {
                if (response.isSuccessful) {
                    val auth = OpenIdOAuth(
                        response.body()?.access_token,
                        response.body()?.refresh_token,
                        response.body()?.id_token,
                        response.body()?.scope,
                        response.body()?.token_type,
                        response.body()?.issued_at,
                    )
                    context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(auth) }
                    // set the login expire date and time
                    loginPreferences?.saveOauthExitLogin(false)
                    // The 15-day expiry is set after the tokens are saved, so checkOAuth's
                    // isTimeExpired covers the new session. getAuthHeader is run through
                    // runOnUiThread and starts its own background tasks for the network calls.
                    saveSessionExpireTime()
                    //after login is successful get the auth header
                    activity.runOnUiThread {
                        // Stuff that updates the UI
                        getAuthHeader(dialog, activity, progressDialog)
                    }
                } else {
                    // A failed exchange is reported only while the login dialog is still showing;
                    // otherwise it is ignored. The toast is posted to the UI thread because this
                    // method runs on a background thread.
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                        progressDialog?.dismiss()
                        activity.runOnUiThread {
                            // Stuff that updates the UI
                            Toast.makeText(activity, R.string.revoke_error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        } else {
            // Non-OpenID exchange: the country segment comes from getCountryCode, and the secret
            // from the app config.
            val baseUrl = FulfillmentService.service?.mAppConfig?.baseUrl
            val response: Response<OAuth?>? = baseUrl?.let {
                val apiService: ApiService = ApiUtils.getAPIService(
                    it, null
                )
                apiService.oAuthDetails(
                    getCountryCode(),
                    "authorization_code",
                    loginPreferences?.oauthCode,
                    FulfillmentService.service?.mAppConfig?.clientId,
                    FulfillmentService.service?.mAppConfig?.redirectUri,
                    FulfillmentService.service?.mAppConfig?.clientSecret
                ).execute()
            }
            if (response != null) {
                if (response.isSuccessful) {
                    val auth = OAuth(
                        response.body()?.access_token,
                        response.body()?.expires_in!!,
                        response.body()?.refresh_token,
                        response.body()?.authorized_consultant_key,
                        response.body()?.mac_key,
                        response.body()?.scope
                    )
                    // Stored through SharedPrefManager.saveOAuth; runScript later reads the access
                    // token, MAC key and consultant key from this record.
                    context?.let { SharedPrefManager.getInstance(it).saveOAuth(auth) }
                    loginPreferences?.saveOauthExitLogin(false)

                    // set the login expire date and time
                    saveSessionExpireTime()
                    //after login is successful hit
                    // to get auth header from JS evaluator
                    activity.runOnUiThread {
                        // Stuff that updates the UI
                        getAuthHeader(dialog, activity, progressDialog)
                    }
                } else {
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                        progressDialog?.dismiss()
                        activity.runOnUiThread {
                            // Stuff that updates the UI
                            Toast.makeText(activity, R.string.revoke_error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * save the oauth user main role value in preference
     *
     * @param role
     */
    fun saveOAuthUserRole(role: String?) {
        // The raw code is committed synchronously to this class's file, and its mapped tier goes
        // to LoginPreferences. For example, "B" is stored as "B" here and as "Sales Director"
        // there when testRoleCodes is not empty. Passing null to putString removes the key, so a
        // null role clears the raw value.
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        editor?.putString(PREFS_OAUTH_USER_ROLE, role)
        editor?.commit()

        //also save mapped role value
        loginPreferences?.saveOauthUserRole(getUserRole(role))
    }

    /**
     * get the oauth user role
     *
     * @return oauth user role
     */
    fun oAuthUserRole(): String? {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Returns the raw code exactly as the role API sent it, not the mapped tier name, or null
        // when nothing is stored.
        return if (sharedPreferences!!.contains(PREFS_OAUTH_USER_ROLE)) sharedPreferences.getString(
            PREFS_OAUTH_USER_ROLE,
            null
        ) else null
    }

    /**
     * map the OAuth User role into Public, IBC, Sales Director and National sales Director
     *
     * @param code
     * @return Public, IBC, SD, NSD value
     */
    fun getUserRole(code: String?): String? {
        // Mapping runs only when testRoleCodes is present and not empty. Otherwise every code,
        // including null, maps to "Public". A code found in testRoleCodes returns testRole
        // directly, which may itself be null.
        var userRole = "Public"
        if (FulfillmentService.service?.mAppConfig?.testRoleCodes != null && FulfillmentService.service?.mAppConfig?.testRoleCodes!!.size > 0) {
            for (testRoleCode in FulfillmentService.service?.mAppConfig?.testRoleCodes!!) {
                if (testRoleCode == code) {
                    return FulfillmentService.service?.mAppConfig?.testRole
                }
            }
            if (code != null) {
                // Matching is case-sensitive. "0" to "6", "Q" and the listed two-letter codes give
                // "IBC"; "A", "B", "D", "E" and "S" give "Sales Director"; "N", "W", "X" and "Y"
                // give "National Sales Director". "I", "K", "V", "Z", lower-case codes such as
                // "b", and any unlisted code stay "Public".
                when (code) {
                    "Q", "0", "1", "2", "3", "4", "5", "6" ->
                        //user role is IBC
                        userRole = "IBC"

                    "C", "RE", "SR", "TM", "TL", "SM", "GM", "ET" ->
                        //user role is IBC
                        userRole = "IBC"

                    "B" ->
                        //user role is Sales Director
                        userRole = "Sales Director"

                    "A", "S", "E", "D" ->
                        //user role is Sales Director
                        userRole = "Sales Director"

                    "N", "X", "W", "Y" ->
                        //user role is National Sales Director
                        userRole = "National Sales Director"

                    "I", "K", "V", "Z" ->
                        //user role is Public
                        userRole = "Public"
                }
            }
        }
        return userRole
    }

    /**
     * show fingerprint dialog
     *
     * @param activity fragment activity
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun showFingerPrintDialog(activity: Activity) {
        // Set up the crypto object for later. The object will be authenticated by use
        // of the fingerprint.
        if (initCipher(defaultCipher, DEFAULT_KEY_NAME)) {

            // Show the fingerprint dialog if it is not already shown
            if (!checkDialogExists((activity as FragmentActivity).supportFragmentManager)) {
                // Reached only when initCipher bound defaultCipher to DEFAULT_KEY_NAME and no
                // FingerPrintAuthenticationDialog is attached. A key invalidated by a newly
                // enrolled fingerprint makes initCipher return false, and then no dialog appears.
                val fragment = FingerPrintAuthenticationDialog()
                // If initializeFingerPrintAuth never ran, initCipher's null-checked calls return
                // true without initializing anything, and the dialog is shown without a crypto
                // object.
                if (defaultCipher != null) fragment.setCryptoObject(
                    FingerprintManager.CryptoObject(
                        defaultCipher!!
                    )
                )
                // The dialog starts in the fingerprint stage and is added under
                // DIALOG_FRAGMENT_TAG.
                fragment.setStage(Stage.FINGERPRINT)
                fragment.show(
                    activity.supportFragmentManager,
                    DIALOG_FRAGMENT_TAG
                )
            }
        }
    }

    /**
     * check if the fingerprint dialog is there or not
     *
     * @param fm fragment manager
     * @return true if dialog exists
     */
    private fun checkDialogExists(fm: FragmentManager?): Boolean {
        if (fm != null) {
            // Scans only the fragments directly held by this manager and matches by type, not by
            // tag. A null manager returns false.
            val fragments = fm.fragments
            for (fragment in fragments) {
                if (fragment is FingerPrintAuthenticationDialog) return true
            }
        }
        return false
    }

    /**
     * Initialize the Cipher instance with the created key in the createKey() method.
     *
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     * been disabled or reset after the key was generated, or if a fingerprint got enrolled after
     * the key was generated.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun initCipher(cipher: Cipher?, keyName: String): Boolean {
        // The Android key store must be loaded before getKey. load(null) does that, and getKey
        // takes a null password. KeyPermanentlyInvalidatedException is a subclass of
        // InvalidKeyException, so it must stay the first catch; otherwise the "key invalidated"
        // case would be rethrown as a RuntimeException instead of returning false.
        return try {
            keyStore?.load(null)
            val key: Key? = keyStore?.getKey(keyName, null)
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            true
        } catch (e: KeyPermanentlyInvalidatedException) {
            false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName                          the name of the key to be created
     * @param invalidatedByBiometricEnrollment if `false` is passed, the created key will not
     * be invalidated even if a new fingerprint is enrolled.
     * This parameter is only used on Android N and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun createKey(keyName: String, invalidatedByBiometricEnrollment: Boolean) {
        try {
            // The key store is loaded first. The key is AES with CBC blocks and PKCS7 padding,
            // matching the transformation of both ciphers. It is usable only after user
            // authentication, which is why the fingerprint dialog carries a cipher bound to it.
            keyStore?.load(null)
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            val builder: KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            // The enrollment-invalidation setting exists only from API 24. Below that level the
            // argument is ignored and the platform default applies.
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
            }

            // If keyGenerator is still null because initializeFingerPrintAuth has not run, no key
            // is generated.
            keyGenerator?.init(builder.build())
            keyGenerator?.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Initialize the keyStore, keyGenerator and cipher
     *
     * @param activity
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun initializeFingerPrintAuth(activity: Activity) {
        // Initialize the KeyStore and the KeyGenerator
        try {
            // Must run before createKey, initCipher or showFingerPrintDialog, because those
            // methods only act through the fields set here. Every lookup failure is rethrown as a
            // RuntimeException.
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        // Initialize the Cipher
        try {
            // The constants join into "AES/CBC/PKCS7Padding", which must match the block mode and
            // padding given to createKey.
            defaultCipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
            cipherNotInvalidated = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        }
        val keyguardManager = activity.applicationContext
            .getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val fingerprintManager = activity.applicationContext
            .getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
        // Keys are created only when a secure lock screen is set and at least one fingerprint is
        // enrolled. A null system service skips key creation as well.
        if (keyguardManager != null && fingerprintManager != null) {
            if (keyguardManager.isKeyguardSecure
                && fingerprintManager.hasEnrolledFingerprints()
            ) {

                // create the keys
                createKey(DEFAULT_KEY_NAME, true)
                // DEFAULT_KEY_NAME is created so that enrolling a new fingerprint invalidates it,
                // while KEY_NAME_NOT_INVALIDATED survives enrollment. Both are generated again on
                // every call of this method.
                createKey(KEY_NAME_NOT_INVALIDATED, false)
            }
        }
    }

    /**
     * save the fingerprint status, keep or not keep
     *
     * @param enabled
     */
    fun saveFingerPrint(enabled: Boolean) {
        // Committed synchronously. clearOAuthDetails removes the flag, which sends it back to its
        // default of false.
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        editor?.putBoolean(PREFS_FINGERPRINT_ENABLED, enabled)
        editor?.commit()
    }

    /**
     * check for if fingerprint enabled or not
     *
     * @return
     */
    private val isFingerPrintEnabled: Boolean
        get() {
            // check for preference value
            val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
            // Absent means false. checkOAuth shows the fingerprint dialog only while this value is
            // false.
            return if (sharedPreferences!!.contains(PREFS_FINGERPRINT_ENABLED)) sharedPreferences.getBoolean(
                PREFS_FINGERPRINT_ENABLED,
                false
            ) else false
        }

    /**
     * check for pause state
     *
     */
    fun isPauseState(): Boolean {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Absent means false. clearOAuthDetails removes this flag together with the fingerprint
        // and orientation flags.
        return if (sharedPreferences!!.contains(PREFS_PAUSE_STATE)) sharedPreferences.getBoolean(
            PREFS_PAUSE_STATE,
            false
        ) else false
    }

    /**
     * save the pause state
     *
     * @param check
     */
    fun savePauseState(check: Boolean) {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        // Committed synchronously, so an isPauseState call right after this one sees the new
        // value.
        editor?.putBoolean(PREFS_PAUSE_STATE, check)
        editor?.commit()
    }

    /**
     * check for orientation state
     *
     * @return
     */
    fun isOrientationChanged(): Boolean {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // When this returns true, checkOAuth skips the login prompt, expiry handling, fingerprint
        // dialog and header request.
        return if (sharedPreferences!!.contains(PREFS_ORIENTATION_STATE)) sharedPreferences.getBoolean(
            PREFS_ORIENTATION_STATE,
            false
        ) else false
    }

    /**
     * save the orientation state
     *
     * @param check
     */
    fun saveOrientationState(check: Boolean) {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        // Committed synchronously; clearOAuthDetails removes it again.
        editor?.putBoolean(PREFS_ORIENTATION_STATE, check)
        editor?.commit()
    }

    /**
     * checks for fingerprints are enrolled or not
     *
     * @param activity
     * @return false if the permission, the sensor or an enrolled fingerprint is missing
     */
    private fun isFingerPrintSensorAvailable(activity: Activity): Boolean {
        var available = false
        val currentapiVersion = Build.VERSION.SDK_INT
        // On API 23 and above the sensor counts as available only when the USE_FINGERPRINT
        // permission is granted, hardware is detected and at least one fingerprint is enrolled.
        // The type check on the next lines also rejects a null system service.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            val fingerprintManager = activity.applicationContext
                .getSystemService(Context.FINGERPRINT_SERVICE)
            if (fingerprintManager is FingerprintManager) {
                available = (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.USE_FINGERPRINT
                ) == PackageManager.PERMISSION_GRANTED
                        && fingerprintManager.isHardwareDetected
                        && fingerprintManager.hasEnrolledFingerprints())
            }
        } else {
            val fingerprintManager = FingerprintManagerCompat.from(activity)
            if (fingerprintManager.isHardwareDetected) {
                fingerprintManager.hasEnrolledFingerprints()
            }
        }
        return available
    }

    /**
     * check the oauth state and show the login dialog, the fingerprint dialog or get the auth header
     */
    fun checkOAuth(activity: FragmentActivity) {
        // if the access token is not present, OAuth is not initialized
        // Show login dialog only if orientation is not changed
        if (activity.resources.getBoolean(R.bool.app_enable_oauth)) {
            // Checked first when the app_enable_oauth flag is set: with no stored access token and
            // no orientation change, the login dialog opens with the saved URL, type 1 and the
            // welcome screen. The load event is then posted and nothing else runs.
            if (context?.let { SharedPrefManager.getInstance(it).oAuth.access_token } == null && !isOrientationChanged()) {
                showAlvaVexLoginDialog(activity, oAuthUrl(), 1, true)
                EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
                return
            }
        }
        if (activity.resources.getBoolean(R.bool.app_enable_open_id)) {
            // The same first-login check for the OpenID token record. It runs only if the OAuth
            // check above did not return.
            if (context?.let { SharedPrefManager.getInstance(it).openIdOAuth.access_token } == null && !isOrientationChanged()) {
                showAlvaVexLoginDialog(activity, oAuthUrl(), 1, true)
                EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
                return
            }
        }
        // check for expiry of OAuth Token
        if (isTimeExpired && !isOrientationChanged()) {
            // An expired session clears LoginPreferences, all three SharedPrefManager records and
            // this class's flags before any dialog is shown. A rotation during expiry skips this
            // branch.
            loginPreferences?.clearOAuthDetails()
            context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
            context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
            context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
            clearOAuthDetails()

            // The !! throws if context is null. With OpenID, the dialog loads the logout URL after
            // logOut(true); otherwise it reloads the saved login URL.
            if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                AlvaVexLoginDialogInterface.logOut(true)
                showAlvaVexLoginDialog(
                    activity,
                    loginPreferences?.openIdOAuthLogOutUrl, 1, true
                )
            } else {
                showAlvaVexLoginDialog(activity, oAuthUrl(), 1, true)
            }
            // update the list of products
            IssueManager.getInstance()!!.clearProducts()

            // update the login status of user
            saveOAuthUserRole("Public")
            // After expiry the user is treated as Public: the tier is reset, products are reloaded
            // for "Public", featured content is refreshed and the deep-link state is marked logged
            // out.
            FulfillmentService.service?.userRole = "Public"
            //update the list of products for Public Login
            IssueManager.getInstance()!!.updateProductListWithRole("Public", null, null)

            // update the featured content
            EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

            //oauth expired, user is logged out
            DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(false)

        } else if (isFingerPrintSensorAvailable(activity)) {
            // for marshmallow and above
            // check if finger print enabled or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isFingerPrintEnabled && !isOrientationChanged()) {
                // The fingerprint dialog opens only on API 23 and above, and only while the
                // fingerprint preference is false. Otherwise a header request starts directly.
                // When the orientation flag is set, no branch of this method does anything.
                showFingerPrintDialog(activity)
            } else if (!isOrientationChanged()) {
                //get OAuth Header
                getAuthHeader(null, activity, null)
            }
        } else if (!isOrientationChanged()) {
            //get OAuth Header
            getAuthHeader(null, activity, null)
        }
    }

    /**
     * get the oauth header for further hit of API
     *
     * @param dialog
     * @param activity
     * @param progressDialog
     */
    fun getAuthHeader(dialog: Dialog?, activity: FragmentActivity, progressDialog: AlvaVexProgressDialog?) {
        // With OpenID on, a stored access token leads to getUserInfo on a background task. Without
        // a stored token, the method does nothing.
        if (activity.resources.getBoolean(R.bool.app_enable_open_id)) {
            if (SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.access_token != null) {
                val headerVal = "Bearer " + SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.access_token
                // getUserInfo blocks on the network, so it runs in a CoroutineTask, whose result
                // is always null.
                object : CoroutineTask<Void, Void, String>() {
                    override fun doInBackground(vararg params: Void): String? {
                        getUserInfo(headerVal, dialog, activity, progressDialog)
                        return null
                    }

                    override fun onPreExecute() {}
                    override fun onPostExecute(s: String?) {}
                }.execute()
            }
        } else {
            // to hit the above api's we need auth code periodically
            // get that code by js evaluator
            // initiate the JS evaluator
            val jsEvaluator = JsEvaluator(context)
            // initialize the script
            script = "var jsEvaluatorResult = ''; "
            // to run the script at every initialization
            runScript()
            // The script starts as "var jsEvaluatorResult = ''; ". runScript appends the signing
            // code, and this trailing expression makes jsEvaluatorResult the value passed to
            // onResult. When runScript adds nothing, the header is the variable's initial value.
            script += "jsEvaluatorResult;"

            // evaluate the script for MAC Authentication
            jsEvaluator.evaluate(script, object : JsCallback {
                // getUserRole makes blocking requests, so the callback moves it onto a
                // CoroutineTask, whose result is always null.
                override fun onResult(result: String?) {

                    // received authorization header
                    val asyncTask = object : CoroutineTask<Void, Void, String>() {
                        override fun doInBackground(vararg params: Void): String? {
                            getUserRole(result, dialog, activity, progressDialog)
                            return null
                        }

                        override fun onPreExecute() {}
                        override fun onPostExecute(s: String?) {}
                    }
                    asyncTask.execute()
                }

                // Script errors are dropped: no role lookup starts and any dialog stays as it is.
                override fun onError(errorMessage: String?) {}
            })
        }
    }

    /**
     * get the open id user info and then the user role
     */
    private fun getUserInfo(headerVal: String?, dialog: Dialog?, activity: FragmentActivity, progressDialog: AlvaVexProgressDialog?) {
        // Requests OpenID user info with the bearer header against the openId* configuration. This
        // is a blocking call.
        val baseUrl = FulfillmentService.service?.mAppConfig?.openIdBaseUrl
        val response: Response<OpenIdOAuthUserInfo?>? = baseUrl?.let {
            val apiService: ApiService = ApiUtils.getAPIService(
                it, headerVal
            )
            apiService.openIdOAuthUserInfo(urlPathWithOutBase(FulfillmentService.service?.mAppConfig?.openIdUserInfoUrl)).execute()
        }
        if (response != null) {
            if (response.isSuccessful) {
                // The user-info retry counter is reset on success, so it counts only consecutive
                // refreshes that did not lead to a successful user-info call.
                SharedPrefManager.getInstance(activity.applicationContext).saveUserInfoApiHitCount(0)
                val openIdOAuthUser = OpenIdOAuthUser(
                    response.body()?.name,
                    response.body()?.email,
                    response.body()?.custom_attributes?.authorized_contactType,
                    response.body()?.custom_attributes?.authorized_consultant_id,
                    response.body()?.custom_attributes?.authorized_consultant_key
                )
                context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuthUser(openIdOAuthUser) }

                // The role request reuses the stored access token as a bearer header and is
                // started on another background task.
                val roleHeaderVal = "Bearer " + SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.access_token

                object : CoroutineTask<Void, Void, String>() {
                    override fun doInBackground(vararg params: Void): String? {
                        getUserRole(roleHeaderVal, dialog, activity, progressDialog)
                        return null
                    }

                    override fun onPreExecute() {}
                    override fun onPostExecute(s: String?) {}
                }.execute()
            } else if ((response.code() == 401 || response.code() == 404 || response.code() == 500) && (response.message() == "Not Found" || response.message() == "Internal Server Error")) {

                // clear the products if present
                IssueManager.getInstance()!!.clearProducts()

                // update the login status of user
                saveOAuthUserRole("Public")
                // Reached for code 401, 404 or 500 with the reason phrase "Not Found" or "Internal
                // Server Error", for example 404 "Not Found". A 401 "Unauthorized" goes to the
                // refresh branch instead. The user continues at the Public tier, and checkUserRole
                // posts the category event if the tier changed.
                FulfillmentService.service?.userRole = "Public"
                checkUserRole("Public")

                //update the list of products for Public Login
                IssueManager.getInstance()!!.updateProductListWithRole("Public", null, null)

                // post a message to update the Issues Fragment
                EventBus.getDefault().post(
                    SwitchFragmentEvent(activity.resources.getString(R.string.issues_title))
                )

                // post a message to show loader
                EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                // The dialogs are dismissed 2000 ms later from a Timer thread, giving the issues
                // screen time to start its loader.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        progressDialog?.dismiss()
                        if (dialog != null && dialog.isShowing) dialog.dismiss()
                    }
                }, 2000)

                //login success
                DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(true)
                // This path still marks the user as logged in for deep linking and records that
                // the login page is no longer shown.
                DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoginPageShownObj(false)

            } else if ((response.code() == 401 || response.code() == 404) && response.message() == "Unauthorized") {
                // A refresh is attempted only for 401 or 404 with the reason "Unauthorized", and
                // only when both a refresh token and a scope are stored. Otherwise nothing
                // happens.
                if (SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.refresh_token != null && SharedPrefManager.getInstance(
                        activity.applicationContext
                    ).openIdOAuth.scope != null
                ) {
                    val baseUrl = FulfillmentService.service?.mAppConfig?.openIdBaseUrl
                    val response1: Response<OpenIdOAuth?>? = baseUrl?.let {
                        val apiService: ApiService = ApiUtils.getAPIService(
                            it, null
                        )
                        // Blocking refresh against the OpenID token path with the "refresh_token"
                        // grant, the client id and the redirect URI, but no secret.
                        apiService.openIdOAuthRefresh(
                            urlPathWithOutBase(FulfillmentService.service?.mAppConfig?.openIdTokenUrl),
                            "refresh_token",
                            context?.let { it1 -> SharedPrefManager.getInstance(it1).openIdOAuth.refresh_token },
                            FulfillmentService.service?.mAppConfig?.openIdClientId,
                            FulfillmentService.service?.mAppConfig?.openIdRedirectUri
                        ).execute()
                    }
                    if (response1 != null) {
                        if (response1.isSuccessful) {
                            // Counts refreshes since the last successful user-info call. The first
                            // 401 raises it to 1 and triggers a retry. If that retry fails again
                            // with 401, the next refresh raises it to 2, which forces a logout.
                            SharedPrefManager.getInstance(activity.applicationContext).saveUserInfoApiHitCount(
                                SharedPrefManager.getInstance(
                                    activity.applicationContext
                                ).userInfoApiHitCount + 1
                            )
                            // At 2 the counter returns to 0. The logout runs only while the login
                            // dialog is showing; without a dialog the reset is the only effect.
                            if (SharedPrefManager.getInstance(activity.applicationContext).userInfoApiHitCount == 2) {
                                SharedPrefManager.getInstance(activity.applicationContext).saveUserInfoApiHitCount(0)
                                if (dialog != null && dialog.isShowing) {
                                    progressDialog?.dismiss()

                                    val showLogOutEvent = ShowLogOutEvent().apply {
                                        setShow(1)
                                    }
                                    // setShow(1) is the value this class always posts with
                                    // ShowLogOutEvent. The tokens, roles and product list are then
                                    // reset to Public.
                                    EventBus.getDefault().post(showLogOutEvent)
                                    loginPreferences?.clearOAuthDetails()
                                    context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                                    context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                                    context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                                    clearOAuthDetails()

                                    IssueManager.getInstance()!!.clearProducts()

                                    // update the login status of user
                                    saveOAuthUserRole("Public")
                                    FulfillmentService.service?.userRole = "Public"

                                    //update the list of products for Public Login
                                    IssueManager.getInstance()!!
                                        .updateProductListWithRole("Public", null, null)

                                    // update the featured content
                                    EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                                    val title =
                                        activity.getString(R.string.login_alert_dialog_title)
                                    val message =
                                        activity.getString(R.string.login_alert_dialog_message)
                                    val btnText =
                                        activity.getString(R.string.login_alert_dialog_button)
                                    // The alert is shown with the LOGIN dialog type under a fixed
                                    // tag, so the user can sign in again.
                                    val alertDialog = AlvaVexAlertDialogFragment.newInstance(
                                        title,
                                        message,
                                        btnText,
                                        AlvaVexAlertDialogType.LOGIN
                                    )
                                    alertDialog.show(activity.supportFragmentManager, "AlvaVexAlertDialogFragment")
                                }
                            } else {
                                // The new record keeps the previously stored refresh token instead
                                // of one from the refresh response.
                                val auth = OpenIdOAuth(
                                    response1.body()?.access_token,
                                    SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.refresh_token,
                                    response1.body()?.id_token,
                                    response1.body()?.scope,
                                    response1.body()?.token_type,
                                    response1.body()?.issued_at
                                )
                                context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(auth) }

                                // set the login expire date and time
                                loginPreferences?.saveOauthExitLogin(false)
                                saveSessionExpireTime()
                                // Restarts the chain through getAuthHeader, so getUserInfo runs
                                // again with the new access token.
                                activity.runOnUiThread {
                                    // Stuff that updates the UI
                                    getAuthHeader(dialog, activity, progressDialog)
                                }
                            }
                        } else {
                            // A failed refresh clears LoginPreferences, the OpenID records and
                            // this class's flags, then reopens the login or logout dialog and
                            // drops the user to Public.
                            loginPreferences?.clearOAuthDetails()
                            context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                            context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                            clearOAuthDetails()

                            // The !! throws if context is null. The OpenID branch always applies
                            // here because getUserInfo runs only with OpenID enabled.
                            if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                                AlvaVexLoginDialogInterface.logOut(true)
                                showAlvaVexLoginDialog(
                                    activity,
                                    loginPreferences?.openIdOAuthLogOutUrl, 1, true
                                )
                            } else {
                                showAlvaVexLoginDialog(activity, oAuthUrl(), 1, true)
                            }

                            IssueManager.getInstance()!!.clearProducts()

                            // update the login status of user
                            saveOAuthUserRole("Public")
                            FulfillmentService.service?.userRole = "Public"

                            //update the list of products for Public Login
                            IssueManager.getInstance()!!
                                .updateProductListWithRole("Public", null, null)

                            // update the featured content
                            EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                            //oauth error but login page not shown
                            DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(false)
                        }
                    }
                }
            } else {
                // forbidden or any other error
                if (dialog != null && dialog.isShowing) {
                    // Any other failure, such as 403, acts only while the login dialog is showing.
                    // checkOAuth passes a null dialog, so at launch such an answer changes
                    // nothing.
                    progressDialog?.dismiss()

                    val showLogOutEvent = ShowLogOutEvent().apply {
                        setShow(1)
                    }
                    EventBus.getDefault().post(showLogOutEvent)
                    loginPreferences?.clearOAuthDetails()
                    context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                    context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                    context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                    clearOAuthDetails()

                    IssueManager.getInstance()!!.clearProducts()

                    // update the login status of user
                    saveOAuthUserRole("Public")
                    FulfillmentService.service?.userRole = "Public"

                    //update the list of products for Public Login
                    IssueManager.getInstance()!!.updateProductListWithRole("Public", null, null)

                    // update the featured content
                    EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                    val title = activity.getString(R.string.login_alert_dialog_title)
                    val message = activity.getString(R.string.login_alert_dialog_message)
                    val btnText = activity.getString(R.string.login_alert_dialog_button)
                    val alertDialog = AlvaVexAlertDialogFragment.newInstance(title, message, btnText, AlvaVexAlertDialogType.LOGIN)
                    alertDialog.show(activity.supportFragmentManager, "AlvaVexAlertDialogFragment")
                }
            }
        }
    }

    /**
     * set the header for API specific to user role
     *
     * @param header
     * @param dialog
     * @param activity
     */
    internal fun getUserRole(
        header: String?,
        dialog: Dialog?,
        activity: FragmentActivity,
        progressDialog: AlvaVexProgressDialog?
    ) {
        // Runs only when a consultant key exists in either the OAuth or the OpenID user record.
        // Otherwise it returns without any request.
        if (SharedPrefManager.getInstance(activity.applicationContext).oAuth.authorized_consultant_key != null || SharedPrefManager.getInstance(activity.applicationContext).openIdOAuthUser.authorized_consultant_key != null) {
            val response: Response<OAuthUser?>?

            if (activity.resources.getBoolean(R.bool.app_enable_open_id)) {
                // The OpenID role URL is split: urlWithBase gives the service base, and
                // userRoleUrlWithOutBase gives the path with the consultant key and field list.
                val apiService: ApiService = ApiUtils.getAPIService(
                    urlWithBase(FulfillmentService.service?.mAppConfig?.openIdRoleApiUrl), header
                )
                response = apiService.openIdOAuthUserDetails(
                    userRoleUrlWithOutBase(
                        FulfillmentService.service?.mAppConfig?.openIdRoleApiUrl,
                        SharedPrefManager.getInstance(activity.applicationContext).openIdOAuthUser.authorized_consultant_key
                    )
                ).execute()
            } else {
                val baseUrl = FulfillmentService.service?.mAppConfig?.baseUrl
                // Non-OpenID: the header is the MAC string produced by getAuthHeader's script. A
                // missing base URL leaves response null and nothing happens.
                response = baseUrl?.let {
                    val apiService: ApiService = ApiUtils.getAPIService(
                        it, header
                    )
                    apiService.oAuthUserDetails(
                        countryCodeCapitalize(
                            getCountryCode()
                        ), SharedPrefManager.getInstance(activity.applicationContext).oAuth.authorized_consultant_key
                    ).execute()
                }
            }
            if (response != null) {
                if (response.isSuccessful) {
                    // The role retry counter is reset on success, and products are cleared before
                    // the role-specific reload below.
                    SharedPrefManager.getInstance(activity.applicationContext).saveUserRoleApiHitCount(0)
                    IssueManager.getInstance()!!.clearProducts()
                    // role is the raw career-level code, and it is the raw code, not the mapped
                    // tier, that is stored on FulfillmentService.service.
                    val role: String? = response.body()?.careerLevel?.code
                    val consultantId: String? = response.body()?.keyInformation?.consultantId

                    // get the nanme and os details
                    val modelName = getDeviceModel()
                    val osDetails = getDeviceOsDetails()

                    // save oauth user role
                    saveOAuthUserRole(role)
                    // The raw role and the consultant id are each written to this class's file and
                    // to LoginPreferences.
                    saveOAuthConsultantId(consultantId)

                    // set role value in the FS
                    FulfillmentService.service?.userRole = role

                    // check for usermode
                    checkUserRole(role)

                    // check if the user report should be sent
                    val prefs = context?.getSharedPreferences(
                        PREFERENCE_FILE,
                        Context.MODE_PRIVATE
                    )

                    //user report only should be send if UserRole and ConsultantID is present
                    if (prefs != null && prefs.getBoolean("send_user_report", true)) {
                        // send user role, consultant id, model name, and os details to server
                        val userRole = getUserRole(role)
                        // The report is sent only while "send_user_report" is absent or true, and
                        // only when the mapped role and the consultant id are both present.
                        if (userRole != null && consultantId != null && modelName != null && osDetails != null) {
                            FulfillmentService.service?.postUserReport(
                                userRole,
                                consultantId,
                                modelName,
                                osDetails
                            )
                        }
                    }

                    // update the list of products
                    IssueManager.getInstance()!!.updateProductListWithRole(
                        role,
                        dialog, progressDialog
                    )

                    // post a message to update the Issues Fragment
                    EventBus.getDefault().post(
                        SwitchFragmentEvent(activity.resources.getString(R.string.issues_title))
                    )

                    // post a message to show loader
                    EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                    // Only the login dialog is dismissed here, after 2000 ms. The progress dialog
                    // is handed to updateProductListWithRole instead.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            if (dialog != null && dialog.isShowing) dialog.dismiss()
                        }
                    }, 2000)


                    //login success
                    DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(true)
                    // Marks deep-link state as logged in and records that the login page is not
                    // shown.
                    DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoginPageShownObj(false)

                } else if ((response.code() == 401 || response.code() == 404 || response.code() == 500) && (response.message() == "Not Found" || response.message() == "Internal Server Error")) {

                    // clear the products if present
                    IssueManager.getInstance()!!.clearProducts()

                    // update the login status of user
                    saveOAuthUserRole("Public")
                    // Same fallback as in getUserInfo: for 401, 404 or 500 with "Not Found" or
                    // "Internal Server Error", the user continues at the Public tier.
                    FulfillmentService.service?.userRole = "Public"
                    checkUserRole("Public")

                    //update the list of products for Public Login
                    IssueManager.getInstance()!!.updateProductListWithRole("Public", null, null)

                    // post a message to update the Issues Fragment
                    EventBus.getDefault().post(
                        SwitchFragmentEvent(activity.resources.getString(R.string.issues_title))
                    )

                    // post a message to show loader
                    EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            progressDialog?.dismiss()
                            if (dialog != null && dialog.isShowing) dialog.dismiss()
                        }
                    }, 2000)

                    //login success
                    DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(true)
                    DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoginPageShownObj(false)

                } else if ((response.code() == 401 || response.code() == 404) && response.message() == "Unauthorized") {
                    // OpenID refresh needs only a stored refresh token, not a scope, and uses its
                    // own userRoleApiHitCount counter.
                    if (activity.resources.getBoolean(R.bool.app_enable_open_id)) {
                        if (SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.refresh_token != null) {
                            val baseUrl = FulfillmentService.service?.mAppConfig?.openIdBaseUrl
                            val response1: Response<OpenIdOAuth?>? = baseUrl?.let {
                                val apiService: ApiService = ApiUtils.getAPIService(
                                    it, null
                                )
                                apiService.openIdOAuthRefresh(
                                    urlPathWithOutBase(FulfillmentService.service?.mAppConfig?.openIdTokenUrl),
                                    "refresh_token",
                                    context?.let { it1 -> SharedPrefManager.getInstance(it1).openIdOAuth.refresh_token },
                                    FulfillmentService.service?.mAppConfig?.openIdClientId,
                                    FulfillmentService.service?.mAppConfig?.openIdRedirectUri
                                ).execute()
                            }
                            if (response1 != null) {
                                if (response1.isSuccessful) {
                                    SharedPrefManager.getInstance(activity.applicationContext)
                                        .saveUserRoleApiHitCount(
                                            SharedPrefManager.getInstance(
                                                activity.applicationContext
                                            ).userRoleApiHitCount + 1
                                        )
                                    // A second consecutive refresh from the role step resets the
                                    // counter and forces a logout while the dialog is showing,
                                    // mirroring getUserInfo.
                                    if (SharedPrefManager.getInstance(activity.applicationContext).userRoleApiHitCount == 2) {
                                        SharedPrefManager.getInstance(activity.applicationContext).saveUserRoleApiHitCount(0)
                                        if (dialog != null && dialog.isShowing) {
                                            progressDialog?.dismiss()

                                            val showLogOutEvent = ShowLogOutEvent().apply {
                                                setShow(1)
                                            }
                                            EventBus.getDefault().post(showLogOutEvent)
                                            loginPreferences?.clearOAuthDetails()
                                            context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                                            context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                                            context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                                            clearOAuthDetails()

                                            IssueManager.getInstance()!!.clearProducts()

                                            // update the login status of user
                                            saveOAuthUserRole("Public")
                                            FulfillmentService.service?.userRole = "Public"

                                            //update the list of products for Public Login
                                            IssueManager.getInstance()!!
                                                .updateProductListWithRole("Public", null, null)

                                            // update the featured content
                                            EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                                            val title =
                                                activity.getString(R.string.login_alert_dialog_title)
                                            val message =
                                                activity.getString(R.string.login_alert_dialog_message)
                                            val btnText =
                                                activity.getString(R.string.login_alert_dialog_button)
                                            val alertDialog = AlvaVexAlertDialogFragment.newInstance(
                                                title,
                                                message,
                                                btnText,
                                                AlvaVexAlertDialogType.LOGIN
                                            )
                                            alertDialog.show(activity.supportFragmentManager, "AlvaVexAlertDialogFragment")
                                        }
                                    } else {
                                        // Keeps the stored refresh token and saves the new access
                                        // token before restarting the chain through getAuthHeader.
                                        val auth = OpenIdOAuth(
                                            response1.body()?.access_token,
                                            SharedPrefManager.getInstance(activity.applicationContext).openIdOAuth.refresh_token,
                                            response1.body()?.id_token,
                                            response1.body()?.scope,
                                            response1.body()?.token_type,
                                            response1.body()?.issued_at
                                        )
                                        context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(auth) }

                                        // set the login expire date and time
                                        loginPreferences?.saveOauthExitLogin(false)
                                        saveSessionExpireTime()
                                        // The restart runs on the UI thread. getAuthHeader then
                                        // moves the network calls back to background tasks.
                                        activity.runOnUiThread {
                                            // Stuff that updates the UI
                                            getAuthHeader(dialog, activity, progressDialog)
                                        }
                                    }
                                } else {
                                    // A failed OpenID refresh clears every token record and this
                                    // class's flags, then shows the login or logout dialog.
                                    loginPreferences?.clearOAuthDetails()
                                    context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                                    context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                                    context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                                    clearOAuthDetails()

                                    if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                                        AlvaVexLoginDialogInterface.logOut(true)
                                        showAlvaVexLoginDialog(
                                            activity,
                                            loginPreferences?.openIdOAuthLogOutUrl, 1, true
                                        )
                                    } else {
                                        showAlvaVexLoginDialog(activity, oAuthUrl(), 1, true)
                                    }

                                    IssueManager.getInstance()!!.clearProducts()

                                    // update the login status of user
                                    saveOAuthUserRole("Public")
                                    FulfillmentService.service?.userRole = "Public"

                                    //update the list of products for Public Login
                                    IssueManager.getInstance()!!
                                        .updateProductListWithRole("Public", null, null)

                                    // update the featured content
                                    EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                                    //oauth error but login page not shown
                                    DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(false)
                                }
                            }
                        }
                    } else {
                        // Non-OpenID refresh needs both a stored refresh token and a scope. It
                        // sends them with the country code, client id, redirect URI and secret.
                        if (SharedPrefManager.getInstance(activity.applicationContext).oAuth.refresh_token != null) {
                            if (SharedPrefManager.getInstance(activity.applicationContext).oAuth.scope != null) {
                                val baseUrl = FulfillmentService.service?.mAppConfig?.baseUrl
                                val response1: Response<OAuth?>? = baseUrl?.let {
                                    val apiService: ApiService = ApiUtils.getAPIService(
                                        it, null
                                    )
                                    apiService.oAuthRefresh(
                                        getCountryCode(),
                                        "refresh_token",
                                        context?.let { it1 -> SharedPrefManager.getInstance(it1).oAuth.refresh_token },
                                        context?.let { it1 -> SharedPrefManager.getInstance(it1).oAuth.scope },
                                        FulfillmentService.service?.mAppConfig?.clientId,
                                        FulfillmentService.service?.mAppConfig?.redirectUri,
                                        FulfillmentService.service?.mAppConfig?.clientSecret
                                    ).execute()
                                }
                                if (response1 != null) {
                                    if (response1.isSuccessful) {
                                        // expires_in uses !!, so the refresh body must include it.
                                        // Unlike the OpenID path, the refresh token saved here
                                        // comes from the response.
                                        val auth = OAuth(
                                            response1.body()?.access_token,
                                            response1.body()?.expires_in!!,
                                            response1.body()?.refresh_token,
                                            response1.body()?.authorized_consultant_key,
                                            response1.body()?.mac_key,
                                            response1.body()?.scope
                                        )
                                        context?.let { SharedPrefManager.getInstance(it).saveOAuth(auth) }
                                        loginPreferences?.saveOauthExitLogin(false)

                                        // set the login expire date and time
                                        saveSessionExpireTime()
                                        // The new access token and MAC key feed the next
                                        // runScript, and the header request starts again from
                                        // getAuthHeader.
                                        activity.runOnUiThread {
                                            // Stuff that updates the UI
                                            getAuthHeader(dialog, activity, progressDialog)
                                        }
                                    } else {
                                        // A failed non-OpenID refresh clears all records and
                                        // returns the user to the login dialog at the Public tier.
                                        loginPreferences?.clearOAuthDetails()
                                        context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                                        context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                                        context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                                        clearOAuthDetails()

                                        if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                                            AlvaVexLoginDialogInterface.logOut(true)
                                            showAlvaVexLoginDialog(
                                                activity,
                                                loginPreferences?.openIdOAuthLogOutUrl, 1, true
                                            )
                                        } else {
                                            showAlvaVexLoginDialog(activity, oAuthUrl(), 1, true)
                                        }
                                        // update the list of products
                                        IssueManager.getInstance()!!.clearProducts()

                                        // update the login status of user
                                        saveOAuthUserRole("Public")
                                        FulfillmentService.service?.userRole = "Public"

                                        //update the list of products for Public Login
                                        IssueManager.getInstance()!!.updateProductListWithRole("Public", null, null)

                                        // update the featured content
                                        EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                                        //oauth error but login page not shown
                                        DeepLinkingSharedPref.getInstance(activity.applicationContext).saveLoggedInObj(false)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // forbidden or any other error
                    if (dialog != null && dialog.isShowing) {
                        // Other role-API failures act only while the dialog is showing, with the
                        // same logout and alert as in getUserInfo.
                        progressDialog?.dismiss()

                        val showLogOutEvent = ShowLogOutEvent().apply {
                            setShow(1)
                        }
                        EventBus.getDefault().post(showLogOutEvent)
                        loginPreferences?.clearOAuthDetails()
                        context?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                        context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                        context?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                        clearOAuthDetails()

                        IssueManager.getInstance()!!.clearProducts()

                        // update the login status of user
                        saveOAuthUserRole("Public")
                        FulfillmentService.service?.userRole = "Public"

                        //update the list of products for Public Login
                        IssueManager.getInstance()!!.updateProductListWithRole("Public", null, null)

                        // update the featured content
                        EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                        val title = activity.getString(R.string.login_alert_dialog_title)
                        val message = activity.getString(R.string.login_alert_dialog_message)
                        val btnText = activity.getString(R.string.login_alert_dialog_button)
                        val alertDialog = AlvaVexAlertDialogFragment.newInstance(title, message, btnText, AlvaVexAlertDialogType.LOGIN)
                        alertDialog.show(activity.supportFragmentManager, "AlvaVexAlertDialogFragment")
                    }
                }
            }
        }
    }


    /**
     * check if the product is allowed for the saved user role
     *
     * @param productInfo product
     * @return the product if allowed, else null
     */
    fun getLocalIssues(productInfo: ProductInfo?): ProductInfo? {
        if (productInfo != null) {
            // The tiers form a ladder: test role, then National Sales Director, Sales Director,
            // IBC and Public. A user sees their own tier and every tier below it. For example, a
            // "Sales Director" user gets a product with role "IBC" back, but a "National Sales
            // Director" product yields null. If both the saved role and testRole are null, the
            // first branch matches.
            if (loginPreferences?.oauthUserRole == FulfillmentService.service?.mAppConfig?.testRole) {
                if (productInfo.getRole() == FulfillmentService.service?.mAppConfig?.testRole || productInfo.getRole() == "National Sales Director" || productInfo.getRole() == "Sales Director" || productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }
            } else if (loginPreferences?.oauthUserRole == "National Sales Director") {
                if (productInfo.getRole() == "National Sales Director" || productInfo.getRole() == "Sales Director" || productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }
            } else if (loginPreferences?.oauthUserRole == "Sales Director") {
                if (productInfo.getRole() == "Sales Director" || productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }
            } else if (loginPreferences?.oauthUserRole == "IBC") {
                if (productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }
            } else if (loginPreferences?.oauthUserRole == "Public") {
                if (productInfo.getRole() == "Public") {
                    return productInfo
                }
            }
            // Returned when the saved role is none of the listed tiers or the product's role is
            // above it.
            return null
        } else return null
    }

    /**
     * get the ready products that are allowed for the saved user role
     *
     * @param productList total list
     * @return the allowed ready products
     */
    fun getLocalIssues(productList: Set<ProductInfo>?): ArrayList<ProductInfo>? {
        // Applies the same ladder as the single-product overload to a whole set. A null set gives
        // null, and an empty set gives an empty list.
        val localArrayList = ArrayList<ProductInfo>()
        if (productList != null) {
            for (prod in productList) {
                // Only products in STATE_READY are considered, before the role check.
                if (prod.getState() == ProductInfo.STATE_READY) {
                    if (loginPreferences?.oauthUserRole == FulfillmentService.service?.mAppConfig?.testRole) {
                        if (prod.getRole() == FulfillmentService.service?.mAppConfig?.testRole || prod.getRole() == "National Sales Director" || prod.getRole() == "Sales Director" || prod.getRole() == "IBC" || prod.getRole() == "Public") {
                            localArrayList.add(prod)
                        }
                    } else if (loginPreferences?.oauthUserRole == "National Sales Director") {
                        if (prod.getRole() == "National Sales Director" || prod.getRole() == "Sales Director" || prod.getRole() == "IBC" || prod.getRole() == "Public") {
                            localArrayList.add(prod)
                        }
                    } else if (loginPreferences?.oauthUserRole == "Sales Director") {
                        if (prod.getRole() == "Sales Director" || prod.getRole() == "IBC" || prod.getRole() == "Public") {
                            localArrayList.add(prod)
                        }
                    } else if (loginPreferences?.oauthUserRole == "IBC") {
                        if (prod.getRole() == "IBC" || prod.getRole() == "Public") {
                            localArrayList.add(prod)
                        }
                    } else if (loginPreferences?.oauthUserRole == "Public") {
                        if (prod.getRole() == "Public") {
                            localArrayList.add(prod)
                        }
                    }
                }
            }
            // The list keeps the set's iteration order.
            return localArrayList
        } else return null
    }

    private fun saveOAuthConsultantId(consultantId: String?) {
        // The consultant id is committed to this class's file and also stored in LoginPreferences.
        // A null id removes the key here.
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        editor?.putString(PREFS_OAUTH_CONSULTANT_ID, consultantId)
        editor?.commit()

        loginPreferences?.saveOauthConsultantId(consultantId)
    }

    fun oAuthConsultantId(): String? {
        val sharedPreferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Returns null when no role lookup has stored an id or the key was removed.
        return if (sharedPreferences!!.contains(PREFS_OAUTH_CONSULTANT_ID)) sharedPreferences.getString(
            PREFS_OAUTH_CONSULTANT_ID,
            null
        ) else null
    }

    /**
     * check for user role and set the mode whether to update issue
     *
     * @param role user role
     */
    fun checkUserRole(role: String?) {
        // Returns at once if context is null. The role is compared by its mapped tier, so "B" and
        // "A" both give "Sales Director" and do not count as a change.
        if (SharedPrefManager.getInstance(context ?: return).loggedInUser != null) {
            // A different tier posts UpdateCategoryLanguageEvent and then saves the new tier. The
            // first save, when no user is stored yet, posts no event.
            if (getUserRole(role) != SharedPrefManager.getInstance(context).loggedInUser) {
                // update the category str
                EventBus.getDefault().post(UpdateCategoryLanguageEvent(true))
                // save it in shared pref
                SharedPrefManager.getInstance(context).saveLoggedInUser(getUserRole(role))
            }
        } else {
            // save it in shared pref
            context?.let { SharedPrefManager.getInstance(it).saveLoggedInUser(getUserRole(role)) }
        }
    }

    private fun runScript() {
        if (context != null && SharedPrefManager.getInstance(context).oAuth.mac_key != null) {
            // Adds the signing code only when the MAC key, consultant key, base URL and access
            // token are all present. Otherwise the script stays at its initial value.
            if (SharedPrefManager.getInstance(context).oAuth.authorized_consultant_key != null && oAuthBaseUrl() != null && SharedPrefManager.getInstance(
                    context
                ).oAuth.access_token != null
            ) {
                // for generating the MAC script
                script += JsFileHandler.getInstance().loadJs()
                // The loaded JS provides CryptoJS. The appended code builds a message from the
                // Unix time in seconds, a 32-character nonce drawn from sixteen characters, the
                // method, a fixed percent-encoded path holding the consultant key, the base URL's
                // host and port 443. Each part ends with CRLF, and one extra CRLF follows. It
                // signs the message with HMAC-SHA1 under the MAC key and Base64-encodes it into a
                // "MAC id, ts, nonce, mac" header.
                script += "; "
                // create the signature
                script += "var req_mac_key = '" + SharedPrefManager.getInstance(context).oAuth.mac_key + "';" +
                        "var ts = (Math.floor(new Date().getTime() / 1000)).toString();" +
                        "var uri = \"%2FUS%2FPartners%2FConsultant%2F\"+'" + SharedPrefManager.getInstance(context).oAuth.authorized_consultant_key +
                        "'+\"%2FCareerLevel%2CNames%2CKeyInformation\";" +
                        "var nonce = \"\";" +
                        "var possible = \"ABCDEF0123456789\";" +
                        "for(var i=0; i<32; i++){nonce += possible.charAt(Math.floor(Math.random() * possible.length));}" +
                        "var method = \"GET\";" +
                        "var host = '" + URL(
                    oAuthBaseUrl()
                ).host + "';" +
                        "var port = \"443\";" +
                        "var nl = \"\\r\\n\";" +
                        "var message = ts+nl+nonce+nl+method+nl+uri+nl+host+nl+port+nl+nl;" +
                        "var hash = CryptoJS.HmacSHA1(message, req_mac_key);" +
                        "var hashInBase64 = CryptoJS.enc.Base64.stringify(hash);" +
                        "var access_token = '" + SharedPrefManager.getInstance(context).oAuth.access_token + "';" +
                        "var authstring = 'MAC id=\"'+access_token+'\", ts=\"'+ts+'\", nonce=\"'+nonce+'\", mac=\"'+hashInBase64+'\"';" +
                        "jsEvaluatorResult += '' + authstring; "
            }
        }
    }

    /**
     * show the login dialog
     *
     * @param activity
     * @param url
     * @param type
     * @param showWelcomeScreen
     */
    fun showAlvaVexLoginDialog(activity: Activity, url: String?, type: Int, showWelcomeScreen: Boolean) {
        // show the dialog only if it is not already shown
        if (!AlvaVexLoginDialogInterface.checkDialogExists((activity as FragmentActivity).supportFragmentManager)) {
            // A new dialog is created only when AlvaVexLoginDialogInterface finds none attached,
            // so repeated calls on expiry or refresh failure open one dialog at most.
            val alvaVexLoginDialogInterface = AlvaVexLoginDialogInterface()
            val args = Bundle()
            // here we pass the argument into the constructor of this dialog
            args.putString("alvavex_login_url", url)
            // type and showWelcomeScreen travel as fragment arguments. Every caller in this class
            // passes type 1 and true.
            args.putInt("alvavex_login_url_type", type)
            // The dialog is shown under the fixed tag "alvavex_login_dialog".
            args.putBoolean("alvavex_login_url_show_welcome_screen", showWelcomeScreen)
            alvaVexLoginDialogInterface.arguments = args
            alvaVexLoginDialogInterface.show(activity.supportFragmentManager, "alvavex_login_dialog")
        }
    }

    companion object {
        /**
         * The single instance, created on the first getInstance call.
         */
        private var instance: ManageOAuth? = null
        /**
         * Built once from the first caller's context alongside the instance, then shared by every
         * method that reads or writes login state.
         */
        private var loginPreferences: LoginPreferences? = null

        /**
         * tag of the fingerprint dialog
         */
        private const val DIALOG_FRAGMENT_TAG = "FingerPrintAuthenticationDialog"

        /**
         * the preferences file of this class
         */
        private const val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.ManageOAuth"

        /**
         * the oauth url is saved in here
         */
        private const val PREFS_OAUTH_URL = "oauth_url"

        /**
         * the oauth base url is saved in here
         */
        private const val PREFS_OAUTH_BASE_URL = "oauth_base_url"

        /**
         * the oauth saved user role in here
         */
        private const val PREFS_OAUTH_USER_ROLE = "oauth_user_role"

        /**
         * the oauth saved consultant id in here
         */
        private const val PREFS_OAUTH_CONSULTANT_ID = "oauth_consultant_id"

        /**
         * whether the fingerprint login is enabled
         */
        private const val PREFS_FINGERPRINT_ENABLED = "fingerprint_enabled"

        /**
         * Key generated with this alias name get invalidated when a new fingerprint is enrolled.
         */
        private const val DEFAULT_KEY_NAME = "default_key"

        /**
         * Key generated with this alias name not invalidated when a new fingerprint is enrolled.
         */
        private const val KEY_NAME_NOT_INVALIDATED = "key_not_invalidated"

        /**
         * the pause state of activity to initiate the fingerprint dialog
         */
        private const val PREFS_PAUSE_STATE = "pause_state"

        /**
         * orientation state, if oAuth fingerprint will not appear on orientation changed
         */
        private const val PREFS_ORIENTATION_STATE = "orientation_state"

        /**
         * Get the singleton instance
         *
         * @param context
         * @return the instance of this class
         */
        @Synchronized
        fun getInstance(context: Context?): ManageOAuth {
            // @Synchronized makes concurrent first calls create exactly one instance. Later calls
            // ignore their context argument and return the existing object.
            if (instance == null) {
                instance = ManageOAuth(context)
                loginPreferences = LoginPreferences(context)
            }
            return instance as ManageOAuth
        }
    }
}
