/*
 * Schedules, runs and cancels the watchdog; start, stop and checkWatchdog just forward to
 * schedule, cancel and check.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.util.ServiceCallback;

public interface WatchdogScheduler
{
	void schedule();

	void check(ServiceCallback callback);

	void cancel();

	default void start() { schedule(); }

	default void stop() { cancel(); }

	default void checkWatchdog(ServiceCallback callback) { check(callback); }
}
