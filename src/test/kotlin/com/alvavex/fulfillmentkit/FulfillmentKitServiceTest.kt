/*
 * Binds FulfillmentKitService with its API URL meta-data pointed at a FulfillmentStubServer
 * started for each test. One test reads the config, library, issues, subscriptions and categories,
 * then checks that the three posting calls reach the server in order. It then shows that the same
 * answers come from the cache once the server is stopped, even in a freshly bound service, and
 * that clearing the cache makes reads fail. The other test shows that binding without the key
 * meta-data throws.
 */
package com.alvavex.fulfillmentkit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/** Binds FulfillmentKitService against the fulfilment server stand-in (meta-data alvavex_api_url set to it). */
@RunWith(RobolectricTestRunner::class)
class FulfillmentKitServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; baseUrl then reports the one chosen.
     */
    private val server = FulfillmentStubServer(0, File(FulfillmentStubServer.DATA)).start()
    private val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData

    /**
     * Must run before bind, because the service reads this meta-data when it is created.
     */
    @Before fun pointAtStandIn() = metaData.putString("alvavex_api_url", server.baseUrl)

    /**
     * Also runs for the test that never binds, since every instance starts a server.
     */
    @After fun stop() = server.stop()

    /**
     * bindServices registers the service with Robolectric first. Idling the main looper then
     * delivers onServiceConnected, and the !! fails if the connection never arrived.
     */
    private fun bind(): FulfillmentKitService {
        AndroidHost.bindServices(FulfillmentKitService::class.java)
        var service: FulfillmentKitService? = null
        app.bindService(Intent(app, FulfillmentKitService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = (binder as FulfillmentKitService.FulfillmentKitBinder).service
            }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        shadowOf(Looper.getMainLooper()).idle()
        return service!!
    }

    /** The config's issue request size, the library's issue ids and banner, its issues, subscriptions and the categories. */
    private fun FulfillmentKitService.answers(): List<Any?> {
        // The library is fetched first because the issue and subscription requests take their ids
        // from it.
        val library = requestLibrary().toBlocking().single()
        // toBlocking().single() waits for each observable's only value; the issue stream may emit
        // several lists, so toList gathers them before flattening.
        return listOf(requestApplicationConfig().toBlocking().single().max_issue_request_size, library.available_issues, library.banners[0].image,
            requestIssues(library.available_issues).toList().toBlocking().single().flatMap { it!!.map { issue -> issue!!.title } },
            requestSubscriptions(library.available_subscription_products).toBlocking().single()!!.map { it!!.title },
            categories.toBlocking().single().categories.map { it.name })
    }

    @Test fun readsFromTheStandInThenFromItsCacheThenFails() {
        val service = bind()
        val answers = service.answers()
        assertEquals(listOf(1, listOf(1L, 2L, 5L), server.baseUrl + "issues/1/cover.png?banner=1", listOf("Spring Issue", "Summer Issue", "PDF Catalogue"),
            listOf("Svenbenny yearly"), listOf("Design", "Archive")), answers)
        // Issue 2's answer is stored under the cache directory, which is what the offline reads
        // below depend on.
        assertTrue(File(app.cacheDir, "FulfillmentKit/issues/2.json").isFile)

        assertEquals(403, service.verifyGooglePurchase("issue", "{}", "sig").toBlocking().single()!!.code())
        assertEquals(201, service.updateRegistrationId("push-1").toBlocking().single()!!.code())
        assertEquals(201, service.notifyDownloadComplete(2, 7).toBlocking().single()!!.code())
        // Only the text before the first space of each recorded request is compared, and exactly
        // these three requests are expected, in this order.
        assertEquals(listOf("purchases/google", "registration", "issues/2/download_complete"), server.requests.map { it.substringBefore(' ') })

        server.stop()
        assertEquals(answers, service.answers())
        // A new instance started offline (an app restart) answers from the cache alone, issues too.
        assertEquals(answers, bind().answers())

        // With the cache emptied and the server down, the library request must fail with a
        // RuntimeException caused by FileNotFoundException.
        service.getCache()!!.clear()
        assertTrue(assertThrows(RuntimeException::class.java) { service.requestLibrary().toBlocking().single() }.cause is FileNotFoundException)
    }

    @Test fun missingMetaDataFails() {
        // Removing the key alone is enough, and the message names all three required entries.
        metaData.remove("alvavex_api_key")
        val e = assertThrows(IllegalStateException::class.java) { AndroidHost.bindServices(FulfillmentKitService::class.java) }
        assertEquals("alvavex_api_key, alvavex_api_url, and alvavex_brand_id must be in manifest metadata", e.message)
    }
}
