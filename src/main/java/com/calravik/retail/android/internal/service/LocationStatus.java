/*
 * Resolves one location for a LocationRequestTrigger. isEnabled reports whether the GPS or the
 * network provider is on. dispatch registers a listener on the main looper and races it against a
 * timeout. An AtomicBoolean makes sure the trigger receives exactly one result, from whichever
 * comes first: the fix, the timeout or a permission failure.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calravik.retail.android.internal.matching.LocationRequestTrigger;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the platform for one location fix. When none arrives within 30 seconds the last known
 * location, if any, is taken instead.
 */
public final class LocationStatus {
    private final LocationManager locationManager;
    private final Context context;

    public LocationStatus(LocationManager locationManager, Context context) {
        this.locationManager = locationManager;
        this.context = context;
    }

    public boolean isEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void dispatch(final LocationRequestTrigger trigger) {
        // The network provider is preferred when it is on; otherwise GPS is chosen, and the
        // isEnabled check below catches the case where it is off too.
        final String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // Shared by the listener, the timeout and the catch block; getAndSet(true) lets only the
        // first of them deliver.
        final AtomicBoolean delivered = new AtomicBoolean(false);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Unregisters on the first fix so later updates stop; the delivered check still
                // keeps the trigger from receiving two results.
                locationManager.removeUpdates(this);
                if (!delivered.getAndSet(true)) {
                    trigger.deliver(new Present<Location>(location));
                }
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            if (!isEnabled()) {
                // With both providers off no request is made, and the trigger gets an absent
                // result at once.
                trigger.deliver(Absent.<Location>instance());
                return;
            }
            // A minimum time and distance of zero ask for the first update as soon as possible.
            // Callbacks run on the main looper, the same thread as the timeout below, so the two
            // never interleave.
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            // The timeout is always posted, even if a fix arrives first; in that case its
            // removeUpdates is harmless and the delivered flag stops a second delivery.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(listener);
                    if (!delivered.getAndSet(true)) {
                        // Falls back to the chosen provider's last known location; ofNullable
                        // turns this into an absent value when the platform has none.
                        trigger.deliver(Optionals.ofNullable(locationManager.getLastKnownLocation(provider)));
                    }
                }
            }, 30000);
        } catch (SecurityException e) {
            // Without location permission the request throws; the warning is logged and the
            // trigger still gets an absent result, so it is never left waiting.
            Logger.warn(context, "Plot/LocationStatus", "No permission to get the location.", e);
            if (!delivered.getAndSet(true)) {
                trigger.deliver(Absent.<Location>instance());
            }
        }
    }
}
