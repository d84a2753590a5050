/*
 * Runs an Android background service that turns incoming action intents into work queued on the
 * app component's executor, covering location tracking, notification sync, sent-history queries
 * and settings updates. onStartCommand matches the intent's action against names built by
 * ActionNames.get, except two raw action strings, and calls a private handler; each handler wraps
 * its work in a Task so the calling thread only queues it. Many paths end in ensureRunning, which
 * restarts the location client when the service is enabled, or in scheduleStopSelf, which stops
 * the service after a short delay. Push payloads arrive as base64 gzip JSON, are parsed into a
 * NotificationSync and applied. Bound clients use the binder to ask for notifications to be shown.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;

import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.json.encoding.JsonParser;
import com.calravik.retail.android.internal.matching.NotificationService;
import com.calravik.retail.android.internal.matching.Task;
import com.calravik.retail.android.internal.engine.VersionReporter;
import com.calravik.retail.android.internal.model.sync.NotificationSync;
import com.calravik.retail.android.internal.service.gcm.TokenListener;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.ServiceCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import injection.AppComponent;
import injection.ComponentProvider;
import injection.ComponentWrapper;

/**
 * Every handler casts component to ComponentWrapper to reach appComponent, so component must be
 * set by onCreate before any command or binder call is handled.
 */
