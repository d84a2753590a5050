/*
 * Wraps the system clocks so services read time through one object. Several wall-clock aliases
 * return a fresh Date or Calendar, and elapsedRealtime returns the time since boot.
 */
package com.calravik.retail.android.internal.service;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

/** The current time, in the forms the services read it. */
public final class Clock {
    public Date now() {
        return new Date();
    }

    public Date getTime() {
        return now();
    }

    public Date getTimestamp() {
        return now();
    }

    public Calendar getCalendar() {
        // Calendar.getInstance uses the default time zone and locale.
        return Calendar.getInstance();
    }

    public Calendar nowCalendar() {
        return getCalendar();
    }

    /** Milliseconds since boot, the time base of ELAPSED_REALTIME alarms. */
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
