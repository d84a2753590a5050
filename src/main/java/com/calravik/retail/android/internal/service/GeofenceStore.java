/*
 * Geofence store built on the serialized match store and kept in the geofences table. getGeofences
 * returns only the geofences active now when activeOnly is true, and all of them otherwise.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;

import java.util.Set;

public final class GeofenceStore extends MatchStore<Geofence> {
    public GeofenceStore(MatchCooldownStore matchCooldowns, DatabaseProvider provider) {
        super(matchCooldowns, provider, "geofences");
    }

    public Set<Geofence> getGeofences(boolean activeOnly) {
        return getAll(activeOnly);
    }
}
