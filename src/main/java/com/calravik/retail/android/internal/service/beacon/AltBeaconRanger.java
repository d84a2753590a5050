/*
 * Ranges iBeacon-format beacons for one proximity UUID through the AltBeacon library for a fixed
 * ten-second window, then hands the collected sightings to a listener. rangeBeacons normalises the
 * UUID, replaces the application-wide parser list with PlotBeaconParser and binds a
 * RangingConsumer. The consumer's range notifier and its timer task share the rangedBeacons list:
 * the notifier fills it until the timer delivers it, nulls it and unbinds. If the parser list
 * cannot be reduced to PlotBeaconParser alone, the listener gets an empty list at once.
 */
package com.calravik.retail.android.internal.service.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.calravik.retail.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class AltBeaconRanger implements BeaconRangingApi {
    private Context context;
    /**
     * Matches exactly 32 hex digits without dashes, captured in the 8-4-4-4-12 groups of a UUID;
     * case is ignored.
     */
    private Pattern uuidPattern = Pattern.compile("([a-f0-9]{8})([a-f0-9]{4})([a-f0-9]{4})([a-f0-9]{4})([a-f0-9]{12})", Pattern.CASE_INSENSITIVE);

    public AltBeaconRanger(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public final void rangeBeacons(String uuid, final RangeListener callback) {
        Matcher uuidMatch = uuidPattern.matcher(uuid);
        // matches() needs the whole string to fit, so an already-dashed UUID or one with extra
        // characters is rejected.
        if(!uuidMatch.matches()) {
            throw new IllegalArgumentException("Expected uuid");
        }

        // Rebuilds the dashed form, e.g. f7826da64fa24e988024bc5b71e0893e becomes
        // f7826da6-4fa2-4e98-8024-bc5b71e0893e; the null second and third identifiers let the
        // region match any major and minor.
        Identifier regionId = Identifier.parse(uuidMatch.group(1) + "-" + uuidMatch.group(2) + "-" + uuidMatch.group(3) + "-" + uuidMatch.group(4) + "-" + uuidMatch.group(5));
        Region region = new Region("com.calravik.retail.android", regionId, null, null);

        final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
        boolean rangingSupported = true;

        // The parser list belongs to the application-wide BeaconManager; if clearing or adding
        // throws, the failure is swallowed and the checks below decide whether ranging can go
        // ahead.
        try {
            beaconParsers.clear();
            beaconParsers.add(new PlotBeaconParser());
        } catch(Exception e) {
            // Ignored.
        }

        if(beaconParsers.size() > 1) {
            Logger.warn(context, "Plot/BeaconInterface", "Cannot range for beacons, because more then one parser is registered.");
            rangingSupported = false;
        } else if(!(beaconParsers.get(0) instanceof AltBeaconRanger.PlotBeaconParser)) {
            Logger.warn(context, "Plot/BeaconInterface", "Cannot range for beacons, because non-plot parser is registered");
            rangingSupported = false;
        }

        if(rangingSupported) {
            beaconManager.bind(new RangingConsumer(beaconManager, region, callback));
        } else {
            callback.onRanged(Collections.<BeaconSighting>emptyList());
        }
    }

    public final class RangingConsumer implements BeaconConsumer {
        public final RangeListener callback;
        public ArrayList<BeaconSighting> rangedBeacons = new ArrayList<BeaconSighting>();
        public TimerTask stopTask;
        private final Region region;

        public RangingConsumer(final BeaconManager beaconManager, final Region region, RangeListener callback) {
            this.callback = callback;
            this.region = region;
            // The stop task fires 10000 ms (ten seconds) after construction, not after the service
            // connects, so time spent binding shortens the ranging window.
            new Timer().schedule(stopTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        beaconManager.setRangeNotifier(null);
                        callback.onRanged(Collections.unmodifiableList(rangedBeacons));
                        // Nulling the list after handing out its read-only view makes later
                        // notifier calls drop their sightings instead of changing what the
                        // listener received.
                        rangedBeacons = null;

                        beaconManager.stopRangingBeaconsInRegion(region);
                        beaconManager.unbind(RangingConsumer.this);
                    } catch(Exception e) {
                        Logger.error(context, "Plot/BeaconInterface", "Failed to stop ranging", e);
                    }
                }
            }, 10000);
        }

        @Override
        public void onBeaconServiceConnect() {
            BeaconManager bgBeaconManager = BeaconManager.getInstanceForApplication(context);
            bgBeaconManager.addRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                    try {
                        // Each ranged beacon becomes a sighting of its RSSI plus id2 and id3 read
                        // as ints; repeated readings of the same beacon across callbacks are all
                        // kept.
                        if(rangedBeacons != null) {
                            for(Beacon b : collection) {
                                rangedBeacons.add(new BeaconSighting((int)b.getRssi(), b.getId2().toInt(), b.getId3().toInt()));
                            }
                        }
                    } catch(Exception e) {
                        Logger.error(context, "Plot/BeaconInterface", "Failed to get ranged beacons", e);
                    }
                }
            });

            try {
                bgBeaconManager.startRangingBeaconsInRegion(region);
            } catch(RemoteException e) {
                // Running the stop task directly delivers whatever has been collected so far and
                // unbinds the consumer.
                stopTask.run();
                Logger.error(context, "Plot/BeaconInterface", "Failed to start ranging beacons", e);
            }
        }

        @Override
        public Context getApplicationContext() {
            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
            context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            return context.getApplicationContext().bindService(intent, serviceConnection, i);
        }
    }

    public final class PlotBeaconParser extends BeaconParser {
        public PlotBeaconParser() {
            // Each i: field becomes an identifier in order, so bytes 4-19 give id1 and the
            // two-byte fields give the id2 and id3 read for sightings; p: is the power byte.
            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"); // iBeacon
        }
    }
}
