package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.billingmanager.BillingManager
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Buying the summer issue from the library and restoring purchases: the Play Billing stand-in and the fulfilment server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class BillingTest {
    /**
     * The purchase the store returns. Passing the same JSON to acceptReceipt makes the server
     * accept it, and token-2 is the value searched for in the server's logged requests.
     */
    private val summerJson = """{"orderId":"GPA.2","productId":"svenbenny.issue.2","purchaseToken":"token-2","purchaseState":0,"acknowledged":false}"""
    /**
     * The issue shows this text as its buy button once the SKU details arrive, so its presence on
     * screen means the issue is still locked.
     */
    private val price = "€2.49"
    private lateinit var server: FulfillmentStubServer
    /**
     * A thread-safe list, so event delivery and the test's polling need no locking. It only ever
     * grows, so its size before a click tells whether a new result has come in.
     */
    private val results = CopyOnWriteArrayList<Int>()

    /**
     * The greenrobot EventBus finds subscriber methods by the name onEvent. This one is called for
     * each posted ProductPurchasedEvent while the test is registered.
     */
    fun onEvent(event: ProductPurchasedEvent) {
        results += event.mResult
    }

    /**
     * Order matters: billing state is cleared and the SKU is offered before the server starts and
     * before any launch, so the first library screen can already show the price.
     */
    @Before
    fun newProcess() {
        // As a new app process: no library or billing left by an earlier test in this sandbox (StoreManager initialises billing again).
        for (name in listOf("sBillingHandler", "sBillingDetailsListener", "sUpdateListener", "sPurchaseListener")) {
            BillingManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Together with the four nulled listeners, this forces BillingManager to set itself up
        // again against the BillingClient that was just reset.
        BillingManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(null, false)
        AndroidHost.newProcess()
        BillingClient.reset()
        // 2,490,000 micros is the €2.49 held in price. The SKU ID matches the productId in
        // summerJson.
        BillingClient.offer(SkuDetails("""{"productId":"svenbenny.issue.2","type":"inapp","price":"$price","price_amount_micros":2490000,"price_currency_code":"EUR"}"""))
        server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        EventBus.getDefault().register(this)
    }

    @After
    fun stop() {
        // The default EventBus is process-wide, so unregistering stops this finished test instance
        // from collecting later tests' events.
        EventBus.getDefault().unregister(this)
        server.stop()
    }

    /** Starts the app and waits for the summer issue's price from the store. */
    private fun start(): Activity {
        val activity = AndroidHost.launch()
        // If this fails, the message lists every text on screen. Seeing the price proves the SKU
        // details reached the library grid.
        assertTrue(AndroidHost.texts(activity.window.decorView).toString(), AndroidHost.runUntil { price in shown(activity) })
        return activity
    }

    private fun shown(activity: Activity) = AndroidHost.texts(activity.window.decorView)

    /**
     * Depth-first search that returns the first shown TextView whose whole text equals text.
     * Hidden views are skipped so an off-screen copy is never clicked.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Presses the summer issue's price (its buy button) and waits for the purchase's outcome. */
    private fun buy(activity: Activity): Int {
        // The list is counted here rather than cleared, so several buys in one test can each wait
        // for their own result.
        val before = results.size
        find(activity.window.decorView, price)!!.performClick()
        assertTrue(AndroidHost.runUntil { results.size > before })
        return results.last()
    }

    /**
     * Counts the Download labels on screen. An issue that becomes entitled raises this count by
     * one.
     */
    private fun downloads(activity: Activity) = shown(activity).count { it == activity.getString(R.string.button_download) }

    @Test
    fun purchasesThatEndUnpaidLeaveTheIssueLocked() {
        val activity = start()
        val downloads = downloads(activity)
        // No answer was queued with answerNextPurchase, and the test expects RESULT_ERROR for that
        // case.
        assertEquals("unpaid", StoreManager.RESULT_ERROR, buy(activity))
        BillingClient.answerNextPurchase(BillingClient.BillingResponseCode.USER_CANCELED, null)
        assertEquals("cancelled", StoreManager.RESULT_USER_CANCELED, buy(activity))
        BillingClient.answerNextPurchase(BillingClient.BillingResponseCode.OK, Purchase(summerJson, "signature"))
        // The store answers OK, but the server was never given summerJson, so the receipt check
        // fails.
        assertEquals("receipt rejected", StoreManager.RESULT_VERIFICATION_FAILED, buy(activity))
        // A condition that never holds turns runUntil into a two-second wait. This gives any late
        // entitlement time to appear before the test checks that none did.
        AndroidHost.runUntil(2_000) { false }
        assertTrue(price in shown(activity))
        assertEquals(downloads, downloads(activity))
    }

    @Test
    fun boughtIssueIsEntitledAfterServerVerification() {
        // The receipt is accepted before launch so it is ready when the purchase's verification
        // request arrives.
        server.acceptReceipt(summerJson)
        BillingClient.answerNextPurchase(BillingClient.BillingResponseCode.OK, Purchase(summerJson, "signature"))
        val activity = start()
        val downloads = downloads(activity)
        assertEquals(StoreManager.RESULT_SUCCESSFUL, buy(activity))
        // A purchases/google request that carries token-2 shows the receipt went to the server.
        assertTrue(server.requests.toString(), server.requests.any { it.startsWith("purchases/google") && "token-2" in it })
        assertTrue(shown(activity).toString(), AndroidHost.runUntil { price !in shown(activity) && downloads(activity) == downloads + 1 })
    }

    @Test
    fun restoreBringsBackAnOwnedIssue() {
        server.acceptReceipt(summerJson)
        val activity = start()
        val downloads = downloads(activity)
        // The purchase is owned only after the library has shown the price, so the issue starts
        // locked and only Restore can unlock it.
        BillingClient.own(Purchase(summerJson, "signature"))
        assertTrue(shadowOf(activity).clickMenuItem(R.id.restore))
        // Entitled, the issue shows Download in the grid and also joins the My issues tab.
        assertTrue(shown(activity).toString(), AndroidHost.runUntil(30_000) { price !in shown(activity) && downloads(activity) > downloads })
        assertTrue(server.requests.toString(), server.requests.any { it.startsWith("purchases/google") && "token-2" in it })
    }

    /** The yearly subscription on offer, bought from the grid: verified by the server as a subscription, then the library is fetched again. */
    @Test
    @Config(instrumentedPackages = ["retrofit2"], shadows = [OtherReadersTest.MainThreadCallbacks::class])
    fun boughtSubscriptionIsVerifiedAndTheLibraryRequestedAgain() {
        // The same shape as summerJson, with its own order, product and token.
        val yearly = """{"orderId":"GPA.3","productId":"svenbenny.sub.yearly","purchaseToken":"token-3","purchaseState":0,"acknowledged":false}"""
        BillingClient.offer(SkuDetails("""{"productId":"svenbenny.sub.yearly","type":"subs","price":"€19.99","price_amount_micros":19990000,"price_currency_code":"EUR"}"""))
        server.acceptReceipt(yearly)
        BillingClient.answerNextPurchase(BillingClient.BillingResponseCode.OK, Purchase(yearly, "signature"))
        val activity = start()
        assertTrue(shown(activity).toString(), AndroidHost.runUntil { "€19.99" in shown(activity) })
        // Keeps the current library object, so a different reference later shows that the library
        // was fetched again.
        val library = FulfillmentService.getService()!!.mLibrary
        find(activity.window.decorView, "€19.99")!!.performClick()
        assertTrue(AndroidHost.runUntil { results.isNotEmpty() })
        assertEquals(StoreManager.RESULT_SUCCESSFUL, results.last())
        // The logged request must carry token-3 and be marked as a subscription.
        assertTrue(server.requests.toString(), server.requests.any { it.startsWith("purchases/google") && "token-3" in it && "\"purchase_type\":\"subscription\"" in it })
        assertTrue(AndroidHost.runUntil { FulfillmentService.getService()!!.mLibrary !== library })
    }
}
