/*
 * Beacon store built on the serialized match store and kept in the beacons table. getBeacons
 * returns only beacons whose time spans hold now, while the no-argument getAll returns every
 * stored beacon.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;

import java.util.Set;

public final class BeaconStore extends MatchStore<Beacon> {
    public BeaconStore(MatchCooldownStore matchCooldowns, DatabaseProvider provider) {
        super(matchCooldowns, provider, "beacons");
    }

    public Set<Beacon> getBeacons() {
        return getAll(true);
    }

    public Set<Beacon> getAll() {
        return getAll(false);
    }
}
