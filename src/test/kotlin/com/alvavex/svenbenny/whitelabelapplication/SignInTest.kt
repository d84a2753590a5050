/*
 * Runs Robolectric sign-in scenarios for several brand configurations against a local
 * FulfillmentStubServer on port 8765, which serves a per-test copy of its data folder. start()
 * drops the app's static singletons before each test, so every test begins signed out. Each test
 * then launches the main activity through AndroidHost and drives the login dialog's WebView by
 * feeding its client the URLs the server answers with. It then polls with runUntil until the
 * listed library, stored tokens and user role reach the expected state. The WebView helpers read
 * the dialog's last loaded URL, so they only work once runUntil has seen the dialog's view.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sign-in of the OAuth (mcc910), OpenID (mcc911) and initial-page (mcc914) brands against the stand-in's sign-in server;
 * issue 2 is in the library of role "B" (the stand-in's consultant) only.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * TemporaryFolder is a JUnit rule, so the copied server data of one test is deleted before the
     * next test can see it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: FulfillmentStubServer
    private lateinit var data: File
    /**
     * A getter rather than a stored value, so it always returns the application of the test
     * currently running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // The singletons outlive a test in this JVM; a new process starts without them.
        AndroidHost.newProcess()
        // Reflection sets each named static field to null, so the next getInstance call builds a
        // new object from the fresh preferences; if a field is renamed in its class,
        // getDeclaredField throws NoSuchFieldException and every test here fails in setup.
        listOf(ManageOAuth::class.java to "instance",
            SharedPrefManager::class.java to "instance", DeepLinkingSharedPref::class.java to "sInstance").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Only this copy is edited, never FulfillmentStubServer.DATA itself, so the changes below
        // do not leak into other test classes.
        data = tmp.newFolder("data")
        File(FulfillmentStubServer.DATA).copyRecursively(data)
        // The String overload of replaceFirst matches "{" literally, so the roles key lands right
        // after the first opening brace of issue.json; e.g. {"id": 2, ... becomes {"roles": ["B"],
        // "id": 2, ... . Signed out, the library then lists {1, 5}; signed in as role B, it lists
        // {1, 2, 5}.
        File(data, "issues/2/issue.json").apply { writeText(readText().replaceFirst("{", "{\"roles\": [\"B\"], ")) }
        server = FulfillmentStubServer(8765, data).start()
    }

    @After
    fun stop() = server.stop()

    /** The issues of the library (without its subscription, 100). */
    private fun library() = IssueManager.getInstance()!!.productList.map { it.id }.filter { it < 100 }.toSet()

    /**
     * The cast to a nullable type returns null while no fragment has that tag, which lets runUntil
     * conditions poll it with ?. before the dialog exists.
     */
    private fun loginDialog(activity: Activity) =
        (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("alvavex_login_dialog") as AlvaVexLoginDialogInterface?

    private fun loginWebView(activity: Activity) = loginDialog(activity)!!.requireView().findViewById<WebView>(R.id.login_dialog_webview)

    /** The WebView of the login dialog starts and finishes [url]. */
    private fun takePage(webView: WebView, url: String) {
        // Robolectric's WebView loads nothing, so the client's callbacks are called directly, in
        // the order a real load would fire them.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    /** The login page as the WebView would take it: the stand-in's page sends it on to the redirect URI, which then finishes. */
    private fun finishLoginPage(activity: Activity, code: String? = null) {
        val webView = loginWebView(activity)
        // The shadow only records the URL, so the page is fetched here with HttpURLConnection.
        val page = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
        // Without this the connection would follow the redirect itself, and the Location header
        // carrying the redirect URI and its code could not be read.
        page.instanceFollowRedirects = false
        // With a code given, "signin-code" in the redirect URI is swapped for it; e.g.
        // "stale-code" sends the app a code the server will not accept for a token.
        takePage(webView, page.getHeaderField("Location").let { if (code == null) it else it.replace("signin-code", code) })
    }

    /** A start signed in on the login page: the role's library (with issue 2) is listed. */
    private fun signInOnTheLoginPage() {
        val activity = AndroidHost.launch()
        // The dialog's view must exist before finishLoginPage reads its WebView.
        assertTrue(AndroidHost.runUntil { loginDialog(activity)?.view != null })
        finishLoginPage(activity)
        // The set {1, 2, 5} shows that issue 2, granted to role B only, has been unlocked.
        assertTrue(AndroidHost.runUntil { library() == setOf(1L, 2L, 5L) })
    }

    @Test
    @Config(qualifiers = "mcc911")
    fun openIdLoginStoresTokensAndLoadsTheRolesLibrary() {
        val activity = AndroidHost.launch()
        // Before signing in, only the public issues {1, 5} are listed while the dialog is shown.
        assertTrue(AndroidHost.runUntil { library() == setOf(1L, 5L) && loginDialog(activity)?.view != null })
        finishLoginPage(activity)
        // The first argument prints the actual set if the wait times out.
        assertTrue(library().toString(), AndroidHost.runUntil { library() == setOf(1L, 2L, 5L) })
        assertEquals("openid-access", SharedPrefManager.getInstance(app).openIdOAuth.access_token)
        // The role comes from the roles list written into issue 2 in start().
        assertEquals("B", FulfillmentService.getService()!!.getUserRole())
    }

    @Test
    @Config(qualifiers = "mcc911", instrumentedPackages = ["retrofit2"], shadows = [OtherReadersTest.MainThreadCallbacks::class])
    fun loginOlderThanItsExpiryAsksAgainOnTheNextStart() {
        signInOnTheLoginPage()
        val login = LoginPreferences(app)
        // Moves the stored expiry back by 15 days plus a minute, 1,296,060,000 ms in all.
        login.saveOAuthExpiryTime(login.oAuthExpiryTime - 15L * 24 * 3600 * 1000 - 60_000) // signed in 15 days and a minute ago
        val activity = AndroidHost.launch()
        // Once the library requests have ended (the issues of the last library listed), the role's issue is gone.
        assertTrue(AndroidHost.runUntil { loginDialog(activity)?.view != null && !FulfillmentService.getService()!!.isLibraryRequested && 5L in library() })
        // The condition is never true, so runUntil uses up its whole 500 limit; late library
        // answers get time to land, and the checks below see the settled state.
        AndroidHost.runUntil(500) { false }
        assertEquals(setOf(1L, 5L), library())
        // The expired login has cleared the OpenID token and returned the role to "Public".
        assertNull(SharedPrefManager.getInstance(app).openIdOAuth.access_token)
        assertEquals("Public", FulfillmentService.getService()!!.getUserRole())
    }

    @Test
    @Config(qualifiers = "mcc910")
    fun failedTokenRequestLeavesTheUserSignedOut() {
        val activity = AndroidHost.launch()
        assertTrue(AndroidHost.runUntil { loginDialog(activity)?.view != null })
        finishLoginPage(activity, "stale-code")
        // `!= true` also holds when the fragment or its dialog is already gone.
        assertTrue(AndroidHost.runUntil { loginDialog(activity)?.dialog?.isShowing != true })
        assertEquals(activity.getString(R.string.revoke_error), ShadowToast.getTextOfLatestToast())
        // On this OAuth brand the plain oAuth entry is checked, not the OpenID one.
        assertNull(SharedPrefManager.getInstance(app).oAuth.access_token)
        assertEquals(setOf(1L, 5L), library())
    }

    /** The universal-link brand (mcc913, OpenID): a signed-in user opens the app through a link to an issue. */
    @Test
    @Config(qualifiers = "mcc913")
    fun universalLinkOpensItsDownloadedIssueForASignedInUser() {
        signInOnTheLoginPage()
        AndroidHost.downloadedIssue(1)
        // Uri.encode escapes the whole inner URL, so its "?", "=" and "&" stay inside the link
        // parameter; for id 99 the parameter reads
        // https%3A%2F%2Fbrand.example%2Fissue%3Fproduct_id%3D99%26product_type%3Dissue.
        val open = { id: Int ->
            val link = Uri.parse("https://brand.page.link/?link=" + Uri.encode("https://brand.example/issue?product_id=$id&product_type=issue"))
            // the last start's late library answers (a dead process's on a device) reach no activity, so they cannot read this link
            IssueManager.getInstance()!!.mActivity = null
            val activity = AndroidHost.launch(link = link) as FragmentActivity
            // the role's library is listed and the pending link has been read (and cleared)
            assertTrue(AndroidHost.runUntil { library() == setOf(1L, 2L, 5L) && DeepLinkingSharedPref.getInstance(app).productId == null })
            activity.supportFragmentManager
        }
        // An id the library does not hold leaves the library shown (before any issue was read: the next start reopens that).
        val unknown = open(99)
        // No reader fragment was added for the unknown id.
        assertNull(unknown.findFragmentByTag(app.getString(R.string.nowreading_title)))
        assertTrue(unknown.findFragmentByTag(app.getString(R.string.issues_title))!!.isVisible)
        // the reader opens on the main thread after the library's thread has read the link
        val read = open(1)
        // The reader is polled for rather than asserted at once, because it is added on a later
        // main-thread pass.
        assertTrue(AndroidHost.runUntil { read.findFragmentByTag(app.getString(R.string.nowreading_title)) is ContentFragment })
    }

    /** A signed-in consultant of role B, logged in [ageMs] ago (logins last 15 days). */
    private fun signedIn(ageMs: Long) {
        // These writes happen before any launch, so the app's first read already finds a signed-in
        // role B user.
        SharedPrefManager.getInstance(app).saveOAuth(OAuth("oauth-access", 3600, "oauth-refresh", "ck-1", "mac-1", "profile"))
        // The expiry is now + 15 days − ageMs, so signedIn(0) gives a full 15-day login.
        LoginPreferences(app).saveOAuthExpiryTime(System.currentTimeMillis() + 15L * 24 * 3600 * 1000 - ageMs)
        ManageOAuth.getInstance(app).saveOAuthUserRole("B")
    }

    @Test
    @Config(qualifiers = "mcc910")
    fun fingerprintGuardsTheLoginAndItsCancelLogsOutToPublic() {
        signedIn(0)
        // Hardware present, one enrolled fingerprint and the permission granted below are the
        // conditions under which this test expects the fingerprint dialog.
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val activity = AndroidHost.launch() as FragmentActivity
        val fingerprint = { activity.supportFragmentManager.findFragmentByTag("FingerPrintAuthenticationDialog") }
        // Both conditions are awaited, so the cancel below happens while the signed-in library {1,
        // 2, 5} is listed.
        assertTrue(AndroidHost.runUntil { fingerprint()?.view != null && library() == setOf(1L, 2L, 5L) })
        fingerprint()!!.requireView().findViewById<android.view.View>(R.id.cancel_button).performClick()
        // Cancelling drops issue 2 and brings the login dialog back.
        assertTrue(library().toString(), AndroidHost.runUntil { library() == setOf(1L, 5L) && loginDialog(activity) != null })
        assertNull(SharedPrefManager.getInstance(app).oAuth.access_token)
        assertEquals("Public", FulfillmentService.getService()!!.getUserRole())
    }

    @Test
    @Config(qualifiers = "mcc910")
    fun myAccountLinksSignInAndOut() {
        // No sign-in happens first, so the public library {1, 5} is awaited before the account
        // screen is used.
        val activity = AndroidHost.launch() as WhiteLabelActivity
        assertTrue(AndroidHost.runUntil { library() == setOf(1L, 5L) })
        // Each call shows the account screen, checks that it loaded the server's account page,
        // hands the WebView client a custom-scheme link and waits until the issues screen is
        // visible again.
        val account = { link: String ->
            activity.switchVisibleFragment(activity.getString(R.string.myaccount_title), 0)
            val webView = activity.findViewById<WebView>(R.id.myaccount_webview)
            assertTrue(shadowOf(webView).lastLoadedUrl, shadowOf(webView).lastLoadedUrl.startsWith(server.baseUrl + "account?"))
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
            assertTrue(AndroidHost.runUntil { activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.issues_title))?.isVisible == true })
        }
        account("alvavex://myaccountview/login/session-9")
        // The session token is the last path segment of the login link.
        assertEquals("session-9", FulfillmentService.getService()!!.getSessionToken())
        account("alvavex://myaccountview/logout")
        assertNull(FulfillmentService.getService()!!.getSessionToken())
    }

    /** The initial page's form sent with [password] as the WebView sends it, its redirect followed; the page's answer. */
    private fun submitInitialPage(activity: Activity, password: String): String {
        val webView = loginWebView(activity)
        val page = shadowOf(webView).lastLoadedUrl
        // doOutput makes the connection send a POST, and redirects are not followed so the
        // Location header can be read.
        val post = (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; doOutput = true }
        // The "@" of the e-mail is sent form-encoded as %40.
        post.outputStream.use { it.write("email=reader%40example.com&password=$password".toByteArray()) }
        val end = post.getHeaderField("Location")
        // With no Location header (e.g. a wrong password), the client gets no override and the
        // page itself is finished again, so the dialog stays open.
        if (end != null) shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, end)
        takePage(webView, end ?: page)
        // The body of the POST's response is returned so the caller can look for the page's error
        // text.
        return post.inputStream.bufferedReader().readText()
    }

    /** The initial-page brand (mcc914), log-out type 2: a new user signs in on the initial page, and an item action first checks that session's access. */
    @Test
    @Config(qualifiers = "mcc914")
    fun aNewUserSignsInOnTheInitialPageAndItemActionsCheckThatSession() {
        // If config.json lacks the exact text "logoutType": 0, nothing changes and the wait for
        // logoutType == 2 below times out.
        File(data, "config.json").apply { writeText(readText().replace("\"logoutType\": 0", "\"logoutType\": 2")) }
        // The device id is set before launch so it reaches the initial page's URL, checked on the
        // next lines.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        val activity = AndroidHost.launch()
        assertTrue(AndroidHost.runUntil { loginDialog(activity)?.view != null })
        val page = shadowOf(loginWebView(activity)).lastLoadedUrl
        assertTrue(page, page.startsWith("http://127.0.0.1:8765/login/initial_page?") && "hardware_id=device-7" in page)
        assertTrue(submitInitialPage(activity, "wrong").contains("Wrong e-mail address or password."))
        // A failed form leaves the dialog showing.
        assertTrue(loginDialog(activity)!!.dialog!!.isShowing)
        submitInitialPage(activity, "reader-password")
        val download = { AndroidHost.itemButton(activity, "Spring Issue", R.id.download_button) }
        // The dialog is gone and the item list is built, and the app has stored logout type 2 from
        // the edited config.
        assertTrue(AndroidHost.runUntil { loginDialog(activity) == null && download() != null && LogoutPreferences(app).logoutType == 2 })
        download()!!.performClick()
        // the session stands (the stand-in issued it), so the download goes on: on mobile data, it asks first
        assertTrue(AndroidHost.runUntil { shadowOf(activity).nextStartedActivity?.component?.className == DownloadAlertActivity::class.java.name })
    }

    @Test
    @Config(qualifiers = "mcc914")
    fun anItemActionOfARevokedSessionStartsAgainOnTheLoginPage() { // log-out type 2: access is checked first
        // Same config edit as the previous test, so access is checked before an item action.
        File(data, "config.json").apply { writeText(readText().replace("\"logoutType\": 0", "\"logoutType\": 2")) }
        LoginPreferences(app).saveSessionToken("session-revoked") // kept from an earlier run; the stand-in did not issue it
        val activity = AndroidHost.launch()
        val download = { AndroidHost.itemButton(activity, "Spring Issue", R.id.download_button) }
        assertTrue(AndroidHost.runUntil { download() != null && LogoutPreferences(app).logoutType == 2 })
        // A saved session token alone starts the app without the login dialog.
        assertNull(loginDialog(activity))
        val resumed = { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED) }
        // A snapshot taken before the click lets the activity recreated by the click be found as
        // the list difference.
        val before = resumed().toList()
        download()!!.performClick()
        // The screen starts again (the activity recreated) on the login page.
        assertTrue(AndroidHost.runUntil { (resumed() - before).any { loginDialog(it)?.view != null } })
        // The rejected session token has been cleared.
        assertNull(FulfillmentService.getService()!!.getSessionToken())
    }

    /** Log-out type 1: the menu's Log out (on a screen other than the library) drops the session, so the next start is on the initial page. */
    @Test
    @Config(qualifiers = "mcc914")
    fun logOutFromTheMenuBringsTheInitialPageBackAtTheNextStart() {
        // Both replacements act on this test's copy only: logout is enabled in the menu, and the
        // logout type is set to 1.
        File(data, "config.json").apply { writeText(readText().replace("\"logout_enabled\": false", "\"logout_enabled\": true").replace("\"logoutType\": 0", "\"logoutType\": 1")) }
        val activity = AndroidHost.launch() as WhiteLabelActivity
        assertTrue(AndroidHost.runUntil { loginDialog(activity)?.view != null })
        submitInitialPage(activity, "reader-password")
        assertTrue(AndroidHost.runUntil { loginDialog(activity) == null && library() == setOf(1L, 5L) })
        // The library screen is left first, since the test is about logging out from another
        // screen.
        activity.switchVisibleFragment(activity.getString(R.string.help_title), 0)
        AndroidHost.clickMenuItem(activity, R.id.logoutActionItem)
        // the screen starts again (the activity recreated) on the login page, and so does the next start
        assertTrue(AndroidHost.runUntil { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).any { it !== activity && loginDialog(it)?.view != null } })
        // A fresh launch must also start on the login page, proving the session was dropped for
        // good.
        val next = AndroidHost.launch()
        assertTrue(AndroidHost.runUntil { loginDialog(next)?.view != null })
    }
}
