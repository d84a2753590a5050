/*
 * Decides whether beacon ranging can run and lazily creates one process-wide AltBeaconRanger.
 * Ranging requires both the AltBeacon classes on the classpath and the Bluetooth LE system
 * feature.
 */
package com.calravik.retail.android.internal.service.beacon;

import android.content.Context;
import android.content.pm.PackageManager;

public class BeaconSupport {
    private static BeaconRangingApi instance;

    public static boolean isSupported(Context context) {
        boolean bluetoothSupported = true;
        try {
            // Beacon ranging needs the AltBeacon library on the classpath.
            Class.forName("org.altbeacon.beacon.Beacon");
            if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                bluetoothSupported = false;
            }
        } catch(ClassNotFoundException e) {
            bluetoothSupported = false;
        }
        return bluetoothSupported;
    }

    public static BeaconRangingApi getInstance(Context context) {
        // Once created, the cached ranger is returned for any later context without rechecking
        // support.
        if(instance != null) {
            return instance;
        }

        if(!isSupported(context)) {
            throw new IllegalStateException("Beacons not supported");
        }

        instance = new AltBeaconRanger(context);
        return instance;
    }
}
