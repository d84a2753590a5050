/*
 * Computes the distance between two points given in degrees; distance takes coordinates and
 * forwards to between.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.Coordinate;

/** Great-circle distances in metres (haversine, mean earth radius). */
public final class GeoDistance {
    public static double between(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Example: from (0,0) to (0,1), a is sin² of 0.5°, and the result is about 111195 metres,
        // one degree of a great circle.
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distance(Coordinate a, Coordinate b) {
        return between(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }
}
