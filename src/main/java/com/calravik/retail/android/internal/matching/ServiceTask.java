/*
 * When completed, queues a task on the owner's service queue that fetches locations with the
 * stored callback value and then completes the owner's own callback, so fetching starts before the
 * owner is told.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.ServiceCallback;

public final class ServiceTask implements ServiceCallback
{
	public final LocationRequestCallback    owner;
	public final Optional<Long>             callback;

	public ServiceTask(LocationRequestCallback owner, Optional<Long> callback)
	{
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onComplete()
	{
		owner.service.queue.dispatch(
			new Task()
			{
				@Override
				public void run()
				{
					owner.service.fetchLocations(callback);
					owner.callback.onComplete();
				}
			});
	}
}
