/*
 * Builds the SDK's object graph and keeps one instance of each service in public fields. The
 * constructor sets up the settings and the file logger, and routes Logger output to that logger.
 * When withDatabase is true, it also builds every store and the task queue over a single shared
 * DatabaseProvider. Each getter builds its object on the first call, pulling in what it needs
 * through other getters or straight from the fields. Later calls reuse the cached instance.
 * Building the location client pulls in the notification manager and handler. Building the
 * notification manager pulls in the API client, which reads the config file from assets.
 */
package injection;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.engine.VersionReporter;
import com.calravik.retail.android.internal.matching.BasicMatchingService;
import com.calravik.retail.android.internal.matching.BasicNotificationService;
import com.calravik.retail.android.internal.matching.BasicWatchdogService;
import com.calravik.retail.android.internal.matching.LocationProvider;
import com.calravik.retail.android.internal.matching.LocationService;
import com.calravik.retail.android.internal.matching.MatchingHandler;
import com.calravik.retail.android.internal.matching.NotificationService;
import com.calravik.retail.android.internal.matching.StateTracker;
import com.calravik.retail.android.internal.matching.TaskQueue;
import com.calravik.retail.android.internal.matching.TaskSink;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.AlarmScheduler2;
import com.calravik.retail.android.internal.service.AppInfo2;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.BeaconStore;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.CooldownTracker;
import com.calravik.retail.android.internal.service.EventTracker;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.LocationStatus;
import com.calravik.retail.android.internal.service.LocationStore;
import com.calravik.retail.android.internal.service.MatchCooldownStore;
import com.calravik.retail.android.internal.service.NotificationDisplayer;
import com.calravik.retail.android.internal.service.SessionProvider;
import com.calravik.retail.android.internal.service.ViewedNotificationStore;
import com.calravik.retail.android.internal.service.action.DataActionHandler;
import com.calravik.retail.android.internal.service.beacon.BeaconRanger;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.service.database.SentHistoryStore;
import com.calravik.retail.android.internal.service.gcm.GcmTokenRefresher;
import com.calravik.retail.android.internal.service.http.EventUploader;
import com.calravik.retail.android.internal.service.http.HttpRequestExecutor;
import com.calravik.retail.android.internal.service.log.FileLogDao;
import com.calravik.retail.android.internal.service.platform.AlarmSchedulerImpl;
import com.calravik.retail.android.internal.service.platform.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.service.platform.launcher.LandingPageOpener;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFactory;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import plot.PlotConfigLoader;

public final class AppComponent {
    /** Where the SDK's server is unless plotconfig.json names one under "apiUrl". */
    public static final String DEFAULT_API_URL = "http://127.0.0.1/v1/client";

    public final Context context;
    /**
     * A getter returns whatever its field already holds, so code with access to this component can
     * set a field before the first call and have its own instance used everywhere.
     */
    public AlarmScheduler storage;
    public SessionProvider idProvider;
    /**
     * Not the same object as storage: this is the AlarmScheduler2 built over the system alarm
     * service, while storage is an AlarmScheduler built straight from the context.
     */
    public AlarmScheduler2 alarmScheduler;
    public Clock clock;
    public BeaconStore beaconStore;
    /**
     * No getter here fills this field; ComponentWrapper.getLocationService caches its watchdog in
     * it.
     */
    public BasicWatchdogService locationService;
    public EventTracker eventLogger;
    public AppInfo2 appInfo;
    public ActivityLauncher activityLauncher;
    public DataActionHandler dataActionHandler;
    public NotificationService notificationManager;
    /**
     * Filled only by ComponentWrapper.getPushTokenManager, and left null when building the
     * refresher throws ClassNotFoundException.
     */
    public GcmTokenRefresher pushTokenManager;
    public StateTracker stateTracker;
    public TaskSink executor;
    public NotificationDisplayer notificationDisplayer;
    public LocationService locationClient;
    public AppSettings settings;
    public GeofenceStore geofenceStore;
    public SentHistoryStore sentHistory;
    public ViewedNotificationStore viewedNotifications;
    public LocationStore locationStore;
    public MatchingHandler notificationHandler;
    public CooldownTracker cooldownTracker;
    public MatchCooldownStore matchCooldowns;
    public BeaconRanger beaconRanger;
    public LocationStatus locationStatus;
    public LandingPageOpener landingPageOpener;
    public HttpRequestExecutor httpClient;
    public EventUploader apiClient;
    public FileLogDao fileLogger;
    public LocationProvider locationProvider;
    public VersionReporter versionReporter;

