/*
 * Entry points of the matching engine: location updates with beacon sightings, results of
 * notification and geotrigger filtering, the user's response to a notification, and
 * initialisation.
 */
package com.calravik.retail.android.internal.matching;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.UserLocation;
import com.calravik.retail.android.internal.service.beacon.BeaconSighting;

import java.util.List;

/** Matches locations and beacons with the loaded notifications and handles their responses. */
public interface MatchingHandler {
    void handleLocationUpdate(UserLocation userLocation, List<BeaconSighting> sightings);

    void handleNotificationsFiltered(List<FilterableNotification> notifications, List<FilterableNotification> allNotifications);

    void handleGeotriggersFiltered(List<Geotrigger> geotriggers, List<Geotrigger> allGeotriggers);

    void handleNotificationResponse(FilterableNotification notification, PendingIntent pendingIntent, boolean onlyShowNotification, boolean datapushOnly);

    void init();

    /**
     * The default methods are aliases, each forwarding its arguments unchanged to one abstract
     * method, so implementors supply only the five abstract ones.
     */
    default void deliver(UserLocation location, List<BeaconSighting> sightings) { handleLocationUpdate(location, sightings); }
    default void showNotifications(List<FilterableNotification> notifications, List<FilterableNotification> all) { handleNotificationsFiltered(notifications, all); }
    default void markGeotriggersHandled(List<Geotrigger> handled, List<Geotrigger> all) { handleGeotriggersFiltered(handled, all); }
    /**
     * Arguments map by position: landingPage goes to onlyShowNotification and applink goes to
     * datapushOnly.
     */
    default void handleClick(FilterableNotification n, PendingIntent intent, boolean landingPage, boolean applink) { handleNotificationResponse(n, intent, landingPage, applink); }
    default void refresh() { init(); }
}
