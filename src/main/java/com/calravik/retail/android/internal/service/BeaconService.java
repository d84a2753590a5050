/*
 * Callback interface for ranging the beacons of one UUID. The default methods requestRanges and
 * getState only forward to rangeBeacons and isAvailable.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.beacon.BeaconSighting;

import java.util.List;

public interface BeaconService {
    interface RangeCallback {
        void onRanged(List<BeaconSighting> sightings);
    }

    void rangeBeacons(String uuid, RangeCallback callback);

    boolean isAvailable();

    default void requestRanges(String uuid, RangeCallback callback) {
        rangeBeacons(uuid, callback);
    }

    default boolean getState() {
        return isAvailable();
    }
}
