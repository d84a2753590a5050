/*
 * Extends Geotrigger with two timestamps appended to its Parcel form. The base fields are written
 * and read first, then dateSent and dateHandled, in that order.
 */
package com.calravik.retail.android;

import android.os.Parcel;

/** A geotrigger of the sent history: when it was sent and handled (-1: never). */
public final class SentGeotrigger extends Geotrigger {
    private final long dateSent;
    private final long dateHandled;

    public SentGeotrigger(String id, String matchId, String name, String data, double geofenceLatitude,
            double geofenceLongitude, int matchRange, String regionType, String trigger, int dwellingMinutes,
            long dateSent, long dateHandled) {
        super(id, matchId, name, data, geofenceLatitude, geofenceLongitude, matchRange, regionType, trigger, dwellingMinutes);
        this.dateSent = dateSent;
        this.dateHandled = dateHandled;
    }

    private SentGeotrigger(Parcel in) {
        // The base constructor reads the shared fields, which leaves the parcel positioned at the
        // two longs.
        super(in);
        dateSent = in.readLong();
        dateHandled = in.readLong();
    }

    public long getDateSent() { return dateSent; }
    public long getDateHandled() { return dateHandled; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: base fields first, then dateSent, then
        // dateHandled.
        super.writeToParcel(out, flags);
        out.writeLong(dateSent);
        out.writeLong(dateHandled);
    }

    /**
     * A CREATOR of its own, so unparcelling through SentGeotrigger.CREATOR gives this subclass
     * with its dates instead of a plain Geotrigger.
     */
    public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>() {
        @Override
        public SentGeotrigger createFromParcel(Parcel in) {
            return new SentGeotrigger(in);
        }

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };
}
