/*
 * Immutable value passed by Parcel between the background service and an app's NotificationFilter,
 * carrying the message, payload and geofence data of a match. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so a new field has to be added to both
 * together. Two instances are equal when their ids match and their match ids match. hashCode uses
 * only the id, which keeps equal objects in the same hash bucket.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification about to be shown; an app's NotificationFilter gets these. Equal when id and
 * match id are equal.
 */
public class FilterableNotification implements Parcelable {
    /**
     * equals and hashCode call methods on this value, so both need it to be non-null.
     */
    private final String id;
    private final String matchId;
    private final String message;
    private final String data;
    private final double geofenceLatitude;
    private final double geofenceLongitude;
    private final int matchRange;
    private final String handlerType;
    private final String regionType;
    private final String trigger;
    private final int dwellingMinutes;

    public FilterableNotification(String id, String matchId, String message, String data, double geofenceLatitude,
            double geofenceLongitude, int matchRange, String handlerType, String regionType, String trigger, int dwellingMinutes) {
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.handlerType = handlerType;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
    }

    protected FilterableNotification(Parcel in) {
        // The argument order must mirror writeToParcel: four strings, two doubles, an int, three
        // strings, then an int.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(), in.readDouble(),
                in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    public String getId() { return id; }
    public String getMatchId() { return matchId; }
    public String getMessage() { return message; }
    public String getData() { return data; }
    public double getGeofenceLatitude() { return geofenceLatitude; }
    public double getGeofenceLongitude() { return geofenceLongitude; }
    public int getMatchRange() { return matchRange; }
    public String getHandlerType() { return handlerType; }
    public String getRegionType() { return regionType; }
    public String getTrigger() { return trigger; }
    public int getDwellingMinutes() { return dwellingMinutes; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(message);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(handlerType);
        out.writeString(regionType);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null match id into text, so two null match ids compare equal
        // instead of throwing.
        return o instanceof FilterableNotification && id.equals(((FilterableNotification) o).id)
                && String.valueOf(matchId).equals(String.valueOf(((FilterableNotification) o).matchId));
    }

    @Override
    public int hashCode() {
        // Leaving out matchId still agrees with equals, because equal objects share an id and
        // therefore a hash.
        return id.hashCode();
    }

    /**
     * Required by Parcelable. The notification list extras are rebuilt through it.
     */
    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
