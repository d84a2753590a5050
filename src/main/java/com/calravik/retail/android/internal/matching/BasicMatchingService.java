/*
 * Decides which geofences and beacons match a location update and turns those matches into
 * notifications or geotriggers, honouring per-group, per-match and app-level cooldowns.
 * handleLocationUpdate sorts the matches into plain, exit-rememberable and stored sets, adds
 * remembered exits that have left range and stored matches, drops matches already sent, and passes
 * the rest to showMatches. Each match is either sent directly or, when a NotificationFilter or
 * GeotriggerHandler component is found, marked pending and handed to that service by an Intent.
 * The service's results come back through handleNotificationsFiltered and
 * handleGeotriggersFiltered, which repeat the cooldown checks and clear the pending flags. Sending
 * records events, cooldown times and sent entries in the shared stores, and
 * handleNotificationResponse reacts when a shown notification is opened.
 */
package com.calravik.retail.android.internal.matching;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.service.AppInfo2;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.BeaconStore;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.CooldownTracker;
import com.calravik.retail.android.internal.service.EventTracker;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.MatchCooldownStore;
import com.calravik.retail.android.internal.service.NotificationDisplayer;
import com.calravik.retail.android.internal.service.SentNotificationStore;
import com.calravik.retail.android.internal.service.SessionProvider;
import com.calravik.retail.android.internal.service.ViewedNotificationStore;
import com.calravik.retail.android.internal.service.beacon.BeaconSighting;
import com.calravik.retail.android.internal.service.action.DataActionHandler;
import com.calravik.retail.android.internal.service.platform.UriActionHandler;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.model.UserLocation;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.NotificationLauncher;
import com.calravik.retail.android.internal.util.Optional;
import cooldown.CooldownChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds no mutable state of its own: every field is final and injected, and all match, cooldown
 * and pending state lives in the stores.
 */
public final class BasicMatchingService implements MatchingHandler {
	private static final String TAG = "Plot/BasicMatchingService";

	private final AppInfo2 componentLocator;
	private final SessionProvider sessionProvider;
	private final GeofenceStore geofenceStore;
	private final BeaconStore beaconStore;
	private final CooldownTracker cooldownTracker;
	private final Context context;
	private final MatchCooldownStore matchCooldowns;
	private final ViewedNotificationStore viewedNotifications;
	private final SentNotificationStore sentNotifications;
	private final AppSettings appSettings;
	private final UriActionHandler uriActionHandler;
	private final DataActionHandler dataActionHandler;
	private final NotificationDisplayer notificationDisplayer;
	private final Clock clock;
	private final EventTracker eventTracker;
	/**
	 * Fixed at 200 in the constructor; isWithinRange only skips the distance check when a fix is
	 * worse than this and also worse than twice the geofence's match range.
	 */
	private final float maxAccuracyMeters;
	private final NotificationFactory notificationFactory;
	private final GeotriggerFactory geotriggerFactory;

	public BasicMatchingService(SessionProvider sessionProvider,
			GeofenceStore geofenceStore,
			BeaconStore beaconStore,
			MatchCooldownStore matchCooldowns,
			ViewedNotificationStore viewedNotifications,
			SentNotificationStore sentNotifications,
			UriActionHandler uriActionHandler,
			DataActionHandler dataActionHandler,
			NotificationDisplayer notificationDisplayer,
			Clock clock,
			AppSettings appSettings,
			EventTracker eventTracker,
			AppInfo2 componentLocator,
			CooldownTracker cooldownTracker,
			NotificationFactory notificationFactory,
			GeotriggerFactory geotriggerFactory,
			Context context) {
		this.geofenceStore = geofenceStore;
		this.beaconStore = beaconStore;
		this.matchCooldowns = matchCooldowns;
		this.viewedNotifications = viewedNotifications;
		this.sentNotifications = sentNotifications;
		this.uriActionHandler = uriActionHandler;
		this.dataActionHandler = dataActionHandler;
		this.eventTracker = eventTracker;
		this.sessionProvider = sessionProvider;
		this.clock = clock;
		this.context = context;
		this.notificationDisplayer = notificationDisplayer;
		this.appSettings = appSettings;
		this.componentLocator = componentLocator;
		this.cooldownTracker = cooldownTracker;
		this.notificationFactory = notificationFactory;
		this.geotriggerFactory = geotriggerFactory;
		maxAccuracyMeters = 200;
	}

