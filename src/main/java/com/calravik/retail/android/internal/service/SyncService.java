/*
 * Declares the contract for exchanging data with a sync backend. uploadEvents sends a set of sync
 * items with the current location and reports the server's answer through ResultCallback.
 * fetchSettings sends the items without location data and reports through CompletionCallback.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.SyncItem;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SyncService {
    interface CompletionCallback {
        void onSuccess(Set<SyncItem> syncedItems);
        void onError(Exception e);
    }

    /**
     * Receives an upload outcome. onSuccess carries the synced items, the geofence list and
     * settings values, each wrapped in Optional so absent values can be told apart; onSyncError
     * carries the failure.
     */
    interface ResultCallback {
        void onSuccess(Set<SyncItem> syncedItems,
                       List<Geofence> geofences,
                       Optional<Integer> maxGeofences,
                       Optional<List<Beacon>> beacons,
                       Optional<Long> collectIntervalSeconds,
                       Optional<String> broadcastAccuracy,
                       Optional<Integer> broadcastInterval,
                       Optional<Integer> distanceFilter,
                       Optional<Boolean> isWithinReportHours,
                       Optional<String> settingsVersion);

        void onSyncError(Exception e);
    }

    void uploadEvents(Set<SyncItem> itemsForSync,
                      Coordinate location,
                      float accuracy,
                      Optional<Long> clientTimestamp,
                      Optional<String> beacon,
                      Optional<Boolean> isAppForeground,
                      Map<String, String> stats,
                      ResultCallback callback,
                      Optional<String> settingsVersion,
                      boolean addRequestHeaders);

    /**
     * Unlike uploadEvents, this takes no coordinate, accuracy or timestamp, and its callback only
     * learns which items were synced.
     */
    void fetchSettings(Set<SyncItem> itemsForSync,
                       Optional<String> beacon,
                       Optional<Boolean> isAppForeground,
                       Map<String, String> stats,
                       CompletionCallback callback,
                       Optional<String> settingsVersion);
}
