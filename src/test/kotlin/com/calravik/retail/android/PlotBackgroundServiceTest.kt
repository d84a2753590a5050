/*
 * Drives PlotBackgroundService with the SDK's Intents and simulated locations against a
 * PlotStubServer on port 8089. The server is started once per class with a notification geofence
 * and a geotrigger geofence. Each test records the server's request count so that newRequests sees
 * only its own uploads. Plot.init starts the service, whose Intent is replayed into a
 * ServiceController. The tests report locations until the service stops itself and then check
 * notifications, the sent history database, broadcasts, alarms, pending intents, log files and
 * host services registered in the package manager. waitFor drives every wait by idling the main
 * looper and sleeping.
 */
package com.calravik.retail.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcelable
import com.calravik.retail.android.internal.matching.BasicNotificationService
import com.calravik.retail.android.internal.matching.Task
import com.calravik.retail.android.internal.service.AppSettings
import com.calravik.retail.android.internal.service.database.DatabaseProvider
import com.calravik.retail.android.internal.service.database.SentHistoryStore
import com.calravik.retail.android.internal.util.Absent
import com.calravik.retail.android.internal.util.Present
import com.calravik.stubserver.PlotStubServer
import injection.AppComponent
import injection.ComponentWrapper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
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
import org.robolectric.util.ReflectionHelpers

