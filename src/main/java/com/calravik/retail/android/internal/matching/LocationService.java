/*
 * Drives the periodic location cycle. restart creates a PendingRequest, dispatches it to the
 * status store and fetches beacon sightings for it. When the request completes,
 * LocationRequestCallback reports a fix or a failure back through this class on the task queue,
 * and recordAndSchedule saves the request time and sets the alarm for the next request. A fix is
 * stored, tracked and shown through the notifier before the matching handler gets it; a failure is
 * tracked with an empty location.
 */
package com.calravik.retail.android.internal.matching;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.model.UserLocation;
import com.calravik.retail.android.internal.service.AlarmScheduler2;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.BeaconService;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventTracker;
import com.calravik.retail.android.internal.service.LocationStatus;
import com.calravik.retail.android.internal.service.LocationStore;
import com.calravik.retail.android.internal.service.SessionProvider;
import com.calravik.retail.android.internal.service.beacon.BeaconSighting;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.ServiceCallback;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationService implements LocationRestarter {
	private final LocationStatus dataStore;
	private final BeaconService sessionManager;
	private final EventTracker analytics;
	private final SessionProvider identity;
	private final Clock clock;
	private final AlarmScheduler2 alarmScheduler;
	private final AlarmScheduler intentFactory;
	private final LocationStore locationStore;
	private final AppSettings lastRequestStore;
	private final LocationProvider locationProvider;
	private final NotificationService locationNotifier;
	private final MatchingHandler resultSink;
	private final TaskSink queue;
	private final Context context;
	/**
	 * True from restart until scheduleNextRequest runs; while it is set, restart ignores calls
	 * that are not single-location requests.
	 */
	private boolean requestPending = false;
	private final StateTracker eventBus;

	public LocationService(final LocationStatus dataStore, final BeaconService sessionManager, final EventTracker analytics, final SessionProvider identity, final Clock clock, final AlarmScheduler2 alarmScheduler, final AlarmScheduler intentFactory, final LocationStore locationStore, final AppSettings lastRequestStore, final LocationProvider locationProvider, final NotificationService locationNotifier, final MatchingHandler resultSink, final TaskSink queue, StateTracker eventBus, final Context context) {
		this.dataStore = dataStore;
		this.sessionManager = sessionManager;
		this.analytics = analytics;
		this.identity = identity;
		this.clock = clock;
		this.alarmScheduler = alarmScheduler;
		this.intentFactory = intentFactory;
		this.locationStore = locationStore;
		this.lastRequestStore = lastRequestStore;
		this.locationProvider = locationProvider;
		this.locationNotifier = locationNotifier;
		this.resultSink = resultSink;
		this.queue = queue;
		this.eventBus = eventBus;
		this.context = context;
	}

	/**
	 * These static accessors let LocationRequestCallback and the anonymous notifier callback reach
	 * this service's private state and steps.
	 */
	public static TaskSink getQueue(final LocationService service) {
		return service.queue;
	}

	public static void reportFailure(final LocationService service, final ServiceCallback callback) {
		service.handleFailure(callback);
	}

	public static void reportLocation(final LocationService service, final ServiceCallback callback, final Location location, final List<BeaconSighting> sightings) {
		service.deliverLocation(callback, location, sightings);
	}

	public static void reportCompletion(final LocationService service, final Optional<Location> location) {
		service.recordAndSchedule(location);
	}

	public static StateTracker getStateTracker(final LocationService service) {
		return service.eventBus;
	}

	public static MatchingHandler getResultSink(final LocationService service) {
		return service.resultSink;
	}

	/**
	 * Rounds the delay to whole seconds (for example 59.6 becomes 60), then sets one alarm that
	 * starts PlotBackgroundService with the location-request action.
	 */
	private void scheduleNextRequest(final double secondsDelay) {
		final long seconds = Math.round(secondsDelay);
		Logger.log(this.context, "Plot/BasicLocationService", "Next location will be requested in %d seconds.", seconds);
		final String action = ActionNames.getActionName(this.context, "plot.internal.location_request");
		final Intent intent = new Intent(action, null, this.context, PlotBackgroundService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so the
		// cancel removes any earlier alarm and only one next request stays scheduled.
		final PendingIntent pendingIntent = this.intentFactory.getService(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		this.alarmScheduler.cancel(pendingIntent);
		this.alarmScheduler.schedule(seconds, pendingIntent);
		// Clearing the flag lets the next restart, whether from the alarm or a caller, begin a new
		// request.
		this.requestPending = false;
	}

	@Override
	public final void stop() {
		// Does not end the cycle: it reschedules the next request at the provider's default delay
		// and clears requestPending.
		scheduleNextRequest(this.locationProvider.getDefaultDelay());
	}

	@Override
	public final void restart(final ServiceCallback callback, final boolean singleLocation) {
		// A periodic request already in flight makes this call a no-op, while a single-location
		// request always starts a new one.
		if(this.requestPending && !singleLocation) {
			return;
		}
		this.requestPending = true;
		// The LocationRequestCallback receives the outcome and reports it back through this
		// service's static accessors.
		final PendingRequest request = new PendingRequest(new LocationRequestCallback(this, callback));
		dispatchUpdate(request);
		fetchLocations(request);
	}

	private void dispatchUpdate(final PendingRequest request) {
		this.dataStore.dispatch(new LocationRequestTrigger(request));
	}

	/*
		Fetch the latest beacon sightings into the request.
	 */
	private void fetchLocations(final PendingRequest request) {
		// Sightings are ranged only when a last request is stored. With none stored, the request
		// gets an empty list and completes at once, under its lock, just as FetchCallback does.
		final Optional<String> lastRequest = this.lastRequestStore.getLastRequest();
		if(lastRequest.isAbsent()) {
			final List<BeaconSighting> results = Collections.emptyList();
			synchronized(request.lock) {
				request.results = results;
				request.complete();
			}
		} else {
			this.sessionManager.requestRanges(lastRequest.get(), new FetchCallback(request));
		}
	}

	private void handleFailure(final ServiceCallback callback) {
		Logger.log(this.context, "Plot/BasicLocationService", "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");
		final Map<String, String> extra = new HashMap<String, String>(1);
		// An empty location value marks a failed attempt under the same location_acquired event
		// name that successful fixes use.
		extra.put("location", "");
		this.analytics.track(this.identity.getSession(), "location_acquired", this.clock.getTimestamp(), extra);
		// FailureCallback calls the caller's onDone once the notifier has finished.
		this.locationNotifier.notifyNoLocation(new FailureCallback(callback));
	}

	private void deliverLocation(final ServiceCallback callback, final Location location, final List<BeaconSighting> sightings) {
		Logger.log(this.context, "Plot/BasicLocationService", "Got location: %f,%f", location.getLatitude(), location.getLongitude());
		// Store location
		this.locationStore.store(location);

		// Track location
		final Map<String, String> extra = new HashMap<String, String>(2);
		// Latitude and longitude are joined with a comma, so 52.37 and 4.89 give "52.37,4.89";
		// accuracy is its float text, such as "12.0".
		extra.put("location", location.getLatitude() + "," + location.getLongitude());
		extra.put("accuracy", location.getAccuracy() + "");
		this.analytics.track(this.identity.getSession(), "location_acquired", this.clock.getTimestamp(), extra);

		final UserLocation userLocation = new UserLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
		// The caller's onDone fires only inside this callback, after the result sink has received
		// the location and sightings.
		this.locationNotifier.show(userLocation, new NotificationService.Callback() {
			@Override
			public final void onComplete(final boolean hasLandingPage) {
				if(hasLandingPage) {
					// LOCATION_UPDATED is posted only when the notifier reports a landing page.
					getStateTracker(LocationService.this).post(StateTracker.LOCATION_UPDATED);
				}
				getResultSink(LocationService.this).deliver(userLocation, sightings);
				callback.onDone();
			}
		});
	}

	/**
	 * Runs after every request, with or without a fix, and the provider computes the delay from
	 * the optional location in either case.
	 */
	private void recordAndSchedule(final Optional<Location> location) {
		final Calendar now = this.clock.getCalendar();
		// Saves the request time in epoch milliseconds taken from the clock.
		this.lastRequestStore.setLastRequestTime(now.getTimeInMillis());
		final double delay = this.locationProvider.calculateDelay(location);
		scheduleNextRequest(delay);
	}
}
