/*
 * A time interval whose missing bound is unlimited.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Optional;

import java.io.Serializable;
import java.util.Date;

/** A period, open on a side whose bound is absent. */
public final class TimeSpan implements Serializable {
    private final Optional<Date> start;
    private final Optional<Date> end;

    public TimeSpan(Optional<Date> start, Optional<Date> end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(Date date) {
        // The start is inclusive and the end exclusive: with start 10:00 and end 12:00, 10:00 is
        // inside and 12:00 is not. With both bounds absent, every date is contained.
        return (start.isEmpty() || !date.before(start.get())) && (end.isEmpty() || date.before(end.get()));
    }
}