	@Override
	public void handleLocationUpdate(UserLocation userLocation, List<BeaconSighting> sightings) {
		// A missing app cooldown reads as 0. When it is above 0, showMatches sends at most one
		// item directly per run.
		int appCooldown = appSettings.getAppCooldown().getOrElse(0);

		Logger.log(context, TAG, "Found " + sightings.size() + " beacons");
		Logger.log(context, TAG, "Checking for matches.");

		Set<Geofence> geofences = geofenceStore.getGeofences(true);
		Set<Beacon> beacons = beaconStore.getBeacons();

		// Ids that already matched or are waiting on a filter service count as currently in range,
		// so isWithinRange uses the wider exit range for them.
		HashSet<String> inRangeGeofences = new HashSet<>();
		inRangeGeofences.addAll(matchCooldowns.getMatchedIds());
		inRangeGeofences.addAll(matchCooldowns.getPendingIds());

		Set<Match> allMatches = new HashSet<>();
		Set<Match> exitMatches = new HashSet<>();
		Set<Match> exitMatchesStored = new HashSet<>();
		for (Geofence geofence : geofences) {
			// On an inaccurate fix the previous state is kept, so a geofence that was in range
			// does not flicker out of range.
			boolean previousMatch = inRangeGeofences.contains(geofence.getId()); // Indicates it's an exit rememberable
			if (isWithinRange(geofence, userLocation, previousMatch)) {
				categorizeMatch(geofence, allMatches, exitMatches, exitMatchesStored);
			}
		}
		for (Beacon beacon : beacons) {
			if (matchesBeacon(beacon, sightings)) {
				categorizeMatch(beacon, allMatches, exitMatches, exitMatchesStored);
			}
		}

		// Exit-rememberable matches that are still in range are only remembered here and are never
		// shown. collectMatches returns the remembered ones that have since left range, and those
		// are delivered as exits.
		allMatches.addAll(collectMatches(geofences, beacons, exitMatches, userLocation));
		allMatches.addAll(selectStoredMatches(exitMatchesStored));
		// Remove the matches that were already sent before.
		allMatches.removeAll(matchCooldowns.getAlreadySent(allMatches));

		// Checked once for the whole batch. When it is active, nothing from this update is shown,
		// not even matches that bypass the filter.
		boolean inAppCooldown = CooldownChecker.isInAppCooldown(appSettings, clock, appCooldown);
		if (!allMatches.isEmpty() && inAppCooldown) {
			Logger.log(context, TAG, "Not showing notifications, because of app level cooldown.");
		} else if (!allMatches.isEmpty()) {
			// Make sure we're showing the notifications first and the geotriggers second.
			ArrayList<Match> allMatchesSorted = new ArrayList<>();
			// Notifications go first so that, with an app cooldown above 0, a notification beats a
			// geotrigger. For example, if one of each matches, the notification is sent and the
			// loop in showMatches stops before the geotrigger.
			for (Match currentMatch : allMatches) {
				if (!currentMatch.isGeotrigger()) {
					allMatchesSorted.add(currentMatch);
				}
			}
			for (Match currentMatch : allMatches) {
				if (currentMatch.isGeotrigger()) {
					allMatchesSorted.add(currentMatch);
				}
			}

			showMatches(appCooldown, allMatchesSorted);
		}
	}

