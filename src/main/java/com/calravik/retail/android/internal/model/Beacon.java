/*
 * A match identified by a beacon major id and an optional minor id instead of by coordinates. It
 * reports the region type beacon and NaN for both coordinates.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/** A match for an iBeacon major id and, when given, minor id. It has no position. */
public final class Beacon extends Match {
    private final int major;
    private final Optional<Integer> minor;

    /**
     * Every argument except major and minor is passed to Match unchanged.
     */
    public Beacon(String id, int major, Optional<Integer> minor, String message, List<TimeSpan> timespans, String data,
            int matchRange, boolean triggerOnExit, int dwellingMinutes, List<CooldownGroup> cooldownGroups,
            boolean landingPage, boolean geotrigger, boolean applink, List<String> segmentationIds,
            List<SegmentationProperty> segmentationProperties) {
        super(id, message, timespans, data, matchRange, triggerOnExit, dwellingMinutes, cooldownGroups, landingPage,
                geotrigger, applink, segmentationIds, segmentationProperties);
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public Optional<Integer> getMinor() {
        return minor;
    }

    @Override
    public String getRegionType() {
        return "beacon";
    }

    /**
     * Returns NaN instead of 0, so no real position is implied. Any arithmetic with NaN, such as a
     * distance, also gives NaN, and every comparison with it is false.
     */
    @Override
    public double getLatitude() {
        return Double.NaN;
    }

    @Override
    public double getLongitude() {
        return Double.NaN;
    }
}
