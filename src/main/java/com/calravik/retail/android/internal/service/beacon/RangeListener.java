/*
 * Receives the list of beacons found by one ranging request.
 */
package com.calravik.retail.android.internal.service.beacon;

import java.util.List;

public interface RangeListener {
    void onRanged(List<BeaconSighting> beacons);
}