    /**
     * With withDatabase false, every store and the executor stay null. getLocationClient,
     * getNotificationHandler and getNotificationManager then pass those nulls on to the services
     * they build.
     */
    public AppComponent(Context context, boolean withDatabase) {
        this.context = context;
        // Settings are built eagerly and have no getter; several getters read this field directly,
        // so it must be set before any of them runs.
        this.settings = new AppSettings(context);

        // Log files go in a "plot" subfolder of the app's files directory and use the ".log"
        // extension.
        String fileLoggerBasepath = context.getFilesDir() + File.separator + "plot";
        // Building the file logger also builds the clock, app info and location status through
        // their getters. These exist even when withDatabase is false.
        FileLogDao fileLogger = new FileLogDao(getClock(), getAppInfo(), getLocationStatus(), context, fileLoggerBasepath, ".log");
        this.fileLogger = fileLogger;
        // Logger's sink is static, so every AppComponent constructed calls setSink again with its
        // own file logger.
        Logger.setSink(fileLogger);

        if (withDatabase) {
            // Every store below and the task queue share this one provider, opened under the name
            // "_plot".
            DatabaseProvider databaseProvider = new DatabaseProvider(context, "_plot");

            eventLogger = new EventTracker(databaseProvider);
            viewedNotifications = new ViewedNotificationStore(databaseProvider);
            // matchCooldowns is built before geofenceStore and beaconStore because both take it.
            matchCooldowns = new MatchCooldownStore(getClock(), databaseProvider);
            geofenceStore = new GeofenceStore(matchCooldowns, databaseProvider);
            beaconStore = new BeaconStore(matchCooldowns, databaseProvider);
            locationStore = new LocationStore(databaseProvider);
            sentHistory = new SentHistoryStore(databaseProvider);
            cooldownTracker = new CooldownTracker(databaseProvider);

            // The executor handed to the location client and the notification manager is this
            // queue, which stores its work in the same database.
            executor = new TaskQueue(databaseProvider, context);
        }
    }

    public final AlarmScheduler2 getAlarmScheduler() {
        if (this.alarmScheduler == null) {
            // Needs the system AlarmManager and the shared clock; the clock getter creates the
            // clock if this is the first use.
            this.alarmScheduler = new AlarmSchedulerImpl((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE), this.getClock());
        }
        return this.alarmScheduler;
    }

    public final SessionProvider getIdProvider() {
        if (this.idProvider == null) {
            this.idProvider = new SessionProvider();
        }
        return this.idProvider;
    }

    public final Clock getClock() {
        if (this.clock == null) {
            // The constructor calls this first through the file logger, so every later service
            // gets the same clock.
            this.clock = new Clock();
        }
        return this.clock;
    }

    public final AppInfo2 getAppInfo() {
        if (this.appInfo == null) {
            // Built from the application context rather than the context passed in.
            this.appInfo = new AppInfo2(this.context.getApplicationContext());
        }
        return this.appInfo;
    }

    public final AlarmScheduler getStorage() {
        if (this.storage == null) {
            this.storage = new AlarmScheduler(this.context);
        }
        return this.storage;
    }

    public final LocationStatus getLocationStatus() {
        if (this.locationStatus == null) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            this.locationStatus = new LocationStatus(locationManager, this.context);
        }

