/*
 * Adapts a notifier callback to a ServiceCallback: when the notifier finishes, it signals done and
 * ignores the flag it receives.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.util.ServiceCallback;

public final class FailureCallback implements NotificationService.Callback {
	public final ServiceCallback callback;

	public FailureCallback(final ServiceCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onComplete(final boolean noLandingPage) {
		this.callback.onDone();
	}
}
