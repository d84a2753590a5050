/*
 * Immutable value for a match that an app's GeotriggerHandler receives instead of a shown
 * notification, carried by Parcel. It has the same fields as FilterableNotification except that it
 * has a name instead of a message and no handler type. writeToParcel and the Parcel constructor
 * must keep the same field order. SentGeotrigger reads and writes its own fields after these, so
 * the base fields always come first in the parcel.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/** A match handed to the app's GeotriggerHandler instead of being shown. */
public class Geotrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final String name;
    private final String data;
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final int matchRange;
    private final String regionType;
    private final String trigger;
    private final int dwellingMinutes;

    public Geotrigger(String id, String matchId, String name, String data, double geofenceLatitude, double geofenceLongitude,
            int matchRange, String regionType, String trigger, int dwellingMinutes) {
        this.id = id;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
    }

    /**
     * Protected so SentGeotrigger can read the shared fields before its own. The order is four
     * strings, two doubles, an int, two strings, then an int.
     */
    protected Geotrigger(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(), in.readDouble(),
                in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    public String getId() { return id; }
    public String getMatchId() { return matchId; }
    public String getName() { return name; }
    public String getData() { return data; }
    public double getGeofenceLatitude() { return geofenceLatitude; }
    public double getGeofenceLongitude() { return geofenceLongitude; }
    public int getMatchRange() { return matchRange; }
    public String getRegionType() { return regionType; }
    public String getTrigger() { return trigger; }
    public int getDwellingMinutes() { return dwellingMinutes; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(name);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(regionType);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // The type check uses instanceof, so a SentGeotrigger equals a Geotrigger with the same
        // ids. Null match ids compare equal through String.valueOf.
        return o instanceof Geotrigger && id.equals(((Geotrigger) o).id)
                && String.valueOf(matchId).equals(String.valueOf(((Geotrigger) o).matchId));
    }

    @Override
    public int hashCode() {
        // Uses only the id, so equal objects hash alike.
        return id.hashCode();
    }

    /**
     * Creates plain Geotriggers. SentGeotrigger declares its own CREATOR so that it comes back as
     * the subclass.
     */
    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };
}
