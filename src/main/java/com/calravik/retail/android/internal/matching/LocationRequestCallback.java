/*
 * Finishes one location request by moving the reporting work onto the service's task queue, so it
 * runs on that queue's thread rather than the caller's.
 */
package com.calravik.retail.android.internal.matching;

import android.location.Location;

import com.calravik.retail.android.internal.service.beacon.BeaconSighting;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.ServiceCallback;

import java.util.List;

public final class LocationRequestCallback implements PendingRequest.Callback {
	public final LocationService service;
	public final ServiceCallback callback;

	public LocationRequestCallback(final LocationService service, final ServiceCallback callback) {
		this.service = service;
		this.callback = callback;
	}

	/** Reports the fix, or the failure to get one, on the service queue, then schedules the next request. */
	@Override
	public final void onComplete(final Optional<Location> location, final List<BeaconSighting> sightings) {
		// With TaskQueue as the sink, enqueueAndStart also creates the worker thread if it does
		// not exist yet, which plain enqueue never does.
		LocationService.getQueue(service).enqueueAndStart(new Task() {
			@Override
			public void run() {
				if (location.isEmpty()) {
					LocationService.reportFailure(service, callback);
				} else {
					LocationService.reportLocation(service, callback, location.get(), sightings);
				}
				// Runs after either branch, so the next request is scheduled even when no fix was
				// obtained.
				LocationService.reportCompletion(service, location);
			}
		});
	}
}
