/*
 * Holds one state string. volatile makes a write from one thread visible to reads from other
 * threads without locking.
 */
package com.calravik.retail.android.internal.matching;

/** The last state of the engine, as reported by the get_status intent. */
public final class StateTracker {
    public static final String IDLE = "idle";
    public static final String LOCATION_UPDATED = "location_updated";
    public static final String FAILED = "failed";

    private volatile String state = IDLE;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * post sets the state directly.
     */
    public void post(String state) {
        setState(state);
    }
}
