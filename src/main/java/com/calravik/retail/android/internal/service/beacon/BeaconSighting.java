/*
 * Immutable record of one ranged beacon; only the major and minor ids have getters.
 */
package com.calravik.retail.android.internal.service.beacon;

/** One beacon seen while ranging: its signal strength, major and minor id. */
public final class BeaconSighting {
    /**
     * Signal strength, stored as given at construction.
     */
    private final int rssi;
    private final int major;
    private final int minor;

    public BeaconSighting(int rssi, int major, int minor) {
        this.rssi = rssi;
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
