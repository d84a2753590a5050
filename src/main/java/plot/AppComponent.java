package plot;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.service.platform.j_2;
import com.calravik.retail.android.internal.service.platform.k;
import com.calravik.retail.android.internal.service.platform.l;
import com.calravik.retail.android.internal.service.platform.m_2;
import com.calravik.retail.android.internal.service.platform.n_2;
import com.calravik.retail.android.internal.service.platform.o_2;
import com.calravik.retail.android.internal.service.r_2;
import com.calravik.retail.android.internal.service.s_2;
import com.calravik.retail.android.internal.service.w_2;
import com.calravik.retail.android.internal.service.x;
import com.calravik.retail.android.internal.service.y_2;
import com.calravik.retail.android.internal.matching.p_2;
import com.calravik.retail.android.internal.matching.q_2;
import com.calravik.retail.android.internal.matching.t_2;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds one instance of each component. Each getter builds its component on the first call and
 * then returns the cached one. Components that several getters need are reached through the same
 * fields, so each is built once.
 */
public final class AppComponent {
    public final Context context;
    public m_2 settingsStore;
    public k storage;
    public o_2 clock;
    public n_2 alarmScheduler;
    public com.calravik.retail.android.internal.a.f.f_2 executor;
    public com.calravik.retail.android.internal.a.e.b beaconStore;
    public com.calravik.retail.android.internal.c.h_2 analyticsCollector;
    public com.calravik.retail.android.internal.a.f.g_2 requestFactory;
    public com.calravik.retail.android.internal.a.e.e_2 preferencesStore;
    public SdkHandle sdkHandle;
    public l appStateMonitor;
    public com.calravik.retail.android.internal.a.f.a.a_2 connectivityMonitor;
    public com.calravik.retail.android.internal.a.f.d_2 locationReceiver;
    public com.calravik.retail.android.internal.c.e_2 dataService;
    public com.calravik.retail.android.internal.a.c.a_2 pubSubChannel;
    public com.calravik.retail.android.internal.c.f_2 reservedService;
    public t_2 sharedState;
    public com.calravik.retail.android.internal.a.f.e_2 systemInfo;
    public com.calravik.retail.android.internal.c.g_2 spareService;
    public com.calravik.retail.android.internal.c.b eventBus;
    public j_2 notificationManager;
    public com.calravik.retail.android.internal.c.c_2 core;
    public com.calravik.retail.android.internal.a.e.h_2 settings;
    public com.calravik.retail.android.internal.a.e.g_2 geofenceStore;
    public com.calravik.retail.android.internal.a.e.m_2 userStore;
    public com.calravik.retail.android.internal.a.e.l sessionStore;
    public com.calravik.retail.android.internal.a.e.i_2 notificationStore;
    public com.calravik.retail.android.internal.c.d_2 geoService;
    public com.calravik.retail.android.internal.a.e.d_2 cacheStore;
    public com.calravik.retail.android.internal.a.e.j_2 locationStore;
    public com.calravik.retail.android.internal.a.a.a_2 preferences;
    public com.calravik.retail.android.internal.a.f.h_2 locationProvider;
    public com.calravik.retail.android.internal.a.f.a.b connectivityChecker;
    public com.calravik.retail.android.internal.a.d.a_2 sdkInfo;
    public com.calravik.retail.android.internal.a.d.d_2 apiClient;
    public com.calravik.retail.android.internal.a.b.a_2 fileLogger;
    public com.calravik.retail.android.internal.c.a_2 eventProcessor;

