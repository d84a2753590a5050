/*
 * Carries one server quick sync: geofence and beacon matches to add, and ids of each kind to
 * remove. Each list is Optional, so an absent list stays distinct from an empty one. The class
 * only holds data; NotificationService.applyQuickSync takes one.
 */
package com.calravik.retail.android.internal.model.sync;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/** A quick sync pushed by the server: added and removed notifications. */
public final class NotificationSync {
    private final String publicToken;
    private final Optional<List<Geofence>> notifications;
    private final Optional<List<Beacon>> beaconNotifications;
    /**
     * Ids of removed geofence matches, kept apart from the removed beacon ids.
     */
    private final Optional<List<String>> removedNotifications;
    private final Optional<List<String>> removedBeaconNotifications;

    public NotificationSync(String publicToken, Optional<List<Geofence>> notifications, Optional<List<Beacon>> beaconNotifications,
            Optional<List<String>> removedNotifications, Optional<List<String>> removedBeaconNotifications) {
        this.publicToken = publicToken;
        this.notifications = notifications;
        this.beaconNotifications = beaconNotifications;
        this.removedNotifications = removedNotifications;
        this.removedBeaconNotifications = removedBeaconNotifications;
    }

    public Optional<List<Geofence>> getNotifications() {
        return notifications;
    }

    public Optional<List<Beacon>> getBeaconNotifications() {
        return beaconNotifications;
    }

    public Optional<List<String>> getRemovedNotifications() {
        return removedNotifications;
    }

    public Optional<List<String>> getRemovedBeaconNotifications() {
        return removedBeaconNotifications;
    }
}
