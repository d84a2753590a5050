/*
 * Asks for the beacons of one UUID, reported to a RangeListener.
 */
package com.calravik.retail.android.internal.service.beacon;

public interface BeaconRangingApi {
    void rangeBeacons(String uuid, RangeListener callback);
}
