/*
 * Schedules PendingIntents with AlarmManager as ELAPSED_REALTIME_WAKEUP alarms. Delays come in
 * seconds and are added, as milliseconds, to the injected clock's elapsedRealtime, so wall-clock
 * changes do not shift them.
 */
package com.calravik.retail.android.internal.service.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.service.AlarmScheduler2;
import com.calravik.retail.android.internal.service.Clock;

public final class AlarmSchedulerImpl implements AlarmScheduler2 {
    private final AlarmManager alarmManager;
    private final Clock clock;

    public AlarmSchedulerImpl(AlarmManager alarmManager, Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    @Override
    public final void scheduleAt(long delayInSeconds, PendingIntent pendingIntent) {
        long now = clock.elapsedRealtime();
        // The argument is a delay from now, not an absolute time. With now at 10,000 ms and a
        // delay of 30 s, the target is 40,000 ms.
        long targetTime = now + (delayInSeconds * 1000);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime, pendingIntent);
    }

    @Override
    public final void cancel(PendingIntent pendingIntent) {
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public final void scheduleRepeating(long initialDelayInSeconds, PendingIntent pendingIntent) {
        long now = clock.elapsedRealtime();
        long initialTarget = now + (initialDelayInSeconds * 1000);
        // The initial delay is also used as the repeat interval. A 60 s delay first fires about 60
        // s from now and then about every 60 s, and inexact repeating lets the system shift those
        // times.
        long delayInMillis = initialDelayInSeconds * 1000;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialTarget,
                delayInMillis, pendingIntent);
    }
}