public final class PlotBackgroundService extends Service {
    private static final String TAG = "Plot/PlotBackgroundService";
    /**
     * The service itself serves as the Context for logging, action-name lookup, intents and
     * broadcasts.
     */
    private Context context = this;
    /**
     * Created once from the application context in onCreate; it is declared as ComponentProvider
     * but cast to ComponentWrapper wherever appComponent is needed.
     */
    private ComponentProvider component;
    /**
     * Passed to the location client's restart and to the watchdog check; when that work reports
     * done, the service schedules its own stop.
     */
    private final ServiceCallback listener = new ServiceCallback() {
        @Override
        public void onDone() {
            scheduleStopSelf();
        }
    };
    /**
     * At most one delayed stop is pending at a time; both fields are reset to null after the task
     * fires and are updated under lock in scheduleStopSelf.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    private final Object lock = new Object();

    /**
     * Used when the public token changes to a different value: the notification manager is reset,
     * and its completion callback reloads it, refreshes the handler and then calls ensureRunning,
     * whatever the completed flag says.
     */
    private void syncState() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final NotificationService notificationManager = component.getNotificationManager();
                notificationManager.reset(new NotificationService.Callback() {
                    @Override
                    public void onComplete(final boolean completed) {
                        notificationManager.reload();
                        component.getNotificationHandler().refresh();
                        ensureRunning();
                    }
                });
            }
        });
    }

    /**
     * Queued when a segmentation property changes, so notifications loaded for the old property
     * values are dropped before the restart that follows.
     */
    private void clearLoadedNotifications() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                Logger.debug(context, TAG, "Removing all loaded notifications because a segmentation property has changed.");
                component.getNotificationManager().removeLoadedNotifications();
            }
        });
    }

    /**
     * Reads the current notifications on the executor thread and broadcasts them to this package
     * under the list-notifications response action.
     */
    private void sendNotificationsList() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final ArrayList<FilterableNotification> notifications = component.getNotificationManager().getNotifications();
                broadcastList(notifications, "plot.internal.list_notifications_response");
            }
        });
    }

    /**
     * Same pattern as sendNotificationsList, but reads geotriggers from the notification manager
     * and replies under its own action name.
     */
    private void sendGeotriggersList() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final ArrayList<Geotrigger> geotriggers = component.getNotificationManager().getGeotriggers();
                broadcastList(geotriggers, "plot.internal.list_notifications_geotriggers");
            }
        });
    }

    /**
     * Reads from the sent-history store rather than the notification manager, replying with the
     * sent geotriggers list.
     */
    private void sendSentGeotriggersList() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final ArrayList<SentGeotrigger> sentGeotriggers = ((ComponentWrapper) component).appComponent.sentHistory.getSentGeotriggers();
                broadcastList(sentGeotriggers, "plot.internal.list_sent_geotriggers_response");
            }
        });
    }

    /**
     * Reads sent notifications from the sent-history store and broadcasts them under the
     * sent-notifications response action.
     */
    private void sendSentNotificationsList() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final ArrayList<SentNotification> sentNotifications = ((ComponentWrapper) component).appComponent.sentHistory.getSentNotifications();
                broadcastList(sentNotifications, "plot.internal.list_sent_notifications_response");
            }
        });
    }

    /**
     * Triggered by the push refresh action; it registers only when both a stored public token and
     * a push token manager are present, otherwise it does nothing.
     */
    private void syncTokenWithServer() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final Optional<String> publicToken = ((ComponentWrapper) component).appComponent.settings.getPublicToken();
                final Optional<TokenListener> pushTokenManager = component.getPushTokenManager();
                if (!publicToken.isEmpty() && !pushTokenManager.isEmpty()) {
                    pushTokenManager.get().register(publicToken.get());
                }
            }
        });
    }

    /**
     * Wipes the sent-notification history on the executor; nothing is broadcast back.
     */
    private void clearSentNotifications() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                ((ComponentWrapper) component).appComponent.sentHistory.clearSentNotifications();
            }
        });
    }

    /**
     * Wipes the sent-geotrigger history on the executor; nothing is broadcast back.
     */
    private void clearSentGeotriggers() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                ((ComponentWrapper) component).appComponent.sentHistory.clearSentGeotriggers();
            }
        });
    }

    /**
     * scheduleLocationRequest runs on the calling thread before anything is queued; the queued
     * task then disables the plugin, resets the notification manager and only after that reset
     * completes calls resetPlugin.
     */
    private void stopPlugin() {
        scheduleLocationRequest();
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                // An unset enabled flag counts as false, so the disable_service event is logged
                // only on a real true-to-false change; a second stop in a row logs nothing.
                final Boolean enabled = ((ComponentWrapper) component).appComponent.settings.getEnabled().getOrElse(Boolean.FALSE);
                if (enabled) {
                    final Date date = ((ComponentWrapper) component).appComponent.getClock().now();
                    ((ComponentWrapper) component).appComponent.eventLogger.logEvent(((ComponentWrapper) component).appComponent.getIdProvider().getId(), "disable_service", date);
                }

                Logger.debug(context, TAG, "Disabling Plot plugin.");
                ((ComponentWrapper) component).appComponent.settings.setEnabled(false);
                component.getNotificationManager().reset(new NotificationService.Callback() {
                    @Override
                    public void onComplete(final boolean completed) {
                        resetPlugin();
                    }
                });
            }
        });
    }

    /**
     * Runs from the reset callback: the location request is cancelled on that thread, then
     * stopping the location service and scheduling the self-stop are queued.
     */
    private void resetPlugin() {
        cancelLocationRequest();
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                component.getLocationService().stop();

                scheduleStopSelf();
            }
        });
    }

    /**
     * Only flips the stored flag and logs; it starts no tracking itself, because onStartCommand
     * falls through to the watchdog/ensureRunning check after calling this.
     */
    private void startPlugin() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                // Unset counts as disabled, so the very first start logs enable_service, while a
                // start when already enabled logs nothing.
                final Boolean enabled = ((ComponentWrapper) component).appComponent.settings.getEnabled().getOrElse(Boolean.FALSE);
                if (!enabled) {
                    final Date date = ((ComponentWrapper) component).appComponent.getClock().now();
                    ((ComponentWrapper) component).appComponent.eventLogger.logEvent(((ComponentWrapper) component).appComponent.getIdProvider().getId(), "enable_service", date);
                }
                Logger.debug(context, TAG, "Enabling Plot plugin.");
                ((ComponentWrapper) component).appComponent.settings.setEnabled(true);
            }
        });
    }

    /**
     * Used after init changes, sync resets, location-request alarms and any command arriving while
     * no location request is scheduled.
     */
    private void ensureRunning() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final AppComponent appComponent = ((ComponentWrapper) component).appComponent;
                // The reporter is built once and cached on appComponent, so later calls reuse it;
                // report runs on every call.
                if (appComponent.versionReporter == null) {
                    appComponent.versionReporter = new VersionReporter(appComponent.eventLogger, appComponent.getApiClient(), appComponent.getStorage(), appComponent.settings, appComponent.getIdProvider(), appComponent.getClock(), "1.15.1");
                }
                appComponent.versionReporter.report();

                final Boolean isEnabled = ((ComponentWrapper) component).appComponent.settings.getEnabled().getOrElse(Boolean.FALSE);
                // Enabled restarts the location client with false as the second argument
                // (handleGcmMessage passes true); disabled or unset leads straight to a delayed
                // self-stop.
                if (isEnabled) {
                    ((ComponentWrapper) component).appComponent.getLocationClient().restart(listener, false);
                } else {
                    scheduleStopSelf();
                }
            }
        });
    }

    /**
     * Disabled or unset queues nothing further, so this path does not schedule a self-stop.
     */
    private void watchdogCheck() {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final Boolean isEnabled = ((ComponentWrapper) component).appComponent.settings.getEnabled().getOrElse(Boolean.FALSE);
                if (isEnabled) {
                    component.getLocationService().checkWatchdog(listener);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Keeps an existing component; otherwise builds one from the application context
            // rather than the service.
            if (component == null) {
                final Context applicationContext = context.getApplicationContext();
                component = new ComponentWrapper(applicationContext);
            }

            ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
                @Override
                public void run() {
                    component.getLocationService().start();
                }
            });
        } catch (Exception e) {
            Logger.error(context, TAG, "Unhandled exception in onCreate", e);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Only this exact raw action gets the binder; any other bind intent receives null and the
        // bind is refused.
        if ("com.calravik.retail.android.plot.ShowNotifications".equals(intent.getAction())) {
            return binder;
        }

        return null;
    }

    /**
     * Merges configuration extras into stored settings on the executor and decides whether
     * location tracking must restart afterwards.
     */
    private void applyInitIntent(final Intent intent) {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final AppSettings appSettings = ((ComponentWrapper) component).appComponent.settings;

                boolean locationUpdateRequiresRestart = false;

                final boolean enabledUnset = appSettings.getEnabled().isEmpty();
                // enable_on_first_run applies only while no enabled value has ever been stored; an
                // explicit earlier stop stays in force.
                if (enabledUnset && intent.getBooleanExtra("enable_on_first_run", false)) {
                    appSettings.setEnabled(true);
                }

                if (intent.hasExtra("small_icon")) {
                    appSettings.setSmallIcon(intent.getIntExtra("small_icon", 0));
                }

                if (intent.hasExtra("accent_color")) {
                    appSettings.setAccentColor(intent.getIntExtra("accent_color", 0));
                }

                // Only shrinking an existing cooldown forces a restart: stored 600 and new 300
                // restarts, stored 300 and new 600 does not, and no stored value never restarts.
                if (intent.hasExtra("cooldown_period")) {
                    final Optional<Integer> cooldownPeriod = appSettings.getCooldownPeriod();
                    final int newCooldownPeriod = intent.getIntExtra("cooldown_period", 0);
                    if (!cooldownPeriod.isEmpty()) {
                        if (cooldownPeriod.get() > newCooldownPeriod) {
                            locationUpdateRequiresRestart = true;
                        }
                    }
                    appSettings.setCooldownPeriod(newCooldownPeriod);
                }

                if (intent.hasExtra("public_token")) {
                    final Optional<String> publicToken = appSettings.getPublicToken();
                    final String newPublicToken = intent.getStringExtra("public_token");
                    // A first token sets the restart flag; a changed token runs syncState, whose
                    // callback ends in ensureRunning, so the flag is cleared, dropping any restart
                    // the cooldown check requested. An unchanged token does nothing.
                    if (publicToken.isEmpty() || !publicToken.get().equals(newPublicToken)) {
                        if (publicToken.isEmpty()) {
                            locationUpdateRequiresRestart = true;
                        } else {
                            syncState();
                            locationUpdateRequiresRestart = false;
                        }
                        appSettings.setPublicToken(newPublicToken);

                        // The new token is registered with the push token manager only when one is
                        // available.
                        final Optional<TokenListener> pushTokenManager = component.getPushTokenManager();
                        if (!pushTokenManager.isEmpty()) {
                            pushTokenManager.get().register(newPublicToken);
                        }
                    }
                }

                // The advertiser id is stored only when it differs from the stored one and never
                // triggers a restart.
                if (intent.hasExtra("advertiser_id")) {
                    final Optional<String> advertiserId = appSettings.getAdvertiserId();
                    final String newAdvertiserId = intent.getStringExtra("advertiser_id");
                    if (advertiserId.isEmpty() || !advertiserId.get().equals(newAdvertiserId)) {
                        appSettings.setAdvertiserId(newAdvertiserId);
                    }
                }

                if (intent.hasExtra("advertiser_opt_out")) {
                    final Optional<Boolean> advertiserOptOut = appSettings.getAdvertiserOptOut();
                    // The false default applies only if the extra cannot be read as a boolean,
                    // since hasExtra already confirmed it exists.
                    final Boolean newAdvertiserOptOut = intent.getBooleanExtra("advertiser_opt_out", false);
                    if (advertiserOptOut.isEmpty() || !advertiserOptOut.get().equals(newAdvertiserOptOut)) {
                        appSettings.setAdvertiserOptOut(newAdvertiserOptOut);
                    }
                }

                if (intent.hasExtra("property")) {
                    final Map<String, String> storedProperties = appSettings.getProperties();
                    // The extra is a two-element array: index 0 holds the key and index 1 the
                    // value.
                    final String[] property = intent.getStringArrayExtra("property");
                    final String key = property[0];
                    final String value = property[1];
                    // A new key or a changed value is committed, loaded notifications are cleared,
                    // the changed flag is stored and a restart is requested; an identical value
                    // changes nothing.
                    if (!storedProperties.containsKey(key) || !value.equals(storedProperties.get(key))) {
                        appSettings.setProperty(key, value);
                        appSettings.commitProperties();

                        clearLoadedNotifications();

                        locationUpdateRequiresRestart = true;
                        appSettings.setPropertiesChanged(true);
                    }
                }

                // ensureRunning queues its own task, so the restart runs as separate executor work
                // after this task.
                if (locationUpdateRequiresRestart) {
                    PlotBackgroundService.this.ensureRunning();
                }
            }
        });
    }

    /**
     * Hands both lists to the notification handler on the executor; the caller schedules the
     * self-stop right after queueing this.
     */
    private void markGeotriggersHandled(final List<Geotrigger> handledGeotriggers, final List<Geotrigger> allGeotriggers) {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                component.getNotificationHandler().markGeotriggersHandled(handledGeotriggers, allGeotriggers);
            }
        });
    }

    /**
     * The click is forwarded with its pending intent and landing-page and applink flags to the
     * notification handler on the executor.
     */
    private void handleNotificationClick(final FilterableNotification notification, final PendingIntent pendingIntent, final boolean landingPage, final boolean applink) {
        notification.getId();

        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                component.getNotificationHandler().handleClick(notification, pendingIntent, landingPage, applink);
            }
        });
    }

    /**
     * The reply is an explicit broadcast: the ComponentName ties it to the named class inside this
     * app's context.
     */
    private void replyStatus(final String replyToClass) {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final String status = component.getNotificationManager().getStatus();
                final Intent replyStatusIntent = new Intent(ActionNames.get(context, "plot.internal.get_status_response"));
                replyStatusIntent.setComponent(new ComponentName(context, replyToClass));
                replyStatusIntent.putExtra("status", status);
                context.sendBroadcast(replyStatusIntent);
            }
        });
    }

    /**
     * Called from binder threads; the lists are only queued here and handled later on the
     * executor.
     */
    private void showNotifications(final List<FilterableNotification> notifications, final List<FilterableNotification> geotriggers) {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                component.getNotificationHandler().showNotifications(notifications, geotriggers);
            }
        });
    }

    /**
     * Binder returned by onBind; each remote showNotifications call is forwarded to the private
     * method above.
     */
    private final IShowNotificationsService.Stub binder = new IShowNotificationsService.Stub() {

        @Override
        public void showNotifications(List<FilterableNotification> notifications, List<FilterableNotification> geotriggers) {
            PlotBackgroundService.this.showNotifications(notifications, geotriggers);
        }
    };

    /**
     * A failed apply leaves tracking as it is and schedules no stop; success restarts the location
     * client with true as the second argument.
     */
    private void handleGcmMessage(final NotificationSync notificationSync) {
        ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
            @Override
            public void run() {
                final boolean success = component.getNotificationManager().apply(notificationSync);

                if (success) {
                    ((ComponentWrapper) component).appComponent.getLocationClient().restart(listener, true);
                }
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        try {
            // Any new command cancels a pending delayed stop so the service stays up; the field is
            // read once into a local.
            final TimerTask timerTask = this.timerTask;
            if (timerTask != null) {
                timerTask.cancel();
            }

            // After a system restart of a sticky service the intent can be null; action stays
            // null, no comparison matches, and only the scheduled-location check below applies.
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }

            // Init intents return right away, so they never reach the ensureRunning check below.
            if (ActionNames.get(context, "plot.internal.init_service").equals(action)) {
                applyInitIntent(intent);
                return START_STICKY;
            }

            // Start falls through to the checks below, while stop returns before them.
            if (ActionNames.get(context, "plot.internal.start_service").equals(action)) {
                startPlugin();
            } else if (ActionNames.get(context, "plot.internal.stop_service").equals(action)) {
                stopPlugin();
                return START_STICKY;
            }

            // Example: a list_notifications intent arriving while no location alarm exists first
            // triggers ensureRunning and then the list reply.
            if (ActionNames.get(context, "plot.internal.watchdog").equals(action)) {
                watchdogCheck();
            } else if (!isLocationRequestScheduled() || ActionNames.get(context, "plot.internal.location_request").equals(action)) {
                ensureRunning();
            }

            // Each list and clear action queues its work and returns without scheduling a stop.
            if (ActionNames.get(context, "plot.internal.list_notifications").equals(action)) {
                sendNotificationsList();
                return START_STICKY;
            }

            if (ActionNames.get(context, "plot.internal.list_geotriggers").equals(action)) {
                sendGeotriggersList();
                return START_STICKY;
            }

            if (ActionNames.get(context, "plot.internal.list_sent_notifications").equals(action)) {
                sendSentNotificationsList();
                return START_STICKY;
            }
            if (ActionNames.get(context, "plot.internal.list_sent_geotriggers").equals(action)) {
                sendSentGeotriggersList();
                return START_STICKY;
            }
            if (ActionNames.get(context, "plot.internal.clear_sent_notifications").equals(action)) {
                clearSentNotifications();
                return START_STICKY;
            }
            if (ActionNames.get(context, "plot.internal.clear_sent_geotriggers").equals(action)) {
                clearSentGeotriggers();
                return START_STICKY;
            }

            if (ActionNames.get(context, "plot.internal.get_status").equals(action)) {
                // The reply target class comes from the caller's extras.
                final String replyToClass = intent.getStringExtra("replyToClass");
                replyStatus(replyToClass);
                return START_STICKY;
            }

            // Click intents do not return early; no later action matches, so they end at the final
            // START_STICKY.
            if (ActionNames.get(context, "plot.internal.clicked_notification").equals(action)) {
                final Parcelable notificationParcelable = intent.getParcelableExtra("notification");
                final Parcelable pendingIntentParcelable = intent.getParcelableExtra("pendingIntent");
                final boolean landingPage = intent.getBooleanExtra("landingPage", false);
                final boolean applink = intent.getBooleanExtra("applink", false);
                handleNotificationClick((FilterableNotification) notificationParcelable, (PendingIntent) pendingIntentParcelable, landingPage, applink);
                scheduleStopSelf();
            }

            // Matched against a raw string, not ActionNames; the class loader is set first so
            // Geotrigger parcelables can be rebuilt from the extras.
            if ("com.calravik.retail.android.plot.MarkGeotriggersHandled".equals(action)) {
                intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());

                final ArrayList<Parcelable> handledGeotriggerParcelables = intent.getParcelableArrayListExtra("handled_geotriggers");
                final ArrayList<Geotrigger> handledGeotriggers = new ArrayList<>();
                for (final Parcelable parcelable : handledGeotriggerParcelables) {
                    handledGeotriggers.add((Geotrigger) parcelable);
                }

                final ArrayList<Parcelable> allGeotriggerParcelables = intent.getParcelableArrayListExtra("all_geotriggers");
                final ArrayList<Geotrigger> allGeotriggers = new ArrayList<>();
                for (final Parcelable parcelable : allGeotriggerParcelables) {
                    allGeotriggers.add((Geotrigger) parcelable);
                }

                markGeotriggersHandled(handledGeotriggers, allGeotriggers);
                scheduleStopSelf();
            }

            if (ActionNames.get(context, "plot.internal.gcm_refresh").equals(action)) {
                syncTokenWithServer();
            }

            // The payload is base64, then gzip, then JSON; an unparsable payload gives an empty
            // result and is ignored.
            if (ActionNames.get(context, "plot.internal.gcm_service").equals(action)) {
                String b64 = intent.getExtras().getString("plot");
                final Optional<NotificationSync> gcmMessage = parseNotification(decompressBase64(b64));
                if (!gcmMessage.isEmpty()) {
                    handleGcmMessage(gcmMessage.get());
                }
            }
        } catch (Exception e) {
            Logger.error(context, TAG, "Unhandled exception in onStartCommand", e);
        }

        // Every path returns START_STICKY, including those that failed and were logged.
        return START_STICKY;
    }

    // Stops the service shortly afterwards unless the executor still has work queued.
    private void scheduleStopSelf() {
        // The earlier task is cancelled outside the lock, then a replacement is created and
        // scheduled inside it.
        final TimerTask timerTask1 = timerTask;
        if (timerTask1 != null) {
            timerTask1.cancel();
        }

        synchronized (lock) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // If the executor still has work, the service keeps running; this timer is
                    // discarded either way, and a later scheduleStopSelf call is needed to try
                    // again.
                    if (!((ComponentWrapper) component).appComponent.executor.hasPendingTasks()) {
                        stopSelf();
                    }

                    synchronized (lock) {
                        // The Timer is cancelled and dropped after each run, so the next call
                        // starts a new Timer.
                        timer.cancel();
                        timer = null;
                        timerTask = null;
                    }
                }
            };

            if (timer == null) {
                timer = new Timer();
            }
            // A 500 ms delay lets a new command cancel the stop before it fires.
            timer.schedule(timerTask, 500);
        }
    }

    /**
     * With FLAG_NO_CREATE, a non-null result means a pending intent with request code 0, this
     * action and this component already exists.
     */
    private boolean isLocationRequestScheduled() {
        final AlarmScheduler alarmScheduler = component.getAlarmScheduler();
        final String action = ActionNames.get(this.context, "plot.internal.location_request");
        final Intent templateIntent = new Intent(action, null, context, PlotBackgroundService.class);
        final PendingIntent pendingIntent = alarmScheduler.getService(0, templateIntent, PendingIntent.FLAG_NO_CREATE);

        return pendingIntent != null;
    }

    /**
     * Uses the same request code, action and component as isLocationRequestScheduled, with
     * FLAG_CANCEL_CURRENT; the returned pending intent is not kept here.
     */
    private void scheduleLocationRequest() {
        final AlarmScheduler alarmScheduler = component.getAlarmScheduler();
        final String action = ActionNames.get(context, "plot.internal.location_request");
        final Intent templateIntent = new Intent(action, null, context, PlotBackgroundService.class);
        alarmScheduler.getService(0, templateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Gets the matching pending intent with FLAG_UPDATE_CURRENT and, when one is returned, cancels
     * its alarm and then the pending intent itself.
     */
    private void cancelPendingIntent(final String action) {
        final AlarmScheduler alarmScheduler = component.getAlarmScheduler();
        // This template has the same component as the intents built in scheduleLocationRequest and
        // isLocationRequestScheduled.
        final Intent intentTemplate = new Intent(action, null, context, PlotBackgroundService.class);

        final PendingIntent intent = alarmScheduler.getService(0, intentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);

        if (intent != null) {
            alarmScheduler.cancel(intent);
            intent.cancel();
        }
    }

    private void cancelLocationRequest() {
        cancelPendingIntent(ActionNames.get(context, "plot.internal.location_request"));
    }

    /**
     * Only JSONException becomes Absent; other exceptions from deserialization propagate to
     * onStartCommand's catch.
     */
    private static Optional<NotificationSync> parseNotification(final String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            final NotificationSync value = JsonParser.notificationSyncParser.deserialize(jsonObject);
            return new Present<>(value);
        } catch (JSONException e) {
            return Absent.instance();
        }
    }

    // Payloads of four bytes or less are treated as empty.
    private static String decompressBase64(final String base64) throws IOException {
        // Base64.decode throws IllegalArgumentException on malformed input, which propagates to
        // onStartCommand's catch.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        final String result;

        if (bytes.length > 4) {
            GZIPInputStream gis = new GZIPInputStream(
                    new ByteArrayInputStream(bytes));

            int n = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1, then decodes the collected bytes as
            // UTF-8.
            while (n != -1) {
                n = gis.read();
                if (n != -1) {
                    baos.write(n);
                }
            }
            gis.close();
            baos.close();

            result = new String(baos.toByteArray(), "UTF-8");
        } else {
            result = "";
        }

        return result;
    }

    @Override
    public void onDestroy() {
        try {
            ((ComponentWrapper) component).appComponent.executor.execute(new Task() {
                @Override
                public void run() {
                    // Anything other than a stored true, whether false or unset, cancels the
                    // pending location request; the check runs as queued executor work.
                    if (!((ComponentWrapper) component).appComponent.settings.getEnabled().equals(new Present<>(Boolean.TRUE))) {
                        cancelLocationRequest();
                    }
                }
            });

            super.onDestroy();
        } catch (Exception e) {
            Logger.error(context, TAG, "Unhandled exception in onDestroy", e);
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's package; the list goes under the
     * "value" extra.
     */
    private void broadcastList(final ArrayList<? extends Parcelable> notifications
            , final String action
    ) {
        Intent replyIntent = new Intent(ActionNames.get(context, action));
        replyIntent.setPackage(context.getPackageName());
        replyIntent.putParcelableArrayListExtra("value", notifications);
        context.sendBroadcast(replyIntent);
    }
}
