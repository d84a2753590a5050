/*
 * Immutable latitude and longitude pair. The getters are final, so subclasses such as UserLocation
 * can add fields but cannot change how the position is read.
 */
package com.calravik.retail.android.internal.model;

import java.io.Serializable;

public class Coordinate implements Serializable {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }
}
