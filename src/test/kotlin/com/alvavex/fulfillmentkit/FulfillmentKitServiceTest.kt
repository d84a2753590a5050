package com.alvavex.fulfillmentkit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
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
    private val server = FulfillmentStubServer(0, File(FulfillmentStubServer.DATA)).start()
    private val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData

    @Before fun pointAtStandIn() = metaData.putString("alvavex_api_url", server.baseUrl)

    @After fun stop() = server.stop()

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

    private fun FulfillmentKitService.libraryAndIssues(): Pair<Library, List<Issue>> {
        val library = requestLibrary().toBlocking().single()
        return library to requestIssues(library.available_issues).toList().toBlocking().single().flatMap { it!!.filterNotNull() }
    }

    @Test fun readsFromTheStandInThenFromItsCacheThenFails() {
        val service = bind()
        assertEquals(1, service.requestApplicationConfig().toBlocking().single().max_issue_request_size)
        val (library, issues) = service.libraryAndIssues()
        assertEquals(listOf(1L, 2L), library.available_issues)
        assertEquals(listOf(1L), library.entitlements)
        assertEquals(server.baseUrl + "issues/1/cover.png?banner=1", library.banners[0].image)
        assertEquals(listOf("Spring Issue", "Summer Issue"), issues.map { it.title })
        assertEquals("svenbenny.issue.2", issues[1].product_identifiers["google"])
        assertTrue(File(app.cacheDir, "FulfillmentKit/issues/2.json").isFile)

        assertEquals(403, service.verifyGooglePurchase("issue", "{}", "sig").toBlocking().single()!!.code())
        assertEquals(201, service.updateRegistrationId("push-1").toBlocking().single()!!.code())
        assertEquals(201, service.notifyDownloadComplete(2, 7).toBlocking().single()!!.code())
        assertEquals(listOf("purchases/google", "registration", "issues/2/download_complete"), server.requests.map { it.substringBefore(' ') })

        server.stop()
        val (cachedLibrary, cachedIssues) = service.libraryAndIssues()
        assertEquals(library.available_issues, cachedLibrary.available_issues)
        assertEquals(library.banners[0].image, cachedLibrary.banners[0].image)
        assertEquals(issues.map { it.title }, cachedIssues.map { it.title })

        service.getCache()!!.clear()
        assertTrue(assertThrows(RuntimeException::class.java) { service.requestLibrary().toBlocking().single() }.cause is FileNotFoundException)
    }

    @Test fun missingMetaDataFails() {
        metaData.remove("alvavex_api_key")
        val e = assertThrows(IllegalStateException::class.java) { AndroidHost.bindServices(FulfillmentKitService::class.java) }
        assertEquals("alvavex_api_key, alvavex_api_url, and alvavex_brand_id must be in manifest metadata", e.message)
    }
}
