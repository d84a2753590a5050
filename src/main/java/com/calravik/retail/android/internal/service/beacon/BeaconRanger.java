/*
 * Implements BeaconService on top of the shared BeaconRangingApi. When BeaconSupport reports no
 * beacon support, the callback gets an empty list synchronously; otherwise the request is
 * forwarded and the ranger's sighting list is passed through unchanged.
 */
package com.calravik.retail.android.internal.service.beacon;

import android.content.Context;

import com.calravik.retail.android.internal.service.BeaconService;

import java.util.Collections;
import java.util.List;

public class BeaconRanger implements BeaconService {
    private final Context context;

    public BeaconRanger(Context context) {
        this.context = context;
    }

    @Override
    public final void rangeBeacons(String uuid, final RangeCallback callback) {
        if(!isAvailable()) {
            callback.onRanged(Collections.<BeaconSighting>emptyList());
            return;
        }

        // Obtained only after the availability check passes, so getInstance's
        // IllegalStateException is not reached on this path.
        BeaconRangingApi beaconRangingApi = BeaconSupport.getInstance(context);
        beaconRangingApi.rangeBeacons(uuid, new RangeListener() {
            @Override
            public void onRanged(List<BeaconSighting> beacons) {
                callback.onRanged(beacons);
            }
        });
    }

    @Override
    public final boolean isAvailable() {
        return BeaconSupport.isSupported(context);
    }
}