	/**
	 * Walks the matches in order, sends what it can directly, and queues the rest for the filter
	 * or geotrigger service, which is started only at the end.
	 */
	private void showMatches(int appCooldown, List<Match> allMatchesSorted) {
		Optional<Class<NotificationFilter>> notificationFilter = componentLocator.findComponent(NotificationFilter.class);
		Optional<Class<GeotriggerHandler>> geotriggerHandler = componentLocator.findComponent(GeotriggerHandler.class);

		ArrayList<FilterableNotification> notifications = new ArrayList<>();
		ArrayList<Geotrigger> geotriggers = new ArrayList<>();
		boolean sentNotificationOrGeotrigger = false;

		int globalCooldown = appSettings.getGlobalCooldown().getOrElse(0);
		int defaultCooldown = appSettings.getDefaultCooldown().getOrElse(0);
		for (Match match : allMatchesSorted) {
			// Only direct sends set the flag; queuing a match for a service does not. With a
			// cooldown of 60, if the first match is queued and the second is a geotrigger handled
			// directly, the third iteration breaks and the queued notifications are dropped by the
			// check after the loop.
			if (appCooldown > 0 && sentNotificationOrGeotrigger) {
				Logger.log(
						context,
						TAG,
						"Not sending other notifications or geotriggers, because of app level cooldown."
				);
				break;
			}

			if (isInCooldown(match)) {
				Logger.log(
						context,
						TAG,
						"Not sending %s %s, because of cooldown period.",
						match.isGeotrigger() ? "geotrigger" : "notification",
						match.getId()
				);
				continue;
			}

			// The session id is read for each match rather than once per batch.
			String session = sessionProvider.getSessionId();

			if (match.isGeotrigger()) {
				com.calravik.retail.android.Geotrigger geotrigger = geotriggerFactory.create(match, session);
				// The geotrigger is recorded as sent before the decision on who handles it, so it
				// is recorded even when a handler service later rejects it.
				sendGeotrigger(geotrigger);
				if (!geotriggerHandler.isEmpty()) {
					geotriggers.add(geotrigger);
				} else {
					handleGeotrigger(geotrigger, match.getCooldownGroups(), match.getCooldownIneligible());
					sentNotificationOrGeotrigger = true;
				}
			} else {
				FilterableNotification notification = notificationFactory.create(match, session, globalCooldown, defaultCooldown);
				// Bypassing the filter sends the notification straight away even when a
				// NotificationFilter component exists.
				if (notificationFilter.isEmpty() || match.isFilterBypassed()) {
					// Only this direct path passes the match's alertOnce and alertCount flags;
					// notifications coming back from the filter are shown with both set to false.
					sendNotification(notification, match.getCooldownGroups(), match.getCooldownIneligible(), match.isAlertOnce(), match.isAlertCount());
					sentNotificationOrGeotrigger = true;
				} else {
					notifications.add(notification);
				}
			}
		}

		// The filter service is skipped when an app cooldown applies and something was already
		// sent directly in this batch, so at most one item goes out.
		if (!notifications.isEmpty() && (appCooldown <= 0 || !sentNotificationOrGeotrigger)) {
			startFilterService(notifications, notificationFilter.get());
		}

		if (!geotriggers.isEmpty() && (appCooldown <= 0 || !sentNotificationOrGeotrigger)) {
			startGeotriggerService(geotriggers, geotriggerHandler.get());
		}
	}

	@Override
	public void handleNotificationsFiltered(List<FilterableNotification> notifications, List<FilterableNotification> allNotifications) {
		int appCooldown = appSettings.getAppCooldown().getOrElse(0);

		for (FilterableNotification notification : notifications) {
			// The first suppressed notification stops the loop, so nothing after it in the list is
			// shown.
			if (notificationFactory.isSuppressed(notification)) {
				break;
			}

			// Rechecked on every pass because sendNotification stores a new last-sent time in
			// appSettings, which later iterations can see.
			if (CooldownChecker.isInAppCooldown(appSettings, clock, appCooldown)) {
				Logger.log(context, TAG, "Not showing other notifications, because of app level cooldown.");
				break;
			}

			// Notification ids are looked up among geofences first, then beacons. An id found in
			// neither is skipped without being shown or logged.
			Optional<? extends Match> maybeMatch = geofenceStore.findMatch(notification.getId());
			if (maybeMatch.isEmpty()) {
				maybeMatch = beaconStore.findMatch(notification.getId());
			}

			if (!maybeMatch.isEmpty()) {
				Match match = maybeMatch.get();

				if (isInCooldown(match)) {
					Logger.log(
							context,
							TAG,
							"Not showing notification %s, because of cooldown period.",
							notification.getId()
					);
					continue;
				}

				sendNotification(notification, match.getCooldownGroups(), match.getCooldownIneligible(), false, false);
			}
		}
		// With an app cooldown and nothing kept, the pending flags stay set, so these ids still
		// count as in range on the next location update.
		if (notifications.isEmpty() && appCooldown != 0) {
			// Pending flags are only reset when something was shown or no app level cooldown applies.
			return;
		}

		for (FilterableNotification notification : allNotifications) {
			// With an app cooldown above 0, every non-suppressed entry is cleared, including ones
			// the filter dropped. Without one, only the kept entries are cleared. For example,
			// with a cooldown of 0 and A and B given but only A kept, B stays pending.
			if ((appCooldown > 0 || notifications.contains(notification)) && !notificationFactory.isSuppressed(notification)) {
				geofenceStore.setPending(notification.getId(), false);
				beaconStore.setPending(notification.getId(), false);
			}
		}
	}

