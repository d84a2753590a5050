/*
 * Copies a match's fields into a new Geotrigger and tells whether a geotrigger has no name.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Match;

import java.util.UUID;

/** Makes the Geotrigger of a match; its name is the match's message. */
public final class GeotriggerFactory {
    public Geotrigger create(Match match, String session) {
        // The second argument is a new random UUID when a session is given and null when it is
        // not; the session value itself is not stored.
        return new Geotrigger(match.getId(), session == null ? null : UUID.randomUUID().toString(), match.getMessage(),
                match.getData(), match.getLatitude(), match.getLongitude(), match.getMatchRange(), match.getRegionType(),
                match.getTrigger(), match.getDwellingMinutes());
    }

    /** A handler suppresses a geotrigger by returning it without a name. */
    public boolean isSuppressed(Geotrigger geotrigger) {
        return geotrigger.getName() == null || geotrigger.getName().isEmpty();
    }
}
