/*
 * Feeds the platform's location result into a shared PendingRequest, which calls back once the
 * beacon results are also present.
 */
package com.calravik.retail.android.internal.matching;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

/** Puts the fix (or its absence) of the platform into the pending request. */
public final class LocationRequestTrigger {
    private final PendingRequest request;

    public LocationRequestTrigger(PendingRequest request) {
        this.request = request;
    }

    public void deliver(Optional<Location> location) {
        // Holds the request's lock so that the write and the completion check cannot interleave
        // with the beacon side.
        synchronized (request.lock) {
            request.location = location;
            request.complete();
        }
    }
}
