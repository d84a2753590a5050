/*
 * Stops or restarts location updates; restart reports to the given callback.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.util.ServiceCallback;

public interface LocationRestarter
{
	void stop();

	void restart(ServiceCallback callback, boolean wakeup);
}
