/*
 * Keeps location updates alive. A repeating alarm every 900 seconds sends the watchdog action to
 * PlotBackgroundService, and check restarts location updates when the last one is older than the
 * allowed delay. schedule sets the alarm only when no matching PendingIntent exists, and cancel
 * removes both the intent and the alarm.
 */
package com.calravik.retail.android.internal.matching;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.AlarmScheduler2;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.ServiceCallback;

import java.util.Calendar;

public final class BasicWatchdogService implements WatchdogScheduler
{
	private final Clock           clock;
	private final AppSettings     preferences;
	private final AlarmScheduler pendingIntents;
	private final AlarmScheduler2 alarmManager;
	private final LocationRestarter     restarter;
	private final Context context;

	private final int             minDelaySeconds;
	private final int             intervalSeconds;

	public BasicWatchdogService(
		final Clock clock,
		final AppSettings preferences,
		final AlarmScheduler pendingIntents,
		final AlarmScheduler2 alarmManager,
		final LocationRestarter restarter,
		final Context context)
	{
		this.clock = clock;
		this.preferences = preferences;
		this.pendingIntents = pendingIntents;
		this.alarmManager = alarmManager;
		this.restarter = restarter;
		this.context = context;

		this.minDelaySeconds = 900;
		this.intervalSeconds = 900;
	}

	/**
	 * Request code 42 and the action identify the watchdog intent. With test true, FLAG_NO_CREATE
	 * returns null when no such intent exists, which isScheduled relies on.
	 */
	private PendingIntent createIntent(boolean test)
	{
		int flags = test ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;
		final String action = com.calravik.retail.android.internal.util.ActionNames.getAction(context, "plot.internal.watchdog");
		final Intent intent = new Intent(action, null, context, PlotBackgroundService.class);

		return pendingIntents.getService(42, intent, flags);
	}

	private boolean isScheduled()
	{
		return createIntent(true) != null;
	}

	/**
	 * At least 900 seconds, or the server's minimum update interval if that is larger.
	 */
	private int getDelaySeconds()
	{
		return Math.max(minDelaySeconds,
			preferences.getMinUpdateInterval().getOrElse(0));
	}

	@Override
	public void schedule()
	{
		if (!isScheduled())
		{
			final PendingIntent intent = createIntent(false);
			alarmManager.scheduleRepeating(intervalSeconds, intent);
		}
	}

	@Override
	public void check(final ServiceCallback callback)
	{
		// Unless updates are enabled it does nothing and never calls the callback; an unset value
		// counts as disabled.
		if (Boolean.FALSE.equals(preferences.getEnabled().getOrElse(false)))
		{
			return;
		}

		final Calendar currentDate  = clock.getCalendar();
		final long currentTime = currentDate.getTimeInMillis();

		currentDate.add(Calendar.SECOND, -getDelaySeconds());

		final long latestTime = preferences.getLastLocationUpdateTime().getOrElse(0L);
		// E.g. with a delay of 900, a last update 1000 s ago triggers a restart; a missing time,
		// read as 0, counts as stale.
		if (latestTime < currentDate.getTimeInMillis())
		{
			Logger.info(context, "Plot/BasicWatchdogService",
				"Watchdog restarted location updates since last update was %d seconds ago.",
				Math.round((currentTime - latestTime) / 1000));

			restarter.restart(callback, true);
		}
	}

	@Override
	public void cancel()
	{
		// FLAG_UPDATE_CURRENT yields an intent to cancel even when none was scheduled.
		final PendingIntent intent = createIntent(false);
		intent.cancel();
		alarmManager.cancel(intent);
	}
}
