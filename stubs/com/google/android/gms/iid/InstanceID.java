// Stand-in for the GCM instance id (play-services-iid is not served; a host service). This device
// has no Google Play services to register with, so asking for a token fails as it would there.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
