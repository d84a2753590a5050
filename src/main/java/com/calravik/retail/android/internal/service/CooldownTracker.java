/*
 * Keeps, for each cooldown group id, the time a notification was last sent, in the cooldown_group
 * long table. setLastSent overwrites any earlier time, and init clears every group.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.service.database.LongTable;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Optional;

/** When a notification of each cooldown group was last sent. */
public final class CooldownTracker {
    private final LongTable lastSent;

    public CooldownTracker(DatabaseProvider provider) {
        this.lastSent = new LongTable(provider, "cooldown_group");
    }

    public Optional<Long> getLastSent(String groupId) {
        // Reads the whole table and picks one key, so a group that was never set yields an absent
        // value.
        return Optionals.ofNullable(lastSent.all().get(groupId));
    }

    public void setLastSent(String groupId, long time) {
        lastSent.put(groupId, time);
    }

    public void init() {
        lastSent.clear();
    }
}
