/*
 * Persists per-match bookkeeping in four long tables keyed by match id. sent holds the send time,
 * pending and exits hold the marker value 1, and dwelling holds the moment a match's time in range
 * is complete. storeMatches and getAlreadySent drop every id missing from the set they are given,
 * so each must receive the full set of matches currently in range. Times come from the injected
 * Clock in epoch milliseconds.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.service.database.LongTable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per match state between location updates: sent (and not left since), pending at the app's
 * filter, remembered for an exit, and dwelling (the time from which it counts).
 */
public final class MatchCooldownStore {
    private final Clock clock;
    private final LongTable sent;
    private final LongTable pending;
    private final LongTable exits;
    private final LongTable dwelling;

    public MatchCooldownStore(Clock clock, DatabaseProvider provider) {
        this.clock = clock;
        this.sent = new LongTable(provider, "match_sent");
        this.pending = new LongTable(provider, "match_pending");
        this.exits = new LongTable(provider, "match_exit");
        this.dwelling = new LongTable(provider, "match_dwelling");
    }

    public Set<String> getMatchedIds() {
        return sent.all().keySet();
    }

    public Set<String> getPendingIds() {
        return pending.all().keySet();
    }

    public void setPending(String id, boolean isPending) {
        if (isPending) {
            // Only the presence of the id matters; the value 1 is a marker.
            pending.put(id, 1);
        } else {
            pending.remove(id);
        }
    }

    /** The matches already sent; sent marks of matches no longer in range are dropped, so a new entry sends again. */
    public Set<Match> getAlreadySent(Set<Match> matches) {
        // The ids of the matches passed in, that is, those in range now.
        Set<String> inRange = new HashSet<String>();
        for (Match match : matches) {
            inRange.add(match.getId());
        }
        Set<Match> alreadySent = new HashSet<Match>();
        Set<String> sentIds = getMatchedIds();
        for (String id : sentIds) {
            if (!inRange.contains(id)) {
                sent.remove(id);
            }
        }
        // Example: sent holds a and b, and the matches are a and c; b loses its mark above and
        // only a is returned.
        for (Match match : matches) {
            if (sentIds.contains(match.getId())) {
                alreadySent.add(match);
            }
        }
        return alreadySent;
    }

    public void markSent(String id) {
        // Records the send time, though the readers here only check whether the id is present.
        sent.put(id, clock.now().getTime());
    }

    public void markAllSent(List<String> ids) {
        for (String id : ids) {
            // Each id gets its own clock reading, so the stored times may differ slightly across
            // the list.
            markSent(id);
        }
    }

    public Set<String> getRememberedExitIds() {
        return exits.all().keySet();
    }

    public void setRememberedExitIds(Set<String> ids) {
        // Replaces the whole remembered set; an empty set clears it.
        exits.clear();
        for (String id : ids) {
            exits.put(id, 1);
        }
    }

    /** Starts the dwelling time of matches newly in range and forgets those out of range. */
    public void storeMatches(Set<Match> matches) {
        Map<String, Long> stored = dwelling.all();
        Set<String> inRange = new HashSet<String>();
        for (Match match : matches) {
            inRange.add(match.getId());
            // A match that is already dwelling keeps its first deadline, so repeated calls while
            // it stays in range never push it back.
            if (!stored.containsKey(match.getId())) {
                // The deadline is now plus the store duration in minutes. For example, at now
                // 1,000,000 ms with a duration of 5 the value is 1,300,000. The 60000L literal
                // keeps the product in long arithmetic.
                dwelling.put(match.getId(), clock.now().getTime() + match.getStoreDuration() * 60000L);
            }
        }
        for (String id : stored.keySet()) {
            if (!inRange.contains(id)) {
                // Leaving range drops the deadline, so a re-entry starts the wait over.
                dwelling.remove(id);
            }
        }
    }

    /** Ids of dwelling matches whose time in range has passed. */
    public Set<String> getStoredIds() {
        Set<String> ids = new HashSet<String>();
        long now = clock.now().getTime();
        for (Map.Entry<String, Long> entry : dwelling.all().entrySet()) {
            // The test is inclusive: a deadline equal to now already counts, so a duration of 0 is
            // ready on the next read.
            if (entry.getValue() <= now) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }
}