    /**
     * With withDatabase false, settings, preferencesStore, every store and eventBus stay null.
     * getCore, getGeoService and getDataService then pass those nulls on to the services they
     * build.
     */
    public AppComponent(Context context, boolean withDatabase) {
        this.context = context;

        com.calravik.retail.android.internal.a.f.i_2 consoleSink = new com.calravik.retail.android.internal.a.f.i_2();

        // The list starts with the console sink only. The callback registered below appends
        // another sink to this same list object. The 3 is an initial capacity, not a limit.
        ArrayList sinks = new ArrayList(3);
        sinks.add(consoleSink);
        com.calravik.retail.android.internal.d.h_2.a(new com.calravik.retail.android.internal.a.e_2(sinks));

        // The base path is the app files directory plus a "plot" folder. ".log" is passed as a
        // separate argument.
        String fileLoggerBasepath = context.getFilesDir() + File.separator + "plot";
        // Building the file logger also builds the executor, app state monitor and location
        // provider through their getters. These exist even when withDatabase is false.
        com.calravik.retail.android.internal.a.b.a_2 fileLogger = new com.calravik.retail.android.internal.a.b.a_2(getExecutor(), getAppStateMonitor(), getLocationProvider(), context, fileLoggerBasepath, ".log");
        this.fileLogger = fileLogger;
        com.calravik.retail.android.internal.d.h_2.b(fileLogger);
        com.calravik.retail.android.internal.d.h_2.a(getSettingsStore().b());

        if (withDatabase) {
            // Every database-backed store shares this one provider, opened under "_plot".
            com.calravik.retail.android.internal.a.e.c_2 databaseProvider = new com.calravik.retail.android.internal.a.e.c_2(context, "_plot");

            // settings must exist before preferencesStore, which takes it.
            settings = new com.calravik.retail.android.internal.a.e.h_2(databaseProvider, getSettingsStore(), context, "_plotSettings");
            preferencesStore = new com.calravik.retail.android.internal.a.e.e_2(databaseProvider, settings);

            sessionStore = new com.calravik.retail.android.internal.a.e.l(databaseProvider);
            // locationStore is built before geofenceStore and beaconStore because both take it.
            locationStore = new com.calravik.retail.android.internal.a.e.j_2(getExecutor(), databaseProvider);
            geofenceStore = new com.calravik.retail.android.internal.a.e.g_2(locationStore, databaseProvider);
            beaconStore = new com.calravik.retail.android.internal.a.e.b(locationStore, databaseProvider);
            notificationStore = new com.calravik.retail.android.internal.a.e.i_2(databaseProvider);
            userStore = new com.calravik.retail.android.internal.a.e.m_2(databaseProvider);
            cacheStore = new com.calravik.retail.android.internal.a.e.d_2(databaseProvider);

            com.calravik.retail.android.internal.c.b taskQueue = new com.calravik.retail.android.internal.c.b(databaseProvider, context);
            eventBus = taskQueue;
            // The callback reads preferencesStore, eventBus, the clock and the executor from this
            // instance when it runs, not when it is registered.
            taskQueue.b(new com.calravik.retail.android.internal.c.l() {
                @Override
                public void a() {
                    sinks.add(new com.calravik.retail.android.internal.a.e.f_2(AppComponent.this.preferencesStore, AppComponent.this.getClock(), AppComponent.this.eventBus, AppComponent.this.getExecutor()));
                }
            });
        }
    }


    public final x getAlarmScheduler() {
        if (this.alarmScheduler == null) {
            this.alarmScheduler = new n_2((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE), this.getExecutor());
        }
        return this.alarmScheduler;
    }

    public final y_2 getClock() {
        if (this.clock == null) {
            this.clock = new o_2();
        }
        return this.clock;
    }

    public final com.calravik.retail.android.internal.a.d_2 getExecutor() {
        if (this.executor == null) {
            this.executor = new com.calravik.retail.android.internal.a.f.f_2();
        }
        return this.executor;
    }

    public final s_2 getAppStateMonitor() {
        if (this.appStateMonitor == null) {
            // Uses the application context. The other getters pass the context as given.
            this.appStateMonitor = new l(this.context.getApplicationContext());
        }
        return this.appStateMonitor;
    }

    public final r_2 getStorage() {
        if (this.storage == null) {
            this.storage = new k(this.context);
        }
        return this.storage;
    }

