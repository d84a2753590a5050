/*
 * Adds two timestamps to a filterable notification and carries them through Android Parcels.
 * writeToParcel appends them after the parent's fields, and CREATOR rebuilds the object through
 * the private Parcel constructor, which reads them back in that same order.
 */
package com.calravik.retail.android;

import android.os.Parcel;

/** A notification of the sent history: when it was sent and opened (-1: never). */
public final class SentNotification extends FilterableNotification {
    private final long dateSent;
    private final long dateOpened;

    public SentNotification(String id, String matchId, String message, String data, double geofenceLatitude,
            double geofenceLongitude, int matchRange, String handlerType, String regionType, String trigger,
            int dwellingMinutes, long dateSent, long dateOpened) {
        super(id, matchId, message, data, geofenceLatitude, geofenceLongitude, matchRange, handlerType, regionType, trigger, dwellingMinutes);
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    /**
     * Reads the parent's fields first, then dateSent and dateOpened. This order must match
     * writeToParcel, or the longs end up in the wrong fields.
     */
    private SentNotification(Parcel in) {
        super(in);
        dateSent = in.readLong();
        dateOpened = in.readLong();
    }

    public long getDateSent() { return dateSent; }
    public long getDateOpened() { return dateOpened; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
    }

    /**
     * The platform uses this to rebuild instances from a Parcel, and the Parcelable convention
     * requires the field to be named CREATOR.
     */
    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in);
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
