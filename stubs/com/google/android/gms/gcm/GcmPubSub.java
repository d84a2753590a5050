// Stand-in for GCM topic subscriptions (a host service that no registry serves). This host has no
// GCM connection and no message is ever delivered, so subscribing has nothing to do.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    /** Read by the location SDK to check that the GCM classes are present. */
    public static int a;

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
    }
}
