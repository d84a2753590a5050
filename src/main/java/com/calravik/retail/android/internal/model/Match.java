/*
 * Common base for geofence and beacon matches. It holds the server's notification fields, derives
 * the trigger and handler type strings from the flags, and checks time spans against a date, while
 * subclasses supply the position and region type. Because identity is the id alone, sets and maps
 * treat two matches with the same id but different content as one. The id must not be null, or
 * equals and hashCode throw NullPointerException.
 */
package com.calravik.retail.android.internal.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A notification the server sent for a place (a geofence or a beacon). Matches are equal when
 * their ids are equal.
 */
public abstract class Match implements Serializable {
    private final String id;
    private final String message;
    private final List<TimeSpan> timespans;
    private final String data;
    private final int matchRange;
    private final boolean triggerOnExit;
    private final int dwellingMinutes;
    private final List<CooldownGroup> cooldownGroups;
    private final boolean landingPage;
    private final boolean geotrigger;
    private final boolean applink;
    private final List<String> segmentationIds;
    private final List<SegmentationProperty> segmentationProperties;

    protected Match(String id, String message, List<TimeSpan> timespans, String data, int matchRange,
            boolean triggerOnExit, int dwellingMinutes, List<CooldownGroup> cooldownGroups, boolean landingPage,
            boolean geotrigger, boolean applink, List<String> segmentationIds, List<SegmentationProperty> segmentationProperties) {
        this.id = id;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownGroups = cooldownGroups;
        this.landingPage = landingPage;
        this.geotrigger = geotrigger;
        this.applink = applink;
        this.segmentationIds = segmentationIds;
        this.segmentationProperties = segmentationProperties;
    }

    public final String getId() {
        return id;
    }

    public final String getMessage() {
        return message;
    }

    public final String getData() {
        return data;
    }

    public final int getMatchRange() {
        return matchRange;
    }

    public final boolean isExitRememberable() {
        return triggerOnExit;
    }

    /** Minutes the device has to stay in range before the match counts (dwelling trigger). */
    public final int getStoreDuration() {
        return dwellingMinutes;
    }

    public final int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public final String getTrigger() {
        // Exit wins over dwelling: triggerOnExit true with 5 dwelling minutes gives exit, false
        // with 5 gives dwelling, and false with 0 or fewer gives enter.
        return triggerOnExit ? "exit" : dwellingMinutes > 0 ? "dwelling" : "enter";
    }

    public final List<CooldownGroup> getCooldownGroups() {
        return cooldownGroups;
    }

    /** Ids to mark sent together with this match; the server sends none. */
    public final List<String> getCooldownIneligible() {
        // The returned list is immutable, so adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    public final boolean isLandingPage() {
        return landingPage;
    }

    public final boolean isGeotrigger() {
        return geotrigger;
    }

    public final boolean isApplink() {
        return applink;
    }

    public final String getHandlerType() {
        // The flags are checked in the order landingPage, geotrigger, applink, so when several are
        // set the first one wins. For example, geotrigger and applink both true give geotrigger,
        // and no flag set gives default.
        return landingPage ? "landingPage" : geotrigger ? "geotrigger" : applink ? "applink" : "default";
    }

    /**
     * Always false, like isAlertCount and isFilterBypassed; no field backs any of them.
     */
    public final boolean isAlertOnce() {
        return false;
    }

    public final boolean isAlertCount() {
        return false;
    }

    public final boolean isFilterBypassed() {
        return false;
    }

    /** True when no time span is given or one of them holds the date. */
    public final boolean isActive(Date date) {
        // timespans must not be null; an empty list means the match is always active.
        if (timespans.isEmpty()) {
            return true;
        }
        for (TimeSpan span : timespans) {
            // One span containing the date is enough, and the loop returns at the first such span.
            if (span.contains(date)) {
                return true;
            }
        }
        return false;
    }

    public abstract String getRegionType();

    public abstract double getLatitude();

    public abstract double getLongitude();

    @Override
    public final boolean equals(Object o) {
        // Compares ids across subclasses, so a Geofence and a Beacon with the same id are equal.
        return o instanceof Match && id.equals(((Match) o).id);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Region type, id and message, for example "geofence 12: Sale today".
        return getRegionType() + " " + id + ": " + message;
    }
}
