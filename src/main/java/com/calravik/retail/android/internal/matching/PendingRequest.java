/*
 * Joins two asynchronous results, a location and beacon sightings, into a single callback.
 */
package com.calravik.retail.android.internal.matching;

import android.location.Location;

import com.calravik.retail.android.internal.service.beacon.BeaconSighting;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * One location request: waits for both the location fix and the beacon sightings, then hands
 * them to the callback once. Fields are read and written under lock.
 */
public final class PendingRequest {
    public interface Callback {
        void onComplete(Optional<Location> location, List<BeaconSighting> sightings);
    }

    /**
     * Callers must hold lock while setting fields and calling complete, because complete itself
     * takes no lock.
     */
    public final Object lock = new Object();
    public List<BeaconSighting> results;
    public Optional<Location> location;
    private final Callback callback;
    private boolean completed;

    public PendingRequest(Callback callback) {
        this.callback = callback;
    }

    public void complete() {
        // null means not yet delivered, so an Absent location still counts as delivered. Once
        // completed is set, later calls do nothing, even if a result is written again.
        if (results != null && location != null && !completed) {
            completed = true;
            callback.onComplete(location, results);
        }
    }
}