	@Override
	public void handleGeotriggersFiltered(List<Geotrigger> geotriggers, List<Geotrigger> allGeotriggers) {
		int appCooldown = appSettings.getAppCooldown().getOrElse(0);
		for (Geotrigger geotrigger : geotriggers) {
			if (geotriggerFactory.isSuppressed(geotrigger)) {
				break;
			}

			if (CooldownChecker.isInAppCooldown(appSettings, clock, appCooldown)) {
				Logger.log(context, TAG, "Not handling other geotriggers, because of app level cooldown.");
				break;
			}

			// Uses the same lookup order as for notifications: geofences first, then beacons.
			Optional<? extends Match> maybeMatch = geofenceStore.findMatch(geotrigger.getId());
			if (maybeMatch.isEmpty()) {
				maybeMatch = beaconStore.findMatch(geotrigger.getId());
			}

			if (!maybeMatch.isEmpty()) {
				Match match = maybeMatch.get();

				if (isInCooldown(match)) {
					Logger.log(
							context,
							TAG,
							"Not handling geotrigger %s, because of cooldown period.",
							geotrigger.getId()
					);
					continue;
				}

				handleGeotrigger(geotrigger, match.getCooldownGroups(), match.getCooldownIneligible());
			}
		}
		// Uses the same pending rule as for notifications: an empty result under an app cooldown
		// leaves all flags set.
		if (geotriggers.isEmpty() && appCooldown != 0) {
			// Pending flags are only reset when something was handled or no app level cooldown applies.
			return;
		}

		for (Geotrigger geotrigger : allGeotriggers) {
			if ((appCooldown > 0 || geotriggers.contains(geotrigger)) && !geotriggerFactory.isSuppressed(geotrigger)) {
				geofenceStore.setPending(geotrigger.getId(), false);
				beaconStore.setPending(geotrigger.getId(), false);
			}
		}
	}

	// Returns the remembered exit matches that are no longer in range and stores the ids of those still in range.
	private List<Match> collectMatches(Set<Geofence> geofences, Set<Beacon> beacons, Set<? extends Match> exitRememberableMatches, UserLocation userLocation) {
		HashSet<String> notMatched = new HashSet<>();
		// Starts from every exit id remembered on earlier updates; the ids that are still matched
		// are removed below.
		notMatched.addAll(matchCooldowns.getRememberedExitIds());

		HashSet<String> inRangeExits = new HashSet<>();
		// Matches that are in range now stay remembered and are not treated as exits.
		for (Match match : exitRememberableMatches) {
			notMatched.remove(match.getId());
			inRangeExits.add(match.getId());
			match.getId();
		}

		// Go through all the geofences and beacons remaining and build the matches list from it.
		ArrayList<Match> notifyExits = new ArrayList<>();

		// Each remembered id that no longer matched is re-checked. A geofence uses the wider exit
		// range, so it only counts as exited beyond its range plus the fix accuracy. A beacon
		// counts as exited as soon as it is no longer sighted.
		for (String id : notMatched) {
			for (Geofence geofence : geofences) {
				if (!geofence.getId().equals(id) || !geofence.isExitRememberable()) {
					continue;
				}

				if (isWithinRange(geofence, userLocation, true)) {
					inRangeExits.add(id);
				} else {
					notifyExits.add(geofence);
				}
			}

			for (Beacon beacon : beacons) {
				if (beacon.getId().equals(id) && beacon.isExitRememberable()) {
					notifyExits.add(beacon);
				}
			}
		}

		// Replaces the remembered set, so an id that is reported as exited here is forgotten and
		// is not reported again on the next update.
		matchCooldowns.setRememberedExitIds(inRangeExits);

		return notifyExits;
	}

	// Given the rememberable exit matches, it selects the ones whose ids are stored.
	private Set<Match> selectStoredMatches(Set<Match> rememberableExitMatches) {
		Set<Match> matches = new HashSet<>();

		// Storing must happen before reading the ids, so the current matches are included in the
		// stored set they are checked against.
		matchCooldowns.storeMatches(rememberableExitMatches);
		Set<String> storedIds = matchCooldowns.getStoredIds();

		// Only matches present in this update can be returned; a stored id with no current match
		// yields nothing.
		for (String storedId : storedIds) {
			for (Match entryMatch : rememberableExitMatches) {
				if (entryMatch.getId().equals(storedId)) {
					matches.add(entryMatch);
					break;
				}
			}
		}

		return matches;
	}

