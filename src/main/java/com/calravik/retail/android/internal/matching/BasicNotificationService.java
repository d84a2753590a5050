/*
 * Decides when queued events are synced with the server and applies the notifications, beacons and
 * settings that come back. Location updates and explicit send calls claim a processing flag, then
 * `sync` sends the first batch of at most 100 events through the SyncService, which calls back
 * into this object. Each callback is re-dispatched through the TaskSink, removes the delivered
 * events, and either sends the next batch with fetchSettings or clears the flag and tells the
 * stored listener. The pendingEvents set and listener are shared between a sync's start and its
 * callbacks, so only one sync may run at a time.
 */
package com.calravik.retail.android.internal.matching;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.model.SyncItem;
import com.calravik.retail.android.internal.model.UserLocation;
import com.calravik.retail.android.internal.model.sync.NotificationSync;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.BeaconService;
import com.calravik.retail.android.internal.service.BeaconStore;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventTracker;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.SessionProvider;
import com.calravik.retail.android.internal.service.SyncService;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.Optional;

import cooldown.CooldownChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BasicNotificationService implements SyncService.ResultCallback, SyncService.CompletionCallback, NotificationService
{
	/**
	 * Runs the work of every sync callback as a Task instead of on the thread that delivered the
	 * callback.
	 */
	private final TaskSink                      dispatcher;
	private final GeofenceStore                 notificationStore;
	private final BeaconStore                   beaconStore;
	private final EventTracker                  eventQueue;
	private final SessionProvider               deviceInfo;
	private final NotificationFactory           notificationFactory;
	private final GeotriggerFactory             geotriggerFactory;
	private final SyncService                   syncer;
	private final AppSettings                   preferences;
	private final StateTracker                  stateTracker;
	private final BeaconService                 config;
	private final Clock                         clock;
	private final Context context;

	/**
	 * Timing values in seconds, fixed in the constructor: 600 is the default update interval, 7200
	 * caps both the failure backoff and the overdue window, and 300 is used while sigmon is on.
	 */
	private final int                           defaultInterval;
	private final int                           maxInterval;
	private final int                           movedInterval;
	/**
	 * Fraction of the stored update distance that the device must exceed to count as moved.
	 */
	private final float                         movedThreshold;
	/**
	 * Largest number of events sent in one request.
	 */
	private final int                           batchSize;

	/**
	 * Set by beginProcessing and cleared by endProcessing; volatile so onLocationUpdate can read
	 * it without taking the lock.
	 */
	private volatile boolean                    processing = false;
	private final Object                        lock       = new Object();

	/**
	 * Events not yet sent in the current sync; building each batch removes its items from this
	 * set, so it always holds the unsent remainder.
	 */
	private Set<SyncItem>                       pendingEvents;
	/**
	 * Listener for the running sync, called once the sync ends.
	 */
	private Callback                            listener;

	public BasicNotificationService(
		final TaskSink dispatcher,
		final GeofenceStore notificationStore,
		final BeaconStore beaconStore,
		final BeaconService config,
		final NotificationFactory notificationFactory,
		final GeotriggerFactory geotriggerFactory,
		final EventTracker eventQueue,
		final SessionProvider deviceInfo,
		final SyncService syncer,
		final StateTracker stateTracker,
		final Clock clock,
		final AppSettings preferences,
		final Context context)
	{
		// The two factories and stateTracker are not checked here.
		if (dispatcher == null ||
			notificationStore == null ||
			beaconStore == null ||
			config == null ||
			eventQueue == null ||
			deviceInfo == null ||
			syncer == null ||
			clock == null ||
			preferences == null ||
			context == null)
		{
			throw new IllegalArgumentException();
		}

		this.dispatcher = dispatcher;
		this.notificationStore = notificationStore;
		this.beaconStore = beaconStore;
		this.eventQueue = eventQueue;
		this.deviceInfo = deviceInfo;
		this.notificationFactory = notificationFactory;
		this.geotriggerFactory = geotriggerFactory;
		this.syncer = syncer;
		this.preferences = preferences;
		this.config = config;
		this.stateTracker = stateTracker;
		this.clock = clock;
		this.defaultInterval = 600;
		this.maxInterval = 7200;
		this.movedInterval = 300;
		this.movedThreshold = 0.75f;
		this.batchSize = 100;
		this.context = context;
	}

	@Override
	public ArrayList<FilterableNotification> getNotifications()
	{
		final Set<Geofence> notifications = notificationStore.getAll(true);
		// Both limits fall back to 0 when unset; the list is sized for geofences only and grows as
		// beacon entries are added.
		final int           returned      = preferences.getNotificationsReturnedLimit().getOrElse(0);
		final int           delayed       = preferences.getNotificationsDelayLimit().getOrElse(0);
		final ArrayList<FilterableNotification> result        = new ArrayList<FilterableNotification>(notifications.size());

		// Geofences come before beacons in the result; entries flagged as geotriggers are left out
		// here and returned by getGeotriggers instead.
		appendNotifications(notifications, result, returned, delayed);
		appendNotifications(beaconStore.getAll(), result, returned, delayed);

		return result;
	}

	@Override
	public ArrayList<Geotrigger> getGeotriggers()
	{
		final Set<Geofence>  notifications = notificationStore.getAll(true);
		final ArrayList<Geotrigger> result        = new ArrayList<Geotrigger>(notifications.size());

		appendGeotriggers(notifications, result);
		appendGeotriggers(beaconStore.getAll(), result);

		return result;
	}

	/**
	 * count is how many items the batch already holds, so at most batchSize minus count are taken;
	 * e.g. count 30 takes up to 70. Removing through the iterator drops each taken item from
	 * pendingEvents.
	 */
	private Set<SyncItem> takeEvents(int count)
	{
		final Set<SyncItem> events = new HashSet<SyncItem>(batchSize);
		final Iterator<SyncItem> it = pendingEvents.iterator();
		while (count < batchSize && it.hasNext())
		{
			events.add(it.next());
			it.remove();
			count++;
		}
		return events;
	}

	/**
	 * Builds one batch: it first collects "notification_sent" events, then fills any room left
	 * with other pending events. With 40 sent events the batch holds those 40 plus up to 60
	 * others; with 100 or more it holds only sent events.
	 */
	private Set<SyncItem> takeSentEvents()
	{
		final Set<SyncItem> events = new HashSet<SyncItem>(batchSize);
		final Iterator<SyncItem> it = pendingEvents.iterator();
		int added = 0;

		while (added < batchSize && it.hasNext())
		{
			final SyncItem event = it.next();
			final String insertion = event.getType();

			if ("notification_sent".equals(insertion))
			{
				events.add(event);
				it.remove();
				added++;
			}
		}

		if (added < batchSize)
		{
			events.addAll(takeEvents(added));
		}

		return events;
	}

	/**
	 * Starts a sync that carries a location, and throws if a sync is already running.
	 */
	private void queueSync(
		final Coordinate coordinate, final Float accuracy,
		Optional<Long> lastNotificationUpdate, Callback listener)
	{
		final Set<SyncItem> events = eventQueue.getEvents();

		if (beginProcessing())
		{
			throw new RuntimeException("Already processing events");
		}

		sync(events, coordinate, accuracy, lastNotificationUpdate, listener);
	}

	/**
	 * Saves the events and listener for the callbacks, then sends the first batch. A null
	 * coordinate sends it with fetchSettings and no location; otherwise uploadEvents carries the
	 * location, accuracy, last notification update and beacon state.
	 */
	private void sync(Set<SyncItem> events, Coordinate coordinate, Float accuracy, Optional<Long> lastNotificationUpdate,
		Callback listener)
	{
		this.pendingEvents = events;
		this.listener = listener;

		final Set<SyncItem> toSync = takeSentEvents();
		final Optional<String> etag = preferences.getEtag();
		final Optional<String> sid = preferences.getSid();
		final Optional<Boolean> si = preferences.getSi();
		final Map<String, String> customTags = preferences.getCustomTags();

		if (coordinate == null)
		{
			syncer.fetchSettings(toSync, sid, si, customTags, this, etag);
		}
		else
		{
			syncer.uploadEvents(
				toSync, coordinate, accuracy, lastNotificationUpdate, sid,
				si, customTags, this, etag, config.getState());
		}
	}

	private void appendNotifications(
			Set<? extends Match> m,
			ArrayList<FilterableNotification> r,
			int msNotificationsReturnedLimit,
			int msNotificationsDelayLimit)
	{
		for (final Match match : m)
		{
			if (!match.isGeotrigger())
			{
				r.add(notificationFactory.create(match, null, msNotificationsReturnedLimit, msNotificationsDelayLimit));
			}
		}
	}

	private void appendGeotriggers(Set<? extends Match> m, ArrayList<Geotrigger> r)
	{
		for (final Match match : m)
		{
			if (match.isGeotrigger())
			{
				r.add(geotriggerFactory.create(match, null));
			}
		}
	}

	/**
	 * Tests and sets the flag under the lock. Returns true when a sync was already running,
	 * leaving the flag set, and false when this call claimed it.
	 */
	private boolean beginProcessing()
	{
		synchronized (lock)
		{
			if (processing)
			{
				return true;
			}

			processing = true;
			return false;
		}
	}

	private void endProcessing()
	{
		synchronized (lock)
		{
			processing = false;
		}
	}

	@Override
	public void sendOverdueEvents(Callback listener)
	{
		// Get maximum number of seconds we can go without uploading events
		final Set<SyncItem> events = eventQueue.getEvents();
		// Events dated before now minus getMaxDelay seconds are overdue; with the default 7200,
		// anything queued more than two hours ago starts a send.
		final Calendar latestAllowableExport = clock.getCalendar();
		latestAllowableExport.add(Calendar.SECOND, -getMaxDelay());

		boolean hasOverdueEvents = false;
		for (SyncItem event : events)
		{
			final Date eventDate = event.getDate();
			final Calendar eventTime = Calendar.getInstance();
			eventTime.setTime(eventDate);

			if (eventTime.before(latestAllowableExport))
			{
				event.toString();
				hasOverdueEvents = true;
				break;
			}
		}

		if (hasOverdueEvents)
		{
			sendEvents(listener);
		}
		else
		{
			// Without overdue events no sync starts and the listener gets false.
			listener.onComplete(false);
		}
	}

	@Override
	public void sendEvents(Callback listener)
	{
		// Sends every queued event with no location, so each batch goes through fetchSettings;
		// throws if a sync is already running.
		final Set<SyncItem> events = eventQueue.getEvents();

		if (beginProcessing())
		{
			throw new RuntimeException("Already processing events");
		}

		sync(events, null, null, null, listener);
	}

	/**
	 * Runs after a batch succeeds. With nothing left it clears the flag and reports true;
	 * otherwise it sends the next batch, whose success leads back here until pendingEvents is
	 * empty.
	 */
	private void drainPending()
	{
		if (pendingEvents.isEmpty())
		{
			endProcessing();

			listener.onComplete(true);
		}
		else
		{
			final Set<SyncItem> toSync = takeEvents(0);

			if (!toSync.isEmpty())
			{
				final Optional<String> etag = preferences.getEtag();
				final Optional<String> sid = preferences.getSid();
				final Optional<Boolean> si = preferences.getSi();
				final Map<String, String> customTags = preferences.getCustomTags();

				syncer.fetchSettings(
					toSync, sid, si, customTags, this, etag);
			}
		}
	}

	/**
	 * The larger of 7200 seconds and the server's minimum update interval; e.g. a minimum of 10800
	 * gives 10800.
	 */
	private int getMaxDelay()
	{
		return Math.max(maxInterval,
			preferences.getMinUpdateInterval().getOrElse(0));
	}

	@Override
	public void onLocationUpdate(final UserLocation location, final Callback listener)
	{
		// Ignored while a sync runs, and the listener is not called in that case.
		if (processing)
		{
			return;
		}

		final Calendar currentDate    = clock.getCalendar();
		final long     currentTime    = currentDate.getTimeInMillis();
		final long     lastUpdateTime = preferences.getLastUpdateTime().getOrElse(0L);
		final Optional<UserLocation> lastLocation = preferences.getLastLocation();
		final int      updateDistance = preferences.getUpdateDistance().getOrElse(0);
		final Optional<Integer> lastNotification = preferences.getLastNotification();
		final boolean  sigmonEnabled  = preferences.getSigmonEnabled().getOrElse(false);

		// Seconds that must pass since the last update: 300 while sigmon is on, else the stored
		// interval or 600.
		final int      ttl              = sigmonEnabled ? movedInterval : preferences.getUpdateInterval().getOrElse(defaultInterval);
		// With no stored location the device counts as moved; with an update distance of 1000 the
		// distance must exceed 750.
		final boolean  moved            = lastLocation.isEmpty() || GeoDistance.distance(lastLocation.get(), location) > updateDistance * movedThreshold;
		// Times are in milliseconds and intervals in seconds, hence the * 1000L; the absolute
		// value means a clock set backwards still gives a positive gap.
		final boolean  recent           = Math.abs(currentTime - lastUpdateTime) < ttl * 1000L;
		final boolean  toolate          = Math.abs(currentTime - lastUpdateTime) > getMaxDelay() * 1000L;
		final boolean  coolingDown      = !lastNotification.isEmpty() && CooldownChecker.isInCooldown(preferences, clock, lastNotification.get());
		final boolean  tooearly         = (Math.abs(currentTime - lastUpdateTime) < preferences.getMinUpdateInterval().getOrElse(0) * 1000L);

		if (moved)
		{
			Logger.debug(context, "Plot/BasicNotificationService", "Device has moved significantly.");
		}

		// Syncs when the last update is older than getMaxDelay, or when the device moved or sigmon
		// is on and the cooldown, ttl and minimum interval have all passed. E.g. ttl 600, last
		// update 700 s ago, moved, no cooldown and minimum 0: sync.
		if (toolate || ((moved || sigmonEnabled) && !coolingDown && !recent && !tooearly))
		{
			final Optional<Long> lastNotificationUpdate = preferences.getLastNotificationUpdate();

			// The time and location are saved before the request goes out, so later updates
			// measure from this attempt even if it fails.
			preferences.setLastUpdateTime(clock.getCalendar().getTimeInMillis());
			preferences.setLastLocation(location);

			// Turn sigmon off again
			if(sigmonEnabled)
				preferences.setSigmonEnabled(false);

			queueSync(location, location.getAccuracy(), lastNotificationUpdate, listener);
		}
		else
		{
			// No sync is needed, which counts as success.
			listener.onComplete(true);
		}
	}

	@Override
	public boolean applyQuickSync(final NotificationSync data)
	{
		final Optional<List<Geofence>>  newNotifications         = data.getNotifications();
		final Optional<List<Beacon>>    newBeaconNotifications   = data.getBeaconNotifications();
		final Optional<List<String>>    removedNotifications     = data.getRemovedNotifications();
		final Optional<List<String>>    removedBeaconNotifications = data.getRemovedBeaconNotifications();

		if (!newNotifications.isEmpty())
		{
			Logger.debug(context, "Plot/BasicNotificationService",
				"Received %d notifications through Quick Sync.",
				newNotifications.get().size());
		}

		if (!newBeaconNotifications.isEmpty())
		{
			Logger.debug(context, "Plot/BasicNotificationService",
				"Received %d beacon notifications through Quick Sync.",
				newBeaconNotifications.get().size());
		}

		boolean changedProximityNotifications = false;
		final Optional<UserLocation> latestLocation = preferences.getLastLocation();

		// Notifications more than 100km away are not loaded; only notifications
		// within 10km of their radius count as a change nearby.
		if (!latestLocation.isEmpty())
		{
			// Without a stored location none of the new geofences or beacons are loaded, though
			// the removals below still run.
			if (!newNotifications.isEmpty())
			{
				final ArrayList<Geofence> toLoad = new ArrayList<Geofence>();
				for (final Geofence geofence : newNotifications.get())
				{
					final double distance = GeoDistance.distance(geofence.getLocation(), latestLocation.get());

					if (distance <= 100000)
					{
						toLoad.add(geofence);

						Logger.debug(context, "Plot/BasicNotificationService", "Loaded %s", geofence);

						// E.g. a geofence 12 km away with a 5 km radius counts as nearby, since
						// 12000 < 15000.
						if (distance < geofence.getRadius() + 10000)
						{
							changedProximityNotifications = true;
						}
					}
				}

				notificationStore.addAll(toLoad);
			}

			if (!newBeaconNotifications.isEmpty())
			{
				for (final Beacon beacon : newBeaconNotifications.get())
				{
					Logger.debug(context, "Plot/BasicNotificationService", "Loaded %s", beacon);
				}

				beaconStore.addAll(newBeaconNotifications.get());

				// Any loaded beacon list counts as a nearby change, whatever its distance.
				changedProximityNotifications = true;
			}
		}

		if (!removedNotifications.isEmpty())
		{
			for (final String id : removedNotifications.get())
			{
				notificationStore.remove(id);

				Logger.debug(context, "Plot/BasicNotificationService", "Removed notification %s", id);
			}
		}

		if (!removedBeaconNotifications.isEmpty())
		{
			for (final String id : removedBeaconNotifications.get())
			{
				beaconStore.remove(id);

				Logger.debug(context, "Plot/BasicNotificationService", "Removed beacon notification %s", id);
			}
		}

		return changedProximityNotifications;
	}

	@Override
	public String getState()
	{
		return stateTracker.getState();
	}

	@Override
	public void clearNotifications()
	{
		notificationStore.clear();
		beaconStore.clear();
	}

	@Override
	public void reset()
	{
		notificationStore.reset();
		beaconStore.reset();
		eventQueue.reset();

		this.preferences.clearSyncState();
		this.preferences.clearLocationState();
		this.preferences.clearNotificationLimits();
		this.preferences.clearSessionState();
		this.preferences.clearCooldownState();
	}

	@Override
	public void onError(final Exception e)
	{
		dispatcher.dispatch(new Task()
			{
				@Override
				public void run()
				{
					Logger.debug(context, "Plot/BasicNotificationService", "Failed to send events", e);

					// A failed upload ends the sync and still reports true; the shown code does
					// not remove these events from eventQueue.
					endProcessing();
					listener.onComplete(true);
				}
			});
	}

	@Override
	public void onSuccess(final Set<SyncItem> events)
	{
		dispatcher.dispatch(new Task()
			{
				@Override
				public void run()
				{
					// Sent events leave the queue, then the next batch or completion follows.
					eventQueue.removeEvents(events);
					drainPending();
				}
			});
	}

	@Override
	public void onSyncError(final Exception e)
	{
		Logger.debug(context, "Plot/BasicNotificationService", "Failed to send events and load notifications", e);

		dispatcher.dispatch(new Task()
		{
			@Override
			public void run()
			{
				// A failed fetch ends the sync, marks the state FAILED, records an error event for
				// a later sync and reports false.
				endProcessing();
				stateTracker.setState(StateTracker.FAILED);

				// Backoff doubles the stored interval up to 7200; e.g. 600 becomes 1200, and 5000
				// becomes 7200.
				int interval = Math.min(
					preferences.getUpdateInterval().getOrElse(defaultInterval) << 1,
					maxInterval);

				preferences.setUpdateInterval(interval);

				final Map<String, String> data = new HashMap<String, String>(1);
				data.put("message", e.getMessage() == null ? "" : e.getMessage());
				data.put("exception", "");
				data.put("level", "INFO");
				data.put("domain", "dataupdate");
				eventQueue.addEvent(deviceInfo.getSessionId(), "error", clock.getTime(), data);
				listener.onComplete(false);
			}
		});
	}

	@Override
	public void onSuccess(
		final Set<SyncItem> events,
		final List<Geofence> geofences,
		final Optional<Integer> top,
		final Optional<List<Beacon>> beacons,
		final Optional<Long> lastUpdate,
		final Optional<String> settingsId,
		final Optional<Integer> msNotificationsReturnedLimit,
		final Optional<Integer> msNotificationsDelayLimit,
		final Optional<Boolean> si,
		final Optional<String> etag)
	{
		dispatcher.dispatch(new Task()
			{
				@Override
				public void run()
				{
					Logger.debug(context, "Plot/BasicNotificationService",
						"Received %d notifications.", geofences.size());

					if (settingsId.isEmpty())
					{
						Logger.debug(context, "Plot/BasicNotificationService", "No beacons loaded");
					}
					else if (beacons.isEmpty())
					{
						Logger.debug(context, "Plot/BasicNotificationService", "Beacon notifications are up-to-date.");
					}
					else
					{
						Logger.debug(context, "Plot/BasicNotificationService",
							"Received %d beacon notifications.", beacons.get().size());
					}

					// Delivered events leave the queue before the etag check, so they are not
					// resent on either path.
					eventQueue.removeEvents(events);

					final Optional<String> oldEtag = preferences.getEtag();

					// A response whose etag differs from the stored one is not applied, and the
					// stored geofences stay; only the remaining events are drained.
					if (!etag.equals(oldEtag))
					{
						drainPending();
						return;
					}

					// A matching response replaces all geofences instead of merging them.
					// Resetting the interval to 600 undoes any earlier backoff.
					notificationStore.clear();

					preferences.setTop(top);
					preferences.setLastNotificationUpdate(lastUpdate);
					preferences.setSettingsId(settingsId);
					// An absent returned limit is stored as 100000.
					preferences.setNotificationsReturnedLimit(msNotificationsReturnedLimit.getOrElse(100000));
					preferences.setNotificationsDelayLimit(msNotificationsDelayLimit);
					preferences.setSi(si);
					preferences.setUpdateInterval(defaultInterval);

					notificationStore.addAll(geofences);
					for (final Match notification : geofences)
					{
						Logger.debug(context, "Plot/BasicNotificationService", "Loaded %s", notification);
					}

					// No settings id clears the beacons; an id with no beacon list keeps the
					// stored ones, matching the "up-to-date" message above.
					if (settingsId.isEmpty())
					{
						beaconStore.clear();
					}
					else if (!beacons.isEmpty())
					{
						beaconStore.clear();
						beaconStore.addAll(beacons.get());

						for (final Beacon beacon : beacons.get())
						{
							Logger.debug(context, "Plot/BasicNotificationService", "Loaded %s", beacon);
						}
					}

					drainPending();
				}
			});
	}
}
