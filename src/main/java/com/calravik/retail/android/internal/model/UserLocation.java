/*
 * A coordinate plus the fix accuracy; AppSettings stores it as latitude, longitude and accuracy
 * joined by commas.
 */
package com.calravik.retail.android.internal.model;

/** A location fix of the device with its accuracy in metres. */
public final class UserLocation extends Coordinate {
    private final float accuracy;

    public UserLocation(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
