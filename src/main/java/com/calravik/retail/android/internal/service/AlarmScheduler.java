/*
 * Uses a Context to build PendingIntents that start a service, and to cancel alarms set with them
 * through AlarmManager.
 */
package com.calravik.retail.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Makes the PendingIntents that start the background service, and cancels their alarms. */
public final class AlarmScheduler {
    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    public PendingIntent getService(int requestCode, Intent intent, int flags) {
        // FLAG_IMMUTABLE is always added to the caller's flags, so whoever fires the intent cannot
        // fill in or change its contents.
        return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancel(PendingIntent intent) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }
}