        return this.locationStatus;
    }

    private BeaconRanger getBeaconRanger() {
        // Created here or in getNotificationManager, whichever runs first, so both use the same
        // instance.
        if (this.beaconRanger == null) {
            this.beaconRanger = new BeaconRanger(this.context);
        }
        return this.beaconRanger;
    }

    private StateTracker getStateTracker() {
        if (this.stateTracker == null) {
            // One tracker is shared by the location client and the notification manager, so both
            // read and write the same state.
            this.stateTracker = new StateTracker();
        }
        return this.stateTracker;
    }

    /**
     * Building the location client first builds any missing location provider, notification
     * manager and notification handler. The other getters then reuse them from the fields.
     */
    public final LocationService getLocationClient() {
        if (this.locationClient == null) {
            // The location provider takes geofenceStore, which is null without the database.
            if (this.locationProvider == null) {
                this.locationProvider = new LocationProvider(this.geofenceStore, this.settings);
            }
            // The notification manager is built before the handler. Building it calls
            // getApiClient, so the first call here also reads the config file from assets.
            NotificationService notificationManager = this.getNotificationManager();
            MatchingHandler notificationHandler = this.getNotificationHandler();
            // eventLogger, locationStore and executor are read from the fields as they are,
            // without a getter, so these are null when the database was not built.
            this.locationClient = new LocationService(getLocationStatus(), getBeaconRanger(), this.eventLogger, getIdProvider(), getClock(),
                    getAlarmScheduler(), getStorage(), this.locationStore, this.settings, this.locationProvider, notificationManager,
                    notificationHandler, this.executor, getStateTracker(), this.context);
        }

        return this.locationClient;
    }

    public final MatchingHandler getNotificationHandler() {
        if (this.notificationHandler == null) {
            // The landing page opener and the app link handler share one activity launcher.
            if (this.activityLauncher == null) {
                this.activityLauncher = new ActivityLauncher(this.context);
            }
            if (this.landingPageOpener == null) {
                this.landingPageOpener = new LandingPageOpener(this.activityLauncher, this.context);
            }
            if (this.dataActionHandler == null) {
                this.dataActionHandler = new DataActionHandler(this.activityLauncher);
            }

            if (this.notificationDisplayer == null) {
                // The displayer gets the system NotificationManager together with storage and
                // settings; it is built once and reused if the handler is ever rebuilt.
                this.notificationDisplayer = new NotificationDisplayer(this.context, (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE), this.getStorage(), this.settings);
            }

            // Receives fresh NotificationFactory and GeotriggerFactory instances, separate from
            // those given to the notification manager.
            this.notificationHandler = new BasicMatchingService(getIdProvider(), this.geofenceStore, this.beaconStore, this.matchCooldowns,
                    this.viewedNotifications, this.sentHistory, this.landingPageOpener, this.dataActionHandler, this.notificationDisplayer,
                    getClock(), this.settings, this.eventLogger, getAppInfo(), this.cooldownTracker, new NotificationFactory(),
                    new GeotriggerFactory(), this.context);
        }

        return this.notificationHandler;
    }

    /** The server's base URL: "apiUrl" of plotconfig.json, else {@link #DEFAULT_API_URL}. */
    public static String getApiUrl(Context context) {
        try {
            // The config is read from assets on every call, with no caching. A file with no
            // "apiUrl" key gets the default through optString.
            return new JSONObject(new String(PlotConfigLoader.readConfigBytes(context), "UTF-8")).optString("apiUrl", DEFAULT_API_URL);
        } catch (IOException | JSONException e) {
            // A missing or unreadable file and invalid JSON all end here and fall back to the
            // default; none of them is reported.
            return DEFAULT_API_URL;
        }
    }

    public final EventUploader getApiClient() {
        // apiClient is built once from the HTTP client, the clock and the settings (the device id).
        if (this.apiClient == null) {
            if (this.httpClient == null) {
                // The HTTP client is created once with fixed identifying strings and then kept in
                // httpClient.
                this.httpClient = new HttpRequestExecutor("1.15.1", "Plot for Android");
            }
            // The URL is resolved only when the client is first built, so config changes made
            // after that are not picked up.
            this.apiClient = new EventUploader(this.httpClient, getClock(), this.settings, getApiUrl(this.context));
        }
        return this.apiClient;
    }

    public final NotificationService getNotificationManager() {
        if (this.notificationManager == null) {
            // Uses the same beacon ranger and state tracker as the location client. Building it
            // also builds the API client.
            this.notificationManager = new BasicNotificationService(this.executor, this.geofenceStore, this.beaconStore, getBeaconRanger(),
                    new NotificationFactory(), new GeotriggerFactory(), this.eventLogger, getIdProvider(), getApiClient(), getStateTracker(),
                    getClock(), this.settings, this.context);
        }
        return this.notificationManager;
    }
}
