/*
 * Alarm contract with delays in seconds from now. schedule is an alias for scheduleAt, and
 * scheduleRepeating takes only the first delay.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;

/** Sets alarms that fire PendingIntents after a delay in seconds. */
public interface AlarmScheduler2 {
    void scheduleAt(long delayInSeconds, PendingIntent pendingIntent);

    void cancel(PendingIntent pendingIntent);

    void scheduleRepeating(long initialDelayInSeconds, PendingIntent pendingIntent);

    default void schedule(long delayInSeconds, PendingIntent pendingIntent) {
        scheduleAt(delayInSeconds, pendingIntent);
    }
}
