/*
 * Passes ranged beacon sightings to the waiting request, storing them and completing the request
 * while holding its lock.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.service.BeaconService;
import com.calravik.retail.android.internal.service.beacon.BeaconSighting;

import java.util.List;

public final class FetchCallback implements BeaconService.RangeCallback {
	public final PendingRequest request;

	public FetchCallback(final PendingRequest request) {
		this.request = request;
	}

	@Override
	public final void onRanged(final List<BeaconSighting> results) {
		synchronized(this.request.lock) {
			this.request.results = results;
			this.request.complete();
		}
	}
}
