// Stand-in for Google Play services InstanceID (a host service that no registry serves). This host
// has no GCM connection: the instance id is made here once and kept in the app's preferences, and
// a token is that id joined to the sender it was asked for.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final String mId;

    private InstanceID(String id) {
        mId = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid.stand-in", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return mId + ":" + scope + ":" + authorizedEntity;
    }
}
