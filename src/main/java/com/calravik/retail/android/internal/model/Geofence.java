/*
 * A match at a fixed coordinate. Its latitude and longitude come from that coordinate, and its
 * radius is the match range held by Match.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

public final class Geofence extends Match {
    private final Coordinate location;

    /**
     * Every argument except the coordinate is passed to Match unchanged.
     */
    public Geofence(String id, Coordinate location, String message, List<TimeSpan> timespans, String data, int matchRange,
            boolean triggerOnExit, int dwellingMinutes, List<CooldownGroup> cooldownGroups, boolean landingPage,
            boolean geotrigger, boolean applink, List<String> segmentationIds, List<SegmentationProperty> segmentationProperties) {
        super(id, message, timespans, data, matchRange, triggerOnExit, dwellingMinutes, cooldownGroups, landingPage,
                geotrigger, applink, segmentationIds, segmentationProperties);
        this.location = location;
    }

    /**
     * getCoordinate and getLocation return the same object, and getRadius returns the same value
     * as getMatchRange.
     */
    public Coordinate getCoordinate() {
        return location;
    }

    public Coordinate getLocation() {
        return location;
    }

    public int getRadius() {
        return getMatchRange();
    }

    @Override
    public String getRegionType() {
        return "geofence";
    }

    @Override
    public double getLatitude() {
        return location.getLatitude();
    }

    @Override
    public double getLongitude() {
        return location.getLongitude();
    }
}