    public final com.calravik.retail.android.internal.a.k getLocationProvider() {
        if (this.locationProvider == null) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            this.locationProvider = new com.calravik.retail.android.internal.a.f.h_2(locationManager, this.getExecutor(), this.context);
        }

        return this.locationProvider;
    }

    /**
     * Building core first builds any missing preferences, event processor, shared state, data
     * service and geo service. The other getters then reuse them from the fields.
     */
    public final com.calravik.retail.android.internal.c.n_2 getCore() {
        if (this.core == null) {
            com.calravik.retail.android.internal.a.k locationProvider = this.getLocationProvider();
            // preferences is created here or in getDataService, whichever runs first, so both use
            // the same instance.
            if (this.preferences == null) {
                this.preferences = new com.calravik.retail.android.internal.a.a.a_2(this.context);
            }
            com.calravik.retail.android.internal.a.a.a_2 preferences = this.preferences;
            com.calravik.retail.android.internal.a.e.e_2 preferencesStore = this.preferencesStore;
            y_2 clock = this.getClock();
            com.calravik.retail.android.internal.a.d_2 executor = this.getExecutor();
            x alarmScheduler = this.getAlarmScheduler();
            r_2 storage = this.getStorage();
            com.calravik.retail.android.internal.a.e.i_2 notificationStore = this.notificationStore;
            com.calravik.retail.android.internal.a.e.h_2 settings = this.settings;
            // The event processor takes notificationStore, geofenceStore, settings and cacheStore,
            // which are null without the database.
            if (this.eventProcessor == null) {
                com.calravik.retail.android.internal.a.e.g_2 geofenceStore = this.geofenceStore;
                if (this.systemInfo == null) {
                    this.systemInfo = new com.calravik.retail.android.internal.a.f.e_2(this.context);
                }
                this.eventProcessor = new com.calravik.retail.android.internal.c.a_2(notificationStore, geofenceStore, this.systemInfo, this.settings, this.cacheStore, this.getExecutor());
            }
            com.calravik.retail.android.internal.c.a_2 eventProcessor = this.eventProcessor;
            q_2 dataService = this.getDataService();
            p_2 geoService = this.getGeoService();
            com.calravik.retail.android.internal.c.b eventBus = this.eventBus;
            // sharedState is shared with getDataService, which creates it the same way if it runs
            // first.
            if (this.sharedState == null) {
                this.sharedState = new t_2();
            }
            this.core = new com.calravik.retail.android.internal.c.c_2(locationProvider, preferences, preferencesStore, clock, executor, alarmScheduler, storage, notificationStore, settings, eventProcessor, dataService, geoService, eventBus, this.sharedState, this.context);
        }

        return this.core;
    }

    public final p_2 getGeoService() {
        if (this.geoService == null) {
            y_2 clock = this.getClock();
            com.calravik.retail.android.internal.a.e.g_2 geofenceStore = this.geofenceStore;
            com.calravik.retail.android.internal.a.e.b beaconStore = this.beaconStore;
            com.calravik.retail.android.internal.a.e.j_2 locationStore = this.locationStore;
            com.calravik.retail.android.internal.a.e.l sessionStore = this.sessionStore;
            com.calravik.retail.android.internal.a.e.m_2 userStore = this.userStore;

            // connectivityMonitor is checked in both branches. The checker and the location
            // receiver then share one monitor, whichever is built first.
            if (this.connectivityChecker == null) {
                if (this.connectivityMonitor == null) {
                    this.connectivityMonitor = new com.calravik.retail.android.internal.a.f.a.a_2(this.context);
                }

                this.connectivityChecker = new com.calravik.retail.android.internal.a.f.a.b(this.connectivityMonitor, this.context);
            }
            com.calravik.retail.android.internal.a.f.a.b connectivityChecker = this.connectivityChecker;


            if (this.locationReceiver == null) {
                Context appContext = this.context;

                if (this.connectivityMonitor == null) {
                    this.connectivityMonitor = new com.calravik.retail.android.internal.a.f.a.a_2(appContext);
                }

                this.locationReceiver = new com.calravik.retail.android.internal.a.f.d_2(appContext, this.connectivityMonitor);
            }
            com.calravik.retail.android.internal.a.f.d_2 locationReceiver = this.locationReceiver;

            if (this.notificationManager == null) {
                // Takes storage from getStorage, building it if needed.
                this.notificationManager = new j_2(this.context, (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE), this.getStorage());
            }
            j_2 notificationManager = this.notificationManager;


            com.calravik.retail.android.internal.a.d_2 executor = this.getExecutor();

            com.calravik.retail.android.internal.a.e.h_2 settings = this.settings;

            com.calravik.retail.android.internal.a.e.e_2 preferencesStore = this.preferencesStore;

            s_2 appStateMonitor = this.getAppStateMonitor();
            this.geoService = new com.calravik.retail.android.internal.c.d_2(clock, geofenceStore, beaconStore, locationStore, sessionStore, userStore, connectivityChecker, locationReceiver, notificationManager, executor, settings, preferencesStore, appStateMonitor, this.cacheStore, FilterableNotification.a, Geotrigger.a, this.context);
        }

        return this.geoService;
    }

    public final q_2 getDataService() {
        if (this.dataService == null) {
            com.calravik.retail.android.internal.c.b eventBus = this.eventBus;

            com.calravik.retail.android.internal.a.e.g_2 geofenceStore = this.geofenceStore;

            com.calravik.retail.android.internal.a.e.b beaconStore = this.beaconStore;

            if (this.preferences == null) {
                this.preferences = new com.calravik.retail.android.internal.a.a.a_2(this.context);
            }
            com.calravik.retail.android.internal.a.a.a_2 preferences = this.preferences;

            com.calravik.retail.android.internal.d.e_2 deviceInfo = FilterableNotification.a;

            com.calravik.retail.android.internal.d.f_2 deviceInfo2 = Geotrigger.a;

            com.calravik.retail.android.internal.a.e.e_2 preferencesStore = this.preferencesStore;

            y_2 clock = this.getClock();

            // apiClient is built once from sdkInfo, the executor and requestFactory.
            // requestFactory takes settings, which is null without the database.
            if (this.apiClient == null) {
                if (this.sdkInfo == null) {
                    this.sdkInfo = new com.calravik.retail.android.internal.a.d.a_2("1.15.1", "Plot for Android");
                }
                com.calravik.retail.android.internal.a.d.a_2 sdkInfo = this.sdkInfo;
                com.calravik.retail.android.internal.a.d_2 executor = this.getExecutor();
                if (this.requestFactory == null) {
                    this.requestFactory = new com.calravik.retail.android.internal.a.f.g_2(this.getClock(), this.settings);
                }
                this.apiClient = new com.calravik.retail.android.internal.a.d.d_2(sdkInfo, executor, this.requestFactory, "https://client-api.calravik.com/v1/client");
            }
            com.calravik.retail.android.internal.a.d.d_2 apiClient = this.apiClient;

            if (this.sharedState == null) {
                this.sharedState = new t_2();
            }
            t_2 sharedState = this.sharedState;

            com.calravik.retail.android.internal.a.d_2 executor = this.getExecutor();

            com.calravik.retail.android.internal.a.e.h_2 settings = this.settings;

            Context appContext = this.context;
            this.dataService = new com.calravik.retail.android.internal.c.e_2(eventBus, geofenceStore, beaconStore, preferences, deviceInfo, deviceInfo2, preferencesStore, clock, apiClient, sharedState, executor, settings, appContext);
        }
        return this.dataService;
    }

    /**
     * Opened under "_plotSettings", the same name the database-backed settings use in the
     * constructor.
     */
    public final w_2 getSettingsStore() {
        if (this.settingsStore == null) {
            Context appContext = this.context;
            m_2 ssStore = new m_2(appContext, "_plotSettings");
            this.settingsStore = ssStore;
        }
        return this.settingsStore;
    }
}