/** Drives PlotBackgroundService through its intents against the SDK server stub (plotconfig.json: port 8089). */
@RunWith(RobolectricTestRunner::class)
class PlotBackgroundServiceTest {
    companion object {
        /**
         * One server for the whole class; tests differ only by setFailing and by beacons they add
         * and clear.
         */
        lateinit var server: PlotStubServer

        @BeforeClass @JvmStatic fun startServer() {
            server = PlotStubServer(8089, "stub-public-token").start()
            // Both geofences have radius 100; gate-1 is added with "geotrigger", so it is recorded
            // as a geotrigger and shows no notification.
            server.addGeofence("shop-1", 52.0, 4.0, 100, "Welcome to the shop", "https://example.com/offer")
            server.addGeofence("gate-1", 53.0, 5.0, 100, "Gate", "gate-data", "geotrigger")
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private lateinit var service: ServiceController<PlotBackgroundService>
    /**
     * The request count at test start; newRequests drops that many, so uploads from earlier tests
     * are ignored.
     */
    private var requestsBefore = 0

    @Before fun initFromPlotConfig() {
        // Reset in case an earlier test left the server failing.
        server.setFailing(false)
        requestsBefore = server.requests.size
        // Location permissions and an enabled network provider are set before Plot.init.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        Plot.init(app)
        // Plot.init starts the service; the started Intent is replayed into a ServiceController
        // with startId 1.
        service = Robolectric.buildService(PlotBackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun newRequests() = server.requests.drop(requestsBefore)

    /**
     * Polls for up to 20 s, idling the main looper and sleeping 20 ms each round so background
     * threads can progress, and throws IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A fresh network fix with 10 m accuracy, stamped now so it is not treated as old.
     */
    private fun report(latitude: Double, longitude: Double) = shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 10f; time = System.currentTimeMillis()
    })

    /** Reports the location until the engine has matched it and the service stops itself. */
    private fun locate(latitude: Double, longitude: Double) = waitFor("the location update to finish") {
        // The location is reported on every poll because the service may start listening after the
        // first report.
        report(latitude, longitude)
        shadowOf(service.get()).isStoppedBySelf
    }

    private fun disable() = send("stop_service")

    /**
     * SDK actions are the package name plus ".plot.internal." plus the name; these commands use
     * startId 2.
     */
    private fun send(action: String) = service.withIntent(Intent(app.packageName + ".plot.internal." + action)).startCommand(0, 2)

    /**
     * The last matching broadcast, or null if none was sent yet.
     */
    private fun broadcast(action: String) = shadowOf(app).broadcastIntents.lastOrNull { it.action == app.packageName + ".plot.internal." + action }

    /** The service intent the SDK (or an alarm of it) started last that matches. */
    private fun started(matches: (Intent) -> Boolean) = generateSequence { shadowOf(app).nextStartedService }.toList().last(matches)

    /**
     * Opens the SDK's "_plot" database to read the sent notifications and geotriggers.
     */
    private fun history() = SentHistoryStore(DatabaseProvider(app, "_plot"))

    @Test fun initStoresTheConfigurationAndEnables() {
        // Waits until the init Intent has stored the public token the server was started with.
        waitFor("the init intent to be applied") { AppSettings(app).publicToken.getOrElse("") == "stub-public-token" }
        assertTrue(Plot.isEnabled())
    }

    @Test fun locationInsideGeofenceShowsRecordsAndUploadsNotification() {
        // 52.0003 lies 0.0003° north of shop-1, about 33 m, inside its 100 m radius; 52.1 in other
        // tests is about 11 km away.
        locate(52.0003, 4.0)
        val shown = shadowOf(notifications).allNotifications
        assertEquals(1, shown.size)
        assertEquals("Welcome to the shop", shown[0].extras.getCharSequence("android.text").toString())
        val sent = history().allNotifications
        assertEquals(listOf("shop-1"), sent.map { it.id })
        // The first upload of the test carries the location_acquired event.
        assertTrue(newRequests()[0].startsWith("storeEventsAndLoadNotifications") && "location_acquired" in newRequests()[0])
        // Stopping the service is what sends the notification_sent event in a storeEvents request.
        disable()
        waitFor("the sent event to be uploaded") { newRequests().any { it.startsWith("storeEvents ") && "notification_sent" in it } }
    }

    @Test fun locationOutsideGeofenceShowsNothing() {
        locate(52.1, 4.0)
        assertTrue(newRequests().any { it.startsWith("storeEventsAndLoadNotifications") })
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertTrue(history().allNotifications.isEmpty())
    }

    @Test fun aSyncAnsweredForTheTokenBeforeKeepsTheStoredGeofences() {
        locate(52.1, 4.0)
        // The service's dependency component is read by reflection to reach its stores and
        // executor.
        val component = ReflectionHelpers.getField<ComponentWrapper>(service.get(), "component").appComponent
        val stored = component.geofenceStore.getGeofences(false)
        assertTrue(stored.isNotEmpty())
        // The token changed while this sync was out, so its answer carries the token before.
        (component.notificationManager as BasicNotificationService).onSuccess(emptySet(), emptyList(), Absent.instance(), Absent.instance(),
            Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance(), Absent.instance(), Present("token-before"))
        var handled = false
        // A marker task queued after the answer; once it runs, the test treats the answer as
        // handled.
        component.executor.execute(Task { handled = true })
        waitFor("the answer to be handled") { handled }
        assertEquals(stored, component.geofenceStore.getGeofences(false))
    }

    @Test fun serverErrorKeepsEventsForNextSync() {
        server.setFailing(true)
        locate(52.0003, 4.0)
        // While failing, the server records no requests, and no notification is shown.
        assertTrue(newRequests().isEmpty())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        server.setFailing(false)
        disable()
        waitFor("the kept events to be uploaded") {
            // The events kept from the failed sync must be uploaded later, with an "error" entry.
            newRequests().any { it.startsWith("storeEvents ") && "location_acquired" in it && "\"error\"" in it }
        }
    }

    /** Asks the service for its sent history of one kind, then to clear it; answers the listed items. */
    private fun <T : Parcelable> listAndClear(kind: String): List<T> {
        // The list is requested first and clear is sent only after its response broadcast is seen,
        // so the returned items are from before the clear.
        send("list_sent_$kind")
        waitFor("the sent list") { broadcast("list_sent_${kind}_response") != null }
        send("clear_sent_$kind")
        return broadcast("list_sent_${kind}_response")!!.getParcelableArrayListExtra<T>("value")!!
    }

    @Test fun sentNotificationsAreListedAndCleared() {
        locate(52.0003, 4.0)
        assertEquals(listOf("shop-1" to "Welcome to the shop"), listAndClear<SentNotification>("notifications").map { it.id to it.message })
        waitFor("the sent notifications to be cleared") { history().allNotifications.isEmpty() }
    }

    @Test fun sentGeotriggersAreListedAndCleared() {
        locate(53.0003, 5.0)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertEquals(listOf("gate-1" to "Gate"), listAndClear<SentGeotrigger>("geotriggers").map { it.id to it.name })
        waitFor("the sent geotriggers to be cleared") { history().allGeotriggers.isEmpty() }
    }

    @Test fun watchdogRestartsLocationRequests() {
        locate(52.1, 4.0)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The single scheduled alarm whose Intent action ends with ".plot.internal.watchdog".
        val watchdog = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action!!.endsWith(".plot.internal.watchdog") }
        // 900,000 ms is a 15-minute interval.
        assertEquals(900_000L, watchdog.intervalMs)
        // The last request is set 1,000,000 ms back, longer than that interval, so the watchdog
        // finds it stale.
        AppSettings(app).setLastRequestTime(System.currentTimeMillis() - 1_000_000)
        alarms.fireAlarm(watchdog)
        // Firing the alarm starts a service Intent; that Intent is delivered to the service with
        // startId 3.
        service.withIntent(started { it.action == shadowOf(watchdog.operation).savedIntent.action }).startCommand(0, 3)
        waitFor("a location request of the watchdog") { report(52.0003, 4.0); shadowOf(notifications).allNotifications.isNotEmpty() }
        // The update time must fall within the last 60 s.
        waitFor("the request time to be renewed") { AppSettings(app).lastLocationUpdateTime.get() > System.currentTimeMillis() - 60_000 }
    }

    @Test fun stoppingCancelsTheScheduledLocationRequest() {
        locate(52.1, 4.0)
        // With FLAG_NO_CREATE, getService returns null if no matching PendingIntent exists, so
        // request() tells whether the location request is still scheduled.
        fun request() = PendingIntent.getService(app, 0, Intent(app.packageName + ".plot.internal.location_request", null, app, PlotBackgroundService::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        assertTrue(request() != null)
        disable()
        waitFor("the location request to be cancelled") { request() == null }
    }

    @Test fun debugLogIsWrittenAndCollected() {
        locate(52.0003, 4.0)
        val log = File(app.filesDir, "plot_" + SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date()) + ".log")
        waitFor("the file log") { log.exists() && "Got location: 52.000300,4.000000" in log.readText() }
        val collected = GZIPInputStream(AppComponent(app, false).fileLogger.collectLog().inputStream()).reader().readText()
        assertTrue("plot_status: enabled" in collected && "plot_version: 1.15.1" in collected)
        assertTrue("Got location: 52.000300,4.000000" in collected)
    }

    /** A host's filter: records what it is given and lets everything through. */
    class RecordingFilter : NotificationFilter() {
        /**
         * Records the notifications it receives and returns the same list, so nothing is filtered
         * out.
         */
        override fun filterNotifications(notifications: List<FilterableNotification>) = notifications.also { filtered += it }
        /**
         * Kept in a companion object because Robolectric creates the service instance; tests clear
         * it first.
         */
        companion object { val filtered = mutableListOf<FilterableNotification>() }
    }

    @Test fun registeredNotificationFilterGetsTheNotificationBeforeItIsShown() {
        RecordingFilter.filtered.clear()
        // Registers RecordingFilter as a service of this package, so the SDK can find a host
        // filter.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply { name = RecordingFilter::class.java.name; packageName = app.packageName })
        locate(52.0003, 4.0)
        // Nothing is shown until the filter service has run.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        val filterIntent = started { it.component?.className == RecordingFilter::class.java.name }
        val show = Intent("com.calravik.retail.android.plot.ShowNotifications")
        // Binding to PlotBackgroundService with the ShowNotifications Intent returns the service's
        // own binder, which the filter uses to hand back its result.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlotBackgroundService::class.java), service.get().onBind(show))
        Robolectric.buildService(RecordingFilter::class.java, filterIntent).create().startCommand(0, 1)
        assertEquals(listOf("shop-1"), RecordingFilter.filtered.map { it.id })
        waitFor("the filtered notification to be shown and recorded") {
            shadowOf(notifications).allNotifications.isNotEmpty() && history().allNotifications.map { it.id } == listOf("shop-1")
        }
    }

    /** A host's geotrigger handler: records what it is given and handles it all. */
    class RecordingHandler : GeotriggerHandler() {
        override fun handleGeotriggers(geotriggers: List<Geotrigger>) = geotriggers.also { handled += it }
        companion object { val handled = mutableListOf<Geotrigger>() }
    }

    @Test fun registeredGeotriggerHandlerGetsTheGeotrigger() {
        RecordingHandler.handled.clear()
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply { name = RecordingHandler::class.java.name; packageName = app.packageName })
        locate(53.0003, 5.0)
        // dateHandled is -1 until a handler reports the geotrigger.
        assertEquals(-1L, history().allGeotriggers.single().dateHandled)
        Robolectric.buildService(RecordingHandler::class.java, started { it.component?.className == RecordingHandler::class.java.name }).create().startCommand(0, 1)
        assertEquals(listOf("gate-1" to "gate-data"), RecordingHandler.handled.map { it.id to it.data })
        // The handler starts MarkGeotriggersHandled; that Intent is delivered to the service so it
        // stores a positive handled date.
        service.withIntent(started { it.action == "com.calravik.retail.android.plot.MarkGeotriggersHandled" }).startCommand(0, 3)
        waitFor("the geotrigger to be marked handled") { history().allGeotriggers.single().dateHandled > 0 }
    }

    @Test fun rangedBeaconsShowTheirNotification() {
        val uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
        // The server receives the UUID without dashes, with major 7 and minor 3.
        server.addBeacon(uuid.replace("-", ""), "counter-1", 7, 3, "At the counter", "counter")
        try {
            // Bluetooth LE must be present for beacon ranging to start.
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            locate(52.1, 4.0)
            // The next location request ranges the beacons of the UUID the server sent; the device sees one of them.
            send("location_request")
            val notifiers = BeaconManager.getInstanceForApplication(app).rangingNotifiers
            waitFor("beacon ranging to start") { report(52.1, 4.0); notifiers.isNotEmpty() }
            val seen = Beacon.Builder().setId1(uuid).setId2("7").setId3("3").setRssi(-60).build()
            // The region names only the UUID, with no major or minor.
            notifiers.forEach { it.didRangeBeaconsInRegion(listOf(seen), Region("device", Identifier.parse(uuid), null, null)) }
            // Shown, then written to the sent history (in the background): asserted once both happened.
            waitFor("the beacon's notification") { report(52.1, 4.0); shadowOf(notifications).allNotifications.isNotEmpty() && history().allNotifications.isNotEmpty() }
            assertEquals("At the counter", shadowOf(notifications).allNotifications.single().extras.getCharSequence("android.text").toString())
            assertEquals(listOf("counter-1"), history().allNotifications.map { it.id })
        } finally {
            // Cleared in finally so other tests' syncs receive no beacons.
            server.clearBeacons()
        }
    }
}
