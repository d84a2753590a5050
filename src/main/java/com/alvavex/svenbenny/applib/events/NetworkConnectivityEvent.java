/*
 * Mutable event whose two flags default to false; the one-argument constructor sets only
 * hasConnection.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Connectivity news: hasConnection tells the current state; startBroadcastReceiver asks the activity to watch for the connection to come back.
 */
public class NetworkConnectivityEvent {
    public boolean hasConnection = false;
    public boolean startBroadcastReceiver = false;

    /**
     * startBroadcastReceiver can only be set through this setter or the field after construction.
     */
    public void setStartBroadcastReceiver(boolean startBroadcastReceiver) {
        this.startBroadcastReceiver = startBroadcastReceiver;
    }

    public NetworkConnectivityEvent() {
    }

    public NetworkConnectivityEvent(boolean hasConnection) {
        this.hasConnection = hasConnection;
    }
}
