package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.util.ServiceCallback;

/**
 * Links a pending request back to the service and the caller's callback.
 */
public final class LocationRequestCallback implements PendingRequest.Callback {
	public final LocationService service;
	public final ServiceCallback callback;

	public LocationRequestCallback(final LocationService service, final ServiceCallback callback) {
		this.service = service;
		this.callback = callback;
	}
}