	@Override
	public void handleNotificationResponse(FilterableNotification notification, PendingIntent pendingIntent, boolean onlyShowNotification, boolean datapushOnly) {
		// A null notification is ignored entirely: nothing is tracked and no action runs.
		if (notification == null) {
			return;
		}

		Date now = clock.now();
		// The viewed event, the opened mark and the opened broadcast happen only when the store
		// does not yet consider this id viewed, while the action below runs on every call.
		if (!viewedNotifications.isViewed(notification.getId(), now)) {
			viewedNotifications.markViewed(notification.getId(), now);
			HashMap<String, String> tags = new HashMap<>(2);
			tags.put("notification_id", notification.getId());
			tags.put("match_id", notification.getMatchId());
			eventTracker.track(sessionProvider.getSessionId(), "notification_viewed", now, tags);

			sentNotifications.markOpened(notification.getMatchId(), now.getTime());
			Optional<SentNotification> sentNotification = sentNotifications.find(notification.getMatchId());
			if (!sentNotification.isEmpty()) {
				broadcastNotificationEvent(sentNotification.get(), true);
			}
		}

		// The checks run in order of precedence: onlyShowNotification wins over datapushOnly, and
		// a null PendingIntent falls back to openNotification.
		if (onlyShowNotification) {
			handleUriAction(notification);
		} else if (datapushOnly) {
			handleDataAction(notification);
		} else if (pendingIntent == null) {
			openNotification(notification);
		} else {
			try {
				pendingIntent.send();
			} catch (Exception e) {
				Logger.log(context, TAG, "Failed to send PendingIntent.", e);
			}
		}
	}

	@Override
	public void init() {
		// Forwards initialization to the four collaborators that need it.
		viewedNotifications.init();
		notificationDisplayer.init();
		cooldownTracker.init();
		appSettings.init();
	}

	/**
	 * Starts the NotificationFilter service to handle the filter.
	 */
	private void startFilterService(ArrayList<FilterableNotification> notifications, Class<?> service) {
		notifications.size();

		// An explicit Intent addressed to the component class found by AppInfo2, so only that
		// service receives the list.
		Intent intent = new Intent(context, service);
		intent.setAction("com.calravik.retail.android.plot.FilterNotifications");

		for (FilterableNotification notification : notifications) {
			// Marked pending before the service starts, so the next location update treats these
			// ids as in range until handleNotificationsFiltered clears them.
			geofenceStore.setPending(notification.getId(), true);
			beaconStore.setPending(notification.getId(), true);
		}

		// putParcelableArrayListExtra needs an ArrayList, which is why the parameter is typed as
		// ArrayList and not List.
		intent.putParcelableArrayListExtra("notifications", notifications);

		context.startService(intent);
	}

	/**
	 * Geotrigger counterpart of startFilterService, using its own action and extra key and the
	 * same pending marking.
	 */
	private void startGeotriggerService(ArrayList<Geotrigger> geotriggers, Class<?> service) {
		geotriggers.size();

		Intent intent = new Intent(context, service);
		intent.setAction("com.calravik.retail.android.plot.HandleGeotriggers");

		for (Geotrigger geotrigger : geotriggers) {
			geofenceStore.setPending(geotrigger.getId(), true);
			beaconStore.setPending(geotrigger.getId(), true);
		}

		intent.putParcelableArrayListExtra("geotriggers", geotriggers);

		context.startService(intent);
	}

