/*
 * Computes the seconds to wait before the next location request from the stored intervals and the
 * distance to each geofence from getGeofences(true).
 */
package com.calravik.retail.android.internal.matching;

import android.location.Location;

import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Works out when to ask for the next location: the nearer the closest geofence edge, the sooner
 * (as if moving 25 m/s), between one minute and the update interval (600 s unless the server
 * slowed it down).
 */
public final class LocationProvider {
    private final GeofenceStore geofenceStore;
    private final AppSettings settings;

    public LocationProvider(GeofenceStore geofenceStore, AppSettings settings) {
        this.geofenceStore = geofenceStore;
        this.settings = settings;
    }

    public double getDefaultDelay() {
        // Takes the larger of the update interval (600 when unset) and the minimum interval (0
        // when unset); for example, 300 and 900 give 900.
        return Math.max(settings.getUpdateInterval().getOrElse(600), settings.getMinUpdateInterval().getOrElse(0));
    }

    public double calculateDelay(Optional<Location> location) {
        double delay = getDefaultDelay();
        if (location.isEmpty()) {
            return delay;
        }
        for (Geofence geofence : geofenceStore.getGeofences(true)) {
            // Distance from the fix to the geofence edge, which is negative inside the geofence,
            // so the 60 floor applies there. For example, 3,060 from a centre with range 60 gives
            // an edge of 3,000, and 3,000 / 25 = 120 s.
            double edge = GeoDistance.between(geofence.getLatitude(), geofence.getLongitude(),
                    location.get().getLatitude(), location.get().getLongitude()) - geofence.getMatchRange();
            delay = Math.min(delay, Math.max(60, edge / 25.0));
        }
        return delay;
    }
}
