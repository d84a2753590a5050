package com.calravik.retail.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.calravik.retail.android.internal.service.AppSettings
import com.calravik.retail.android.internal.service.database.DatabaseProvider
import com.calravik.retail.android.internal.service.database.SentHistoryStore
import com.calravik.stubserver.PlotStubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Drives PlotBackgroundService through its intents against the SDK server stub (plotconfig.json: port 8089). */
@RunWith(RobolectricTestRunner::class)
class PlotBackgroundServiceTest {
    companion object {
        lateinit var server: PlotStubServer

        @BeforeClass @JvmStatic fun startServer() {
            server = PlotStubServer(8089, "stub-public-token").start()
            server.addGeofence("shop-1", 52.0, 4.0, 100, "Welcome to the shop", "https://example.com/offer")
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private lateinit var service: ServiceController<PlotBackgroundService>
    private var requestsBefore = 0

    @Before fun initFromPlotConfig() {
        server.setFailing(false)
        requestsBefore = server.requests.size
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        Plot.init(app)
        service = Robolectric.buildService(PlotBackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun newRequests() = server.requests.drop(requestsBefore)

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Reports the location until the engine has matched it and the service stops itself. */
    private fun locate(latitude: Double, longitude: Double) = waitFor("the location update to finish") {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 10f; time = System.currentTimeMillis()
        })
        shadowOf(service.get()).isStoppedBySelf
    }

    private fun disable() = service.withIntent(Intent(app.packageName + ".plot.internal.stop_service")).startCommand(0, 2)

    @Test fun initStoresTheConfigurationAndEnables() {
        waitFor("the init intent to be applied") { AppSettings(app).publicToken.getOrElse("") == "stub-public-token" }
        assertTrue(Plot.isEnabled())
    }

    @Test fun locationInsideGeofenceShowsRecordsAndUploadsNotification() {
        locate(52.0003, 4.0)
        val shown = shadowOf(notifications).allNotifications
        assertEquals(1, shown.size)
        assertEquals("Welcome to the shop", shown[0].extras.getCharSequence("android.text").toString())
        val sent = SentHistoryStore(DatabaseProvider(app, "_plot")).allNotifications
        assertEquals(listOf("shop-1"), sent.map { it.id })
        assertTrue(newRequests()[0].startsWith("storeEventsAndLoadNotifications") && "location_acquired" in newRequests()[0])
        disable()
        waitFor("the sent event to be uploaded") { newRequests().any { it.startsWith("storeEvents ") && "notification_sent" in it } }
    }

    @Test fun locationOutsideGeofenceShowsNothing() {
        locate(52.1, 4.0)
        assertTrue(newRequests().any { it.startsWith("storeEventsAndLoadNotifications") })
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertTrue(SentHistoryStore(DatabaseProvider(app, "_plot")).allNotifications.isEmpty())
    }

    @Test fun serverErrorKeepsEventsForNextSync() {
        server.setFailing(true)
        locate(52.0003, 4.0)
        assertTrue(newRequests().isEmpty())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        server.setFailing(false)
        disable()
        waitFor("the kept events to be uploaded") {
            newRequests().any { it.startsWith("storeEvents ") && "location_acquired" in it && "\"error\"" in it }
        }
    }
}