	/**
	 * Records the send in every store, then shows the notification. The same timestamp is used for
	 * the app-level, per-group and sent-list entries.
	 */
	private void sendNotification(FilterableNotification notification, List<CooldownGroup> cooldown, List<String> cooldownIneligible, boolean alertOnce, boolean alertCount) {
		Date now = clock.now();

		HashMap<String, String> tags = new HashMap<>(2);
		tags.put("notification_id", notification.getId());
		tags.put("match_id", notification.getMatchId());
		eventTracker.track(sessionProvider.getSessionId(), "notification_sent", now, tags);

		// Exit triggers are not marked as sent.
		if (!"exit".equals(notification.getTrigger())) {
			matchCooldowns.markSent(notification.getId());
		}

		showNotification(notification, alertOnce, alertCount);
		// Ids listed as cooldown-ineligible are marked sent together with this one, so they are
		// removed by getAlreadySent on later updates.
		matchCooldowns.markAllSent(cooldownIneligible);

		long sentTime = now.getTime();
		// This app-level timestamp is what CooldownChecker is given through appSettings when
		// checking the app cooldown.
		appSettings.setLastSentTime(sentTime);

		sentNotifications.add(notification, sentTime);
		// Each cooldown group of the match starts its cooldown from this send; isInCooldown
		// measures from this time.
		for (CooldownGroup cooldownGroup : cooldown) {
			cooldownTracker.setLastSent(cooldownGroup.getId(), sentTime);
		}

		Optional<SentNotification> sentNotification = sentNotifications.find(notification.getMatchId());
		if (!sentNotification.isEmpty()) {
			broadcastNotificationEvent(sentNotification.get(), false);
		}
	}

	private static boolean matchesBeacon(Beacon beacon, List<BeaconSighting> sightings) {
		for (BeaconSighting sighting : sightings) {
			int major = sighting.getMajor();
			int minor = sighting.getMinor();

			// The major must match exactly, and a beacon without a minor matches any minor. For
			// example, a beacon with major 5 and no minor matches a sighting of 5/12, while one
			// with minor 7 does not.
			if (beacon.getMajor() == major && (beacon.getMinor().isEmpty() || beacon.getMinor().get() == minor)) {
				return true; // found beacon
			}
		}
		return false;
	}

	private boolean isWithinRange(Geofence geofence, UserLocation location, boolean previousMatch) {
		// Both limits must be exceeded. With a range of 150 and accuracy 250: 250 > 200 but not >
		// 300, so the distance is computed. With a range of 100 and accuracy 250, both hold and
		// the previous state is returned.
		if (location.getAccuracy() > maxAccuracyMeters && location.getAccuracy() > geofence.getMatchRange() * 2) {
			Logger.log(
					context,
					TAG,
					"Not calculating distance to %s since location is not accurate enough compared "
							+ "to the match range: %f (match range: %d)",
					geofence.getId(), location.getAccuracy(), geofence.getMatchRange());
			return previousMatch;
		}

		Coordinate geoLoc = geofence.getCoordinate();
		double distance = GeoDistance.between(geoLoc.getLatitude(), geoLoc.getLongitude(), location.getLatitude(),
				location.getLongitude());
		int matchRange = geofence.getMatchRange();

		// Exits are widened by the fix accuracy. With a range of 100, accuracy 30 and distance
		// 120, the exit range is 130, so the geofence still counts as in range.
		if (previousMatch) { // Exit geofence
			matchRange += (int) location.getAccuracy(); // accuracy margin
			Logger.log(context, TAG, "Distance to %s: %d (exit match range: %d)",
					geofence.getId(), (int) distance, matchRange);
		} else {
			Logger.log(context, TAG, "Distance to %s: %d (match range: %d)",
					geofence.getId(), (int) distance, matchRange);
		}

		// The boundary is inclusive: a distance equal to the range matches.
		return distance <= matchRange;
	}

	private boolean isInCooldown(Match match) {
		// Any single group still cooling down blocks the match. Groups with no recorded send are
		// skipped, so a match with no groups is never in cooldown.
		for (CooldownGroup cooldownGroup : match.getCooldownGroups()) {
			Optional<Long> lastSent = cooldownTracker.getLastSent(cooldownGroup.getId());
			if (!lastSent.isEmpty()) {
				// The end of the cooldown is the last send plus the group's seconds, computed in
				// UTC. For example, a last send at 1,000,000 ms with 60 seconds ends at 1,060,000
				// ms.
				Calendar cooldownDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cooldownDate.setTimeInMillis(lastSent.get());
				cooldownDate.add(Calendar.SECOND, cooldownGroup.getCooldownSeconds());

				Calendar clockDate = clock.nowCalendar();

				cooldownGroup.getId();
				clockDate.getTime();
				cooldownDate.getTime();

				// The comparison is strict, so at exactly the end time the cooldown is already
				// over.
				if (cooldownDate.after(clockDate)) {
					return true;
				}
			}
		}

		return false;
	}

