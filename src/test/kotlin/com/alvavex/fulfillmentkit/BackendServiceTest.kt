package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.Banner
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.stubserver.FulfillmentStubServer
import com.google.gson.GsonBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.zip.ZipInputStream

/** Reads the library and its issues from the fulfilment server stand-in through BackendService. */
class BackendServiceTest {
    private val server = FulfillmentStubServer(0, File(FulfillmentStubServer.DATA)).start()

    private val backend: BackendService = Retrofit.Builder().baseUrl(server.baseUrl)
        .addConverterFactory(GsonConverterFactory.create(
            GsonBuilder().registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe()).create()))
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build().create(BackendService::class.java)

    @After
    fun stop() = server.stop()

    @Test
    fun readsLibraryAndIssues() {
        val library = backend.getLibraryCall(null).execute().body()!!
        assertEquals(listOf(1L, 2L), library.available_issues)
        assertEquals(listOf(1L), library.entitlements)
        assertEquals(server.baseUrl + "issues/1/cover.png?banner=1", library.banners[0].image)

        val issues = backend.getIssues(FulfillmentKitUtil.getCommaSeparatedList(library.available_issues))
            .toBlocking().single().sortedBy { it.id }
        assertEquals(listOf("Spring Issue", "Summer Issue"), issues.map { it.title })
        assertEquals("svenbenny.issue.2", issues[1].product_identifiers["google"])

        val archive = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(issues[0].content_url).build())
            .execute().body!!.byteStream()
        val entries = ZipInputStream(archive).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue(entries.containsAll(listOf("issue.xml", "verticals/v1/vertical.xml", "verticals/v1/assets/page1.png")))

        assertEquals(403, backend.verifyGooglePurchaseCall(mapOf("google_receipt" to "{}")).execute().code())
        assertTrue(server.requests.single().startsWith("purchases/google "))
    }
}
