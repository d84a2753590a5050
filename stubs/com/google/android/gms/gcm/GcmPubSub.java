// Stand-in for Google Cloud Messaging topics (play-services-gcm is not served; GCM is a host
// service). It keeps the subscriptions of this process; no message ever arrives through it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    /** Read by callers to check that the GCM classes are present. */
    public static int a;

    private static final GcmPubSub INSTANCE = new GcmPubSub();
    private final Set<String> subscriptions = new HashSet<String>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only keeps the pair in memory; GCM's subscribe sends it to the server and declares
     * IOException.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) {
        subscriptions.add(registrationToken + " " + topic);
    }

    public synchronized void unsubscribe(String registrationToken, String topic) {
        subscriptions.remove(registrationToken + " " + topic);
    }
}