	/** Sorts a match into the exit rememberable, the stored or the plain set. */
	private static void categorizeMatch(Match match, Set<Match> allMatches, Set<Match> allMatchesFlagged, Set<Match> allMatchesStored) {
		// Exit-rememberable takes precedence, so such a match is never stored even if it has a
		// store duration.
		if (match.isExitRememberable()) {
			allMatchesFlagged.add(match);
		} else if (match.getStoreDuration() > 0) {
			allMatchesStored.add(match);
		} else {
			allMatches.add(match);
		}
	}

	/**
	 * Both branches use the same context; only the action name differs, and it is resolved through
	 * ActionNames.
	 */
	private void broadcastNotificationEvent(SentNotification sentNotification, Boolean opened) {
		Context context;
		String action;
		if (opened) {
			context = BasicMatchingService.this.context;
			action = "plot.OpenedNotification";
		} else {
			context = BasicMatchingService.this.context;
			action = "plot.SentNotification";
		}
		Intent notificationSentIntent = new Intent(ActionNames.resolve(context, action));
		// Restricting the broadcast to the app's own package keeps other apps from receiving the
		// sent notification.
		notificationSentIntent.setPackage(BasicMatchingService.this.context.getPackageName());
		notificationSentIntent.putExtra("notification", sentNotification);
		BasicMatchingService.this.context.sendBroadcast(notificationSentIntent);
	}

	private void showNotification(FilterableNotification notification, boolean alertOnce, boolean alertCount) {
		Logger.log(context, TAG, "Showing notification %s: %s with action %s", notification.getId(), notification.getMessage(), notification.getData());
		notificationDisplayer.show(notification, alertOnce, alertCount);
	}

	private void openNotification(FilterableNotification notification) {
		// A registered receiver takes over opening; without one, NotificationLauncher opens the
		// notification itself.
		if (ActionNames.countOpenNotificationReceivers(context) > 0) {
			Intent broadcastIntent = new Intent(ActionNames.resolve(context, "plot.OpenNotification"));
			broadcastIntent.setPackage(context.getPackageName());
			broadcastIntent.putExtra("notification", notification);
			context.sendBroadcast(broadcastIntent);
		} else {
			NotificationLauncher.open(context, notification);
		}
	}

	private void handleUriAction(FilterableNotification notification) {
		// The notification's data is treated as a URI string.
		uriActionHandler.open(Uri.parse(notification.getData()));
	}

	private void handleDataAction(FilterableNotification notification) {
		dataActionHandler.handle(notification.getData());
	}

	/**
	 * Records the geotrigger as sent but sets no cooldowns; those are set only in
	 * handleGeotrigger, once the geotrigger is actually handled.
	 */
	private void sendGeotrigger(Geotrigger geotrigger) {
		Logger.log(context, TAG, "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

		Date now = clock.now();

		HashMap<String, String> tags = new HashMap<>(2);
		tags.put("geotrigger_id", geotrigger.getId());
		tags.put("match_id", geotrigger.getMatchId());
		eventTracker.track(sessionProvider.getSessionId(), "geotrigger_sent", now, tags);

		long sentTime = now.getTime();
		sentNotifications.add(geotrigger, sentTime);
	}

	/**
	 * Does the same bookkeeping as sendNotification without displaying anything, and marks the
	 * existing sent entry as handled instead of adding a new one.
	 */
	private void handleGeotrigger(Geotrigger geotrigger, List<CooldownGroup> cooldown, List<String> cooldownIneligible) {
		Logger.log(context, TAG, "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

		HashMap<String, String> tags = new HashMap<>(2);
		tags.put("geotrigger_id", geotrigger.getId());
		tags.put("match_id", geotrigger.getMatchId());
		eventTracker.track(sessionProvider.getSessionId(), "geotrigger_handled", clock.now(), tags);

		// Exit triggers are not marked as sent.
		if (!"exit".equals(geotrigger.getTrigger())) {
			matchCooldowns.markSent(geotrigger.getId());
		}
		matchCooldowns.markAllSent(cooldownIneligible);

		// The clock is read again here rather than reusing the time used for the event above.
		long sentTime = clock.now().getTime();
		appSettings.setLastSentTime(sentTime);

		sentNotifications.markHandled(geotrigger.getMatchId(), sentTime);
		for (CooldownGroup cooldownGroup : cooldown) {
			cooldownTracker.setLastSent(cooldownGroup.getId(), sentTime);
		}
	}
}
